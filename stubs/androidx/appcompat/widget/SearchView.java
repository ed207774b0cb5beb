package androidx.appcompat.widget;

// Stand-in for AndroidX's SearchView over the framework one; y() hands text changes and the close
// to a z2.

import android.content.Context;

public class SearchView extends android.widget.SearchView {
    public SearchView(Context context) {
        super(context);
    }

    public void y(final z2 listener) {
        setOnQueryTextListener(new OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                listener.c(text);
                return true;
            }
        });
        setOnCloseListener(() -> {
            listener.b();
            return false;
        });
    }
}
