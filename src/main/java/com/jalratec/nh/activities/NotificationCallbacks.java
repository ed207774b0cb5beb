/*
 * Bundles three kinds of callback for NotificationActivity. Search text changes filter its
 * adapter. The popup menu's clear items each pass their own code to showConfirmDialog. License
 * check failures show the unlicensed dialog.
 */
package com.jalratec.nh.activities;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;

import com.jalratec.nh.R;

import app.list.AppListAdapter;
import licensing.LicenseCallback;

final class NotificationCallbacks implements SearchView.OnQueryTextListener, PopupMenu.OnMenuItemClickListener, LicenseCallback {
    final NotificationActivity activity;

    public NotificationCallbacks(NotificationActivity activity) {
        this.activity = activity;
    }

    @Override // licensing.LicenseCallback
    public final void onUnlicensed() {
        NotificationActivity activity = this.activity;
        // The dialog is skipped while the activity is finishing, but onApplicationError has no
        // such check.
        if (!activity.isFinishing()) {
            NotificationActivity.showUnlicensedDialog(activity, activity.getString(R.string.unlicensed_dialog_body));
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to the SearchView's default handling, since filtering
        // already happens as the text changes.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        AppListAdapter adapter = this.activity.adapter;
        // The adapter can still be null, in which case the query is dropped but still reported as
        // handled.
        if (adapter != null) {
            adapter.getFilter().filter(query);
        }
        return true;
    }

    @Override // licensing.LicenseCallback
    public final void onApplicationError(int i) {
        NotificationActivity activity = this.activity;
        // The error code is formatted into the application_error string.
        NotificationActivity.showUnlicensedDialog(activity, String.format(activity.getString(R.string.application_error), i));
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // No clear is run here, only showConfirmDialog with each item's code. Unknown items are
        // still reported as handled.
        switch (menuItem.getItemId()) {
            case R.id.clearAll:
                this.activity.showConfirmDialog(6);
                return true;
            case R.id.clearMx:
                this.activity.showConfirmDialog(5);
                return true;
            case R.id.clearOld:
                this.activity.showConfirmDialog(4);
                return true;
            default:
                return true;
        }
    }
}
