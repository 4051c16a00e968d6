package com.yandex.metrica.push;

import android.content.Context;

/**
 * Stand-in for the AppMetrica push library (not served on Maven Central): only the members the app calls.
 * There is no push service here: init starts nothing and no token is ever issued.
 */
public final class YandexMetricaPush {
    private YandexMetricaPush() { }

    public static void init(Context context) { }

    /** The push token; null, as before the service has issued one. */
    public static String getToken() {
        return null;
    }
}
