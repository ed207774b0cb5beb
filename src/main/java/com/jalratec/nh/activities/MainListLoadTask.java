/*
 * Runs an optional action on the notification database, then reloads the per-app summary list
 * shown by NotificationActivity. params[0] names the action, matched ignoring case, and params[1]
 * names the package; missing params mean a plain reload. onPostExecute sorts with AppComparator
 * when the sort_app preference is set, then replaces the activity's items and resets
 * CommonApp.enabled. After any of the three clear actions it also broadcasts NOTIFICATION_REFRESH
 * and shows a toast.
 */
package com.jalratec.nh.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.jalratec.nh.CommonApp;
import com.jalratec.nh.DatabaseHelper;
import com.jalratec.nh.R;

import sorting.AppComparator;

import java.util.ArrayList;
import java.util.Collections;

final class MainListLoadTask extends AsyncTask<String, Void, ArrayList> {
    final NotificationActivity activity;
    private ProgressDialog progress;
    private Context context;
    private boolean showProgress;
    private boolean sortApps;
    private boolean cleared;

    public MainListLoadTask(NotificationActivity activity, Context context) {
        super();
        this.activity = activity;
        this.context = context;
        // The preference is read once here, so a change takes effect on the next task.
        this.sortApps = PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("sort_app", false);
        // This flag is always true in this class, and it gates both showing and dismissing the
        // dialog.
        this.showProgress = true;
        this.cleared = false;
    }

    @Override
    protected final ArrayList doInBackground(String[] params) {
        // The empty defaults match no action, so null or short params only reload.
        String action = "";
        if (params != null && params.length > 0) {
            action = params[0];
        }
        String packageName = "";
        if (params != null && params.length > 1) {
            packageName = params[1];
        }
        DatabaseHelper helper = new DatabaseHelper(this.context);
        if ("AddExclude".equalsIgnoreCase(action)) {
            if (!helper.isExcluded(packageName)) {
                helper.addExclude(packageName);
                CommonApp.ignoredPackages = helper.getExcludes();
            }
        } else if ("RemoveExclude".equalsIgnoreCase(action)) {
            if (helper.isExcluded(packageName)) {
                helper.removeExclude(packageName);
                CommonApp.ignoredPackages = helper.getExcludes();
            }
        } else if ("ClearOutdated".equalsIgnoreCase(action)) {
            // cleared is set on the worker thread and read in onPostExecute, which AsyncTask runs
            // after doInBackground returns.
            this.cleared = true;
            helper.clearOutdated();
        } else if ("ClearOutnumbered".equalsIgnoreCase(action)) {
            this.cleared = true;
            helper.clearOutnumbered();
        } else if ("ClearAll".equalsIgnoreCase(action)) {
            this.cleared = true;
            helper.clearAll();
        }
        return helper.getAppSummaries();
    }

    private void dismissProgress() {
        if (this.showProgress && !this.activity.isDestroyed()) {
            try {
                if (this.progress != null && this.progress.isShowing()) {
                    this.progress.dismiss();
                    this.progress = null;
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    protected final void onCancelled() {
        dismissProgress();
        super.onCancelled();
    }

    @Override
    protected final void onPostExecute(ArrayList arrayList) {
        ArrayList notifications = arrayList;
        dismissProgress();
        if (this.sortApps) {
            // Sorting happens in place on the returned list, before it is copied into items.
            Collections.sort(notifications, new AppComparator());
        }
        this.activity.items.clear();
        this.activity.items.addAll(notifications);
        this.activity.adapter.notifyDataSetChanged();
        // This flag is reset on every reload, whatever the action was.
        CommonApp.enabled = false;
        // The broadcast and toast follow only the clear actions, so exclude changes reload without
        // them.
        if (this.cleared) {
            this.activity.sendBroadcast(new Intent().setAction("NOTIFICATION_REFRESH"));
            Toast.makeText(this.activity, this.activity.getString(R.string.cleared), Toast.LENGTH_LONG).show();
        }
        super.onPostExecute(notifications);
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        if (this.showProgress) {
            this.progress = new ProgressDialog(this.context);
            this.progress.setMessage(this.activity.getString(R.string.wait));
            this.progress.setCancelable(true);
            this.progress.show();
        }
    }
}
