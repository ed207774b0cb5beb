/*
 * Handles clicks on an AppActivity's action views, with one listener instance per mode chosen at
 * construction; the popup it opens routes its item clicks back into the same activity through
 * ListMenuListener.
 */
package com.jalratec.nh.activities;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.jalratec.nh.R;
import com.jalratec.nh.Utils;

/**
 * Mode 0 opens the export popup, mode 1 passes the package name to Utils.openApp, and any other
 * mode shows the clear menu.
 */
final class ActionClickListener implements View.OnClickListener {
    public final int mode;
    final AppActivity activity;

    public ActionClickListener(AppActivity appActivity, int i) {
        this.mode = i;
        this.activity = appActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                PopupMenu popup = new PopupMenu(activity, view);
                popup.getMenuInflater().inflate(R.menu.export_popup_menu, popup.getMenu());
                // Mode 0 of ListMenuListener handles the CSV and share export items of this menu.
                popup.setOnMenuItemClickListener(new ListMenuListener(activity, 0));
                popup.show();
                return;
            case 1:
                // The activity's packageName field is read at click time, not when the listener is
                // built.
                Utils.openApp(activity, activity.packageName);
                return;
            default:
                AppActivity.showClearMenu(activity, view);
                return;
        }
    }
}
