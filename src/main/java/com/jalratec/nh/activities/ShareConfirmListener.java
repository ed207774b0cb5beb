package com.jalratec.nh.activities;

import android.content.DialogInterface;

/**
 * Dialog confirm that passes the stored text to c_2.T with this activity.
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
        androidx.activity.result.c_2.T(activity, this.text);
    }
}
