/*
 * Handles buttons of NotificationActivity dialogs by mode. Mode 0 opens accessibility settings, 1
 * runs the license check again with the activity's statusListener, and 3 accepts the agreement.
 * Mode 2 and any other mode finish the activity.
 */
package com.jalratec.nh.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

final class NotificationDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    final NotificationActivity activity;

    public NotificationDialogClickListener(NotificationActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                NotificationActivity notificationActivity = this.activity;
                notificationActivity.startActivityForResult(new Intent("android.settings.ACCESSIBILITY_SETTINGS"), 0);
                return;
            case 1:
                NotificationActivity notificationActivity2 = this.activity;
                notificationActivity2.licenseChecker.checkLicense(notificationActivity2.statusListener);
                return;
            case 2:
                this.activity.finish();
                return;
            case 3:
                NotificationActivity notificationActivity3 = this.activity;
                // firstTime is stored as false in the MyPrefs file, and apply writes it
                // asynchronously.
                SharedPreferences.Editor edit = notificationActivity3.getSharedPreferences("MyPrefs", 0).edit();
                edit.putBoolean("firstTime", false);
                edit.apply();
                if (notificationActivity3.agreementDialog.isShowing()) {
                    notificationActivity3.agreementDialog.dismiss();
                }
                // checkPermissions runs only while configDialogShown is false.
                if (!notificationActivity3.configDialogShown) {
                    notificationActivity3.checkPermissions();
                    return;
                }
                return;
            default:
                this.activity.finish();
                return;
        }
    }
}
