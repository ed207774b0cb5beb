/*
 * Routes clicks on NotificationActivity views by mode. Mode 0 opens the app's store page in a
 * viewer, 1 opens SettingsActivity, and 2 shows the popup menu anchored at the clicked view. Mode
 * 3 opens accessibility settings, and any other mode opens notification listener settings.
 */
package com.jalratec.nh.activities;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class NotificationClickListener implements View.OnClickListener {
    public final int mode;
    final NotificationActivity activity;

    public NotificationClickListener(NotificationActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                this.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.jalratec.nh")));
                return;
            case 1:
                this.activity.startActivity(new Intent(this.activity, SettingsActivity.class));
                return;
            case 2:
                NotificationActivity.showPopupMenu(this.activity, view);
                return;
            case 3:
                // Both settings screens use request code 0, so onActivityResult cannot tell them
                // apart by code.
                this.activity.startActivityForResult(new Intent("android.settings.ACCESSIBILITY_SETTINGS"), 0);
                return;
            default:
                this.activity.startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), 0);
                return;
        }
    }
}
