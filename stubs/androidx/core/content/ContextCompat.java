package androidx.core.content;

// Stand-in for AndroidX ContextCompat: checks a permission.

import android.content.Context;

public final class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
