package androidx.appcompat.app;

// Stand-in for AndroidX's AlertDialog: only its Builder, which is h_2.

import android.content.Context;

public class AlertDialog {
    public static class Builder extends h_2 {
        public Builder(Context context) {
            super(context);
        }
    }
}
