/*
 * Handles the positive button of two dialogs, chosen by mode. Mode 0, on FilterMainActivity,
 * starts a FilterUpdateTask that adds the typed pattern. Any other mode, on SettingsActivity,
 * opens the system accessibility settings. Each branch casts the activity, so the activity must
 * match the mode.
 */
package com.jalratec.nh.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class FilterDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    final Activity activity;

    public FilterDialogClickListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                FilterMainActivity filterActivity = (FilterMainActivity) this.activity;
                // When the static global checkbox is ticked, the pattern is stored under "all"
                // instead of the current package. The pattern from the static edit field is
                // trimmed first.
                String target = FilterMainActivity.globalCheckBox.isChecked() ? "all" : filterActivity.packageName;
                String[] strArr = new String[]{"ADD",
                        target,
                        FilterMainActivity.patternEdit.getText().toString().trim()};
                new FilterUpdateTask(filterActivity, filterActivity).execute(strArr);
                return;
            default:
                SettingsActivity settingsActivity = (SettingsActivity) this.activity;
                settingsActivity.startActivityForResult(new Intent("android.settings.ACCESSIBILITY_SETTINGS"), 0);
                return;
        }
    }
}
