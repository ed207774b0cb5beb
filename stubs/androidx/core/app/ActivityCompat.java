package androidx.core.app;

// Stand-in for AndroidX ActivityCompat: requests permissions and tells whether to show the
// rationale.

import android.app.Activity;

public final class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
