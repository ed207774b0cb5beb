package com.jalratec.nh.activities;

import android.view.View;

import androidx.appcompat.widget.k2;

import com.jalratec.nh.R;

/**
 * Mode 0 opens the export popup, mode 1 passes the package name to c_2.T, and any other mode shows
 * the clear menu.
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
                int defaultMode = AppActivity.DEFAULT_MODE;
                k2 popup = new k2(activity, view);
                popup.b().inflate(R.menu.export_popup_menu, popup.a());
                popup.c(new ListMenuListener(activity, 0));
                popup.d();
                return;
            case 1:
                androidx.activity.result.c_2.T(activity, activity.packageName);
                return;
            default:
                AppActivity.showClearMenu(activity, view);
                return;
        }
    }
}
