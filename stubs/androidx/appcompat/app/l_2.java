package androidx.appcompat.app;

// Stand-in for AndroidX AppCompat's activity base (shrunk name l_2), over the framework Activity:
// t() wraps the action bar, p() registers a launcher that starts an intent for a result.

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseArray;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.c_2;

public class l_2 extends Activity {
    private final SparseArray<Object[]> launchers = new SparseArray<>();

    public u0_2 t() {
        return new u0_2(getActionBar());
    }

    /**
     * Returns a launcher whose S(intent) starts the intent for a result; the result goes through
     * the contract to the callback.
     */
    public final c_2 p(ActivityResultCallback<Uri> callback, c.c_2 contract) {
        final int requestCode = 0xE000 + launchers.size();
        launchers.put(requestCode, new Object[]{callback, contract});
        return new c_2() {
            @Override
            public void S(Intent intent) {
                startActivityForResult(intent, requestCode);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Object[] launcher = launchers.get(requestCode);
        if (launcher == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        ((ActivityResultCallback<Uri>) launcher[0]).onActivityResult(((c.c_2) launcher[1]).parseResult(resultCode, data));
    }
}
