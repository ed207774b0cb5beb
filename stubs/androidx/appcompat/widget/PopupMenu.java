package androidx.appcompat.widget;

// Stand-in for AndroidX's PopupMenu, over the framework one.

import android.content.Context;
import android.view.View;

public class PopupMenu extends android.widget.PopupMenu {
    public PopupMenu(Context context, View anchor) {
        super(context, anchor);
    }
}
