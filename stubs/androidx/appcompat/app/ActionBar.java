package androidx.appcompat.app;

// Stand-in for AndroidX's ActionBar: a wrapper of the framework action bar.

import android.content.Context;

public class ActionBar {
    public static final int DISPLAY_USE_LOGO = android.app.ActionBar.DISPLAY_USE_LOGO;
    public static final int DISPLAY_SHOW_HOME = android.app.ActionBar.DISPLAY_SHOW_HOME;
    public static final int DISPLAY_HOME_AS_UP = android.app.ActionBar.DISPLAY_HOME_AS_UP;

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setDisplayOptions(int options, int mask) {
        bar.setDisplayOptions(options, mask);
    }

    public Context getThemedContext() {
        return bar.getThemedContext();
    }

    public void show() {
        bar.show();
    }
}
