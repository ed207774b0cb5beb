/*
 * Opens a system settings screen from SettingsActivity: accessibility settings for mode 0 and
 * notification listener settings for any other mode. Both use request code 0, so results return to
 * the activity's onActivityResult without a way to tell them apart.
 */
package com.jalratec.nh.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

final class SettingsClickListener implements View.OnClickListener {
    public final int mode;
    final SettingsActivity activity;

    public SettingsClickListener(SettingsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                SettingsActivity settingsActivity = this.activity;
                settingsActivity.startActivityForResult(new Intent("android.settings.ACCESSIBILITY_SETTINGS"), 0);
                return;
            default:
                Activity activity = this.activity;
                activity.startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), 0);
                return;
        }
    }
}
