package export;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import com.jalratec.nh.activities.AppActivity;

import java.util.concurrent.Executors;

/**
 * Receives the document picked for the CSV export and writes the export to it off the UI thread;
 * a cancelled pick does nothing.
 */
public class ExportResultCallback implements ActivityResultCallback<Uri> {
    private final AppActivity activity;

    public ExportResultCallback(AppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Uri uri) {
        if (uri != null) {
            Executors.newSingleThreadExecutor().execute(() -> AppActivity.exportToUri(activity, uri));
        }
    }
}
