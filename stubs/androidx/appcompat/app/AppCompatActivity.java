package androidx.appcompat.app;

// Stand-in for AndroidX AppCompatActivity, over the framework Activity: its support action bar
// wraps the framework one, and registerForActivityResult() returns a launcher that starts an
// intent for a result.

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseArray;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

public class AppCompatActivity extends Activity {
    private final SparseArray<Object[]> launchers = new SparseArray<>();

    public ActionBar getSupportActionBar() {
        return new ActionBar(getActionBar());
    }

    /**
     * Returns a launcher whose launch(intent) starts the intent for a result; the result goes
     * through the contract to the callback.
     */
    public final ActivityResultLauncher<Intent> registerForActivityResult(c.c_2 contract, ActivityResultCallback<Uri> callback) {
        final int requestCode = 0xE000 + launchers.size();
        launchers.put(requestCode, new Object[]{callback, contract});
        return new ActivityResultLauncher<Intent>() {
            @Override
            public void launch(Intent intent) {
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
