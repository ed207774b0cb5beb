package androidx.appcompat.widget;

// Stand-in for AndroidX's PopupMenu: the same popup as k2.

import android.content.Context;
import android.view.View;

public class PopupMenu extends k2 {
    public PopupMenu(Context context, View anchor) {
        super(context, anchor);
    }
}
