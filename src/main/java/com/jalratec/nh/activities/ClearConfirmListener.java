/*
 * Handles the positive button of a clear-confirmation dialog, either reloading an AppActivity with
 * the stored filter value or starting a MainListLoadTask on a NotificationActivity with a clear
 * command.
 */
package com.jalratec.nh.activities;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

final class ClearConfirmListener implements DialogInterface.OnClickListener {
    public final int mode;
    final AppCompatActivity host;
    final int value;

    public ClearConfirmListener(AppCompatActivity host, int value, int mode) {
        this.mode = mode;
        this.host = host;
        this.value = value;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // host must be an AppActivity in mode 0 and a NotificationActivity otherwise, or the cast
        // throws ClassCastException.
        switch (mode) {
            case 0:
                ((AppActivity) host).loadWithFilter(value);
                return;
            default:
                NotificationActivity notificationActivity = (NotificationActivity) host;
                String command = "";
                // Values 4, 5 and 6 map to the three clear commands; any other value leaves the
                // command empty, and the task still runs.
                switch (value) {
                    case 4:
                        command = "ClearOutdated";
                        break;
                    case 5:
                        command = "ClearOutnumbered";
                        break;
                    case 6:
                        command = "ClearAll";
                        break;
                }
                new MainListLoadTask(notificationActivity, notificationActivity).execute(new String[]{command, ""});
                return;
        }
    }
}
