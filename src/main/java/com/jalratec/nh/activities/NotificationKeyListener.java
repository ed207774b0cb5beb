/*
 * Finishes NotificationActivity on every key event the dialog receives, including the key-down and
 * key-up of a single press. Each event is consumed by returning true.
 */
package com.jalratec.nh.activities;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class NotificationKeyListener implements DialogInterface.OnKeyListener {
    final NotificationActivity activity;

    NotificationKeyListener(NotificationActivity notificationActivity) {
        this.activity = notificationActivity;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        this.activity.finish();
        return true;
    }
}
