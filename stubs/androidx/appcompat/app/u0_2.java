package androidx.appcompat.app;

// Stand-in for AndroidX's action bar under its shrunk name u0_2: the same wrapper as ActionBar.

public class u0_2 extends ActionBar {
    u0_2(android.app.ActionBar bar) {
        super(bar);
    }
}
