package app.monitor;

import android.content.Context;

import com.jalratec.nh.activities.CrashActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Starts an e-mail report of an uncaught exception, then hands it to the handler that was the
 * default before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context) {
        this.context = context;
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        try {
            CrashActivity.sendReport(context, "Notification History Crash Report", trace.toString());
        } finally {
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        }
    }
}
