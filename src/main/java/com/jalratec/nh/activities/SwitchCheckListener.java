/*
 * Saves a switch's state as enable_check_config in the default shared preferences, from
 * NotificationActivity in mode 0 or from SettingsActivity otherwise. Both branches write the same
 * key, so the two switches share one setting.
 */
package com.jalratec.nh.activities;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

final class SwitchCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    final Activity activity;

    public SwitchCheckListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (this.mode) {
            case 0:
                NotificationActivity notificationActivity = (NotificationActivity) this.activity;
                // commit writes synchronously on the UI thread, so the value is on disk before the
                // callback returns.
                PreferenceManager.getDefaultSharedPreferences(notificationActivity).edit().putBoolean("enable_check_config", isChecked).commit();
                return;
            default:
                SettingsActivity settingsActivity = (SettingsActivity) this.activity;
                PreferenceManager.getDefaultSharedPreferences(settingsActivity).edit().putBoolean("enable_check_config", isChecked).commit();
                return;
        }
    }
}
