package app.monitor;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;

import com.jalratec.nh.NotificationJobService;

/**
 * Records the text of dialogs shown on the phone: USSD replies of com.android.phone, class-zero
 * message windows and any other dialog, each under its own dummy package. The first line is the
 * title and all lines are the text.
 */
public class UssdMonitorService extends AccessibilityService {
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // This app's own windows are skipped, as the notification listener skips its own package.
        if (event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                || getPackageName().equals(String.valueOf(event.getPackageName()))) {
            return;
        }
        String className = String.valueOf(event.getClassName());
        String packageName;
        if (className.contains("ClassZero")) {
            packageName = "com.jalratec.dummy.zero";
        } else if (!className.contains("Dialog")) {
            return;
        } else if ("com.android.phone".equals(String.valueOf(event.getPackageName()))) {
            packageName = "com.jalratec.dummy.ussd";
        } else {
            packageName = "com.jalratec.dummy.dialog";
        }
        StringBuilder text = new StringBuilder();
        for (CharSequence line : event.getText()) {
            text.append(line).append("\n");
        }
        String lines = text.toString().trim();
        if (lines.length() > 0) {
            NotificationJobService.enqueueAdd(this, packageName, lines.split("\n")[0], lines);
        }
    }

    @Override
    public void onInterrupt() {
    }
}
