/*
 * Handles dialog button clicks from AppActivity in one of two ways chosen by action: copying two
 * strings to the clipboard, or adding an exclusion through ExcludeListTask. The primary and
 * secondary objects change type with the action, Strings for copying and a CheckBox and EditText
 * for excluding, so the caller must pass the matching pair.
 */
package com.jalratec.nh.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.jalratec.nh.R;

final class DialogActionListener implements DialogInterface.OnClickListener {
    public final int action;
    final AppActivity activity;
    final Object primary;
    final Object secondary;

    public DialogActionListener(AppActivity appActivity, Object primary, Object secondary, int action) {
        this.action = action;
        this.activity = appActivity;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        String target;
        switch (action) {
            case 0:
                try {
                    ((ClipboardManager) activity.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText((String) primary, ((String) primary) + "\n" + ((String) secondary)));
                    Toast.makeText(activity, activity.getString(R.string.copied_succ), Toast.LENGTH_SHORT).show();
                    return;
                } catch (Exception e) {
                    Toast.makeText(activity, activity.getString(R.string.copied_failed), Toast.LENGTH_SHORT).show();
                    return;
                }
            default:
                // A checked box excludes under "all" instead of the row's package; the trimmed
                // text is the exclusion text.
                if (((CheckBox) primary).isChecked()) {
                    target = "all";
                } else {
                    target = activity.rowPackage;
                }
                // Mode 0 of ExcludeListTask adds the filter only when the same target and text are
                // not already stored.
                new ExcludeListTask(activity, activity, 0).execute(new String[]{"ADD", target, ((EditText) secondary).getText().toString().trim()});
                return;
        }
    }
}
