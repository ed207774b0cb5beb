/*
 * Starts loading the next page of notifications when an AppActivity list is scrolled to its end,
 * with loadPending blocking a second load until NotificationLoadTask calls markLoadDone.
 */
package com.jalratec.nh.activities;

import android.widget.AbsListView;

final class InfiniteScrollListener implements AbsListView.OnScrollListener {
    final AppActivity activity;
    private boolean loadPending;

    InfiniteScrollListener(AppActivity appActivity) {
        this.activity = appActivity;
        this.loadPending = true;
    }

    public final void markLoadDone() {
        loadPending = false;
    }

    @Override
    public final void onScroll(AbsListView absListView, int i, int visibleItemCount, int totalItemCount) {
        // Example: with 300 rows and 10 visible, a first visible row of 290 passes and 289
        // returns; lists under 300 rows never page.
        if (totalItemCount < 300 || loadPending || totalItemCount - visibleItemCount > i || activity.offset >= activity.totalCount) {
            return;
        }
        new NotificationLoadTask(activity, activity, false).execute(new Integer[]{activity.offset});
        loadPending = true;
    }

    @Override
    public final void onScrollStateChanged(AbsListView absListView, int i) {

    }
}
