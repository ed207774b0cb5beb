/*
 * Requests a single runtime permission when a dialog button is clicked. Android delivers the
 * answer to the activity's onRequestPermissionsResult with the stored requestCode.
 */
package com.jalratec.nh.activities;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

final class PermissionClickListener implements DialogInterface.OnClickListener {
    final Activity activity;
    final String permission;
    final int requestCode;

    PermissionClickListener(int requestCode, Activity activity, String permission) {
        this.activity = activity;
        this.permission = permission;
        this.requestCode = requestCode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String[] permissions = new String[]{this.permission};
        ActivityCompat.requestPermissions(this.activity, permissions, this.requestCode);
    }
}
