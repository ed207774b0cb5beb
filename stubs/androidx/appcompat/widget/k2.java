package androidx.appcompat.widget;

// Stand-in for AndroidX's PopupMenu under its shrunk name k2, over the framework one: a() the menu,
// b() its inflater, c() the item click listener, d() show.

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

public class k2 extends android.widget.PopupMenu {
    public k2(Context context, View anchor) {
        super(context, anchor);
    }

    public Menu a() {
        return getMenu();
    }

    public MenuInflater b() {
        return getMenuInflater();
    }

    public void c(final j2 listener) {
        setOnMenuItemClickListener(item -> {
            listener.onMenuItemClick(item);
            return true;
        });
    }

    public void d() {
        show();
    }
}
