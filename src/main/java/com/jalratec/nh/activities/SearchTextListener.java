/*
 * Forwards search text to the list filter of AppMainActivity when mode is 0, or of
 * FilterMainActivity for any other mode. Each branch casts the activity, so it must match the
 * mode. Text changes always return true and submits return false.
 */
package com.jalratec.nh.activities;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import app.list.AppListAdapter;

final class SearchTextListener implements SearchView.OnQueryTextListener {
    public final int mode;
    final AppCompatActivity activity;

    public SearchTextListener(AppCompatActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public final boolean onQueryTextChange(String query) {
        switch (this.mode) {
            case 0:
                AppMainActivity activity = (AppMainActivity) this.activity;
                AppListAdapter adapter = activity.adapter;
                // A null adapter drops the query, but the change is still reported as handled.
                if (adapter != null) {
                    adapter.getFilter().filter(query);
                    return true;
                }
                return true;
            default:
                FilterMainActivity filterMainActivity = (FilterMainActivity) this.activity;
                AppListAdapter filterAdapter = filterMainActivity.adapter;
                if (filterAdapter != null) {
                    filterAdapter.getFilter().filter(query);
                    return true;
                }
                return true;
        }
    }
}
