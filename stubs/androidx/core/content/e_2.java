package androidx.core.content;

// Stand-in for AndroidX ContextCompat (shrunk name e_2): a() checks a permission.

import android.content.Context;

public final class e_2 {
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
