package androidx.core.app;

// Stand-in for AndroidX ActivityCompat (shrunk name d_2): i() requests permissions, j() tells
// whether to show the rationale.

import android.app.Activity;

public final class d_2 {
    public static void i(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean j(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
