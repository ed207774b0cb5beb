package com.jalratec.nh.activities;

import android.content.DialogInterface;

import com.jalratec.nh.Utils;

/**
 * Dialog confirm that passes the stored text to Utils.openApp with this activity.
 */
final class ShareConfirmListener implements DialogInterface.OnClickListener {
    final AppActivity activity;
    final String text;

    ShareConfirmListener(AppActivity appActivity, String str) {
        this.activity = appActivity;
        this.text = str;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        Utils.openApp(activity, this.text);
    }
}
