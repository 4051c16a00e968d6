package com.lanreno.app.onboarding;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static final int bg_button=0x7b010000;

    public static final int convex_corner_0=0x7b010001;

    public static final int convex_corner_1=0x7b010002;

    public static final int convex_corner_2=0x7b010003;

    public static final int convex_corner_3=0x7b010004;

    public static final int ic_lightning=0x7b010005;

    public static final int ic_smile=0x7b010006;

    public static final int ic_stopwatch=0x7b010007;

    public static final int img1=0x7b010008;

    public static final int img2=0x7b010009;

    public static final int img3=0x7b01000a;

    public static final int text_background_02=0x7b01000b;

    public static final int text_background_03=0x7b01000c;

    public static final int text_background_1=0x7b01000d;

    public static final int text_background_2=0x7b01000e;

    public static final int text_background_3=0x7b01000f;

    public static final int text_background_4=0x7b010010;
  }

  public static final class id {
    private id() {}

    public static final int bottomFrame=0x7b020000;

    public static final int onboardingConstraintContainer=0x7b020001;

    public static final int onboardingNextButton=0x7b020002;

    public static final int onboardingNextButtonText=0x7b020003;

    public static final int pageIndicators=0x7b020004;

    public static final int photograperButton=0x7b020005;

    public static final int photograperButtonShadow=0x7b020006;

    public static final int photograperButtonText=0x7b020007;

    public static final int topFrame=0x7b020008;

    public static final int viewPager=0x7b020009;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_onboarding=0x7b030000;

    public static final int layout_blue_button_onboarding=0x7b030001;

    public static final int layout_page_1=0x7b030002;

    public static final int layout_page_2=0x7b030003;

    public static final int layout_page_3=0x7b030004;

    public static final int layout_text_1=0x7b030005;

    public static final int layout_text_2=0x7b030006;

    public static final int layout_text_3=0x7b030007;

    public static final int layout_text_4=0x7b030008;

    public static final int layout_text_5=0x7b030009;

    public static final int layout_youarephotographer_button_onboarding=0x7b03000a;
  }
}
