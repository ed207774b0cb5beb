package com.jalratec.nh.activities;

import androidx.appcompat.widget.z2;

import app.list.AppListAdapter;

/**
 * One listener class serves two activities; mode selects which activity type the stored reference
 * is cast to, so a wrong mode throws ClassCastException.
 */
final class SearchTextListener implements z2 {
    public final int mode;
    final androidx.appcompat.app.l_2 activity;

    public SearchTextListener(androidx.appcompat.app.l_2 activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override // androidx.appcompat.widget.z2
    public final void b() {
    }

    @Override // androidx.appcompat.widget.z2
    public final void c(String str) {
        // Mode 0 filters the AppMainActivity list; any other mode filters FilterMainActivity. A
        // null adapter makes the query a no-op.
        switch (this.mode) {
            case 0:
                AppMainActivity activity = (AppMainActivity) this.activity;
                AppListAdapter adapter = activity.adapter;
                if (adapter != null) {
                    adapter.getFilter().filter(str);
                    return;
                }
                return;
            default:
                FilterMainActivity filterMainActivity = (FilterMainActivity) this.activity;
                AppListAdapter filterAdapter = filterMainActivity.adapter;
                if (filterAdapter != null) {
                    filterAdapter.getFilter().filter(str);
                    return;
                }
                return;
        }
    }
}
