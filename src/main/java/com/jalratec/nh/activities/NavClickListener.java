/*
 * Handles clicks for three different screens, picking the behavior by mode: reloading
 * AppMainActivity through AppLoadTask, opening AppMainActivity from ExcludeActivity, or showing
 * FilterMainActivity's add dialog.
 */
package com.jalratec.nh.activities;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

final class NavClickListener implements View.OnClickListener {
    public final int mode;
    final AppCompatActivity host;

    public NavClickListener(AppCompatActivity host, int i) {
        this.mode = i;
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        // The host must be the activity type each mode casts to, or the click throws
        // ClassCastException.
        switch (mode) {
            case 0: {
                AppMainActivity activity = (AppMainActivity) host;
                new AppLoadTask(activity, activity).execute(new Integer[]{1});
                return;
            }
            case 1: {
                ExcludeActivity holder = (ExcludeActivity) host;
                holder.startActivity(new Intent(holder, AppMainActivity.class));
                return;
            }
            default:
                FilterMainActivity.showAddDialog((FilterMainActivity) host);
                return;
        }
    }
}
