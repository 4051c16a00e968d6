package com.lanreno.app.onboarding;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.lanreno.app";
  public static final String BUILD_TYPE = "release";
}
