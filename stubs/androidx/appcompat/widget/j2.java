package androidx.appcompat.widget;

// Stand-in for AndroidX PopupMenu's item click listener (shrunk name j2).

import android.view.MenuItem;

public interface j2 {
    void onMenuItemClick(MenuItem item);
}
