package com.google.android.gms.instantapps;

import android.content.Context;
import android.os.Build;

/**
 * Stand-in for play-services-instantapps' InstantApps (not served on Maven Central): only the member the
 * app calls. It answers from the framework's own PackageManager.isInstantApp().
 */
public final class InstantApps {
    private InstantApps() { }

    public static PackageManagerCompat getPackageManagerCompat(Context context) {
        return new PackageManagerCompat(context);
    }

    public static final class PackageManagerCompat {
        private final Context context;

        PackageManagerCompat(Context context) {
            this.context = context;
        }

        public boolean isInstantApp() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && context.getPackageManager().isInstantApp();
        }
    }
}
