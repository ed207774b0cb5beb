package export;

import android.widget.Toast;

import com.jalratec.nh.activities.AppActivity;

/**
 * Shows an export's result message; the mode tells which export path sent it.
 */
public class ExportResultRunnable implements Runnable {
    private final AppActivity activity;
    private final String message;

    public ExportResultRunnable(AppActivity activity, String message, int mode) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
