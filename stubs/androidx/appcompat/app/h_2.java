package androidx.appcompat.app;

// Stand-in for AndroidX's AlertDialog.Builder under its shrunk name h_2, over the framework
// builder: j() the info icon, l() the view, h() the positive button, f() a Cancel button, a() create.

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class h_2 extends android.app.AlertDialog.Builder {
    public h_2(Context context) {
        super(context);
    }

    public h_2 j() {
        setIcon(android.R.drawable.ic_dialog_info);
        return this;
    }

    public h_2 l(View view) {
        setView(view);
        return this;
    }

    public h_2 h(int textId, DialogInterface.OnClickListener listener) {
        setPositiveButton(textId, listener);
        return this;
    }

    public h_2 f() {
        setNegativeButton(android.R.string.cancel, null);
        return this;
    }

    public android.app.AlertDialog a() {
        return create();
    }
}
