package androidx.appcompat.app;

// Stand-in for AndroidX's AlertDialog: only its Builder, over the framework builder.

import android.content.Context;

public class AlertDialog {
    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
