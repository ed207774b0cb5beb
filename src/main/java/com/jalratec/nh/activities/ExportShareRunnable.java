/*
 * Runs AppActivity.exportShare for the listener's activity, as the task ListMenuListener hands to
 * a single-thread executor.
 */
package com.jalratec.nh.activities;

public final class ExportShareRunnable implements Runnable {
    public final ListMenuListener menuListener;

    public ExportShareRunnable(ListMenuListener listMenuListener) {
        this.menuListener = listMenuListener;
    }

    @Override
    public final void run() {
        AppActivity.exportShare(menuListener.activity);
    }
}
