package androidx.appcompat.widget;

// Stand-in for AndroidX's SearchView, over the framework one.

import android.content.Context;

public class SearchView extends android.widget.SearchView {
    public SearchView(Context context) {
        super(context);
    }
}
