/*
 * Loads one page of notifications for an AppActivity in the background, optionally running a
 * delete or ignore action first. params[0] is the page offset and an optional params[1] picks the
 * action; replaceList makes onPreExecute reset the list, makes the background step recount
 * totalCount, and makes onPostExecute clear the old rows before adding the new page. A progress
 * dialog is shown from the start until the task finishes or is cancelled, and onPostExecute
 * re-arms the activity's scroll listener.
 */
package com.jalratec.nh.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.jalratec.nh.CommonApp;
import com.jalratec.nh.DatabaseHelper;
import com.jalratec.nh.R;

import java.util.ArrayList;

import model.NotificationEntry;

final class NotificationLoadTask extends AsyncTask<Integer, Void, Object> {
    final AppActivity activity;
    private Context context;
    /**
     * Set by the clear actions 0 to 3 so onPostExecute sends a refresh broadcast and shows the
     * cleared toast; the ignore action leaves it false.
     */
    private boolean cleared;
    private boolean replaceList;
    private ProgressDialog progressDialog;

    public NotificationLoadTask(AppActivity appActivity, Context context, boolean replaceList) {
        super();
        this.activity = appActivity;
        this.context = context;
        this.replaceList = replaceList;
        this.cleared = false;
    }

    @Override
    protected final Object doInBackground(Integer[] params) {
        // With a single parameter the action stays -1, which matches no case, so the task only
        // loads.
        int action = -1;
        if (params != null && params.length > 1) {
            action = params[1];
        }
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        AppActivity appActivity = activity;
        switch (action) {
            case 0:
                cleared = true;
                // Each clear action works on every package when showAllPackages is set, otherwise
                // only on the activity's packageName.
                if (appActivity.showAllPackages)
                    dbHelper.clearOutdated();
                else
                    dbHelper.clearOutdated(appActivity.packageName);
                break;
            case 1:
                cleared = true;
                if (appActivity.showAllPackages)
                    dbHelper.clearOutnumbered();
                else
                    dbHelper.clearOutnumbered(appActivity.packageName);
                break;
            case 2:
                cleared = true;
                if (appActivity.showAllPackages)
                    dbHelper.clearAll();
                else
                    dbHelper.clearAll(appActivity.packageName);
                break;
            case 3:
                cleared = true;
                // Only rows that pass the adapter's current filter and are checked get deleted.
                ArrayList items = appActivity.adapter.getFilteredItems();
                for (int i = 0; i < items.size(); i++) {
                    NotificationEntry notification = (NotificationEntry) items.get(i);
                    if (notification.isChecked()) {
                        dbHelper.deleteNotification(notification.getId());
                    }
                }
                break;
            case 4:
                // The ignore action adds the row's package only if B reports it absent, then
                // refreshes the shared ignore list.
                if (!dbHelper.isExcluded(appActivity.rowPackage)) {
                    dbHelper.addExclude(appActivity.rowPackage);
                    CommonApp.ignoredPackages = dbHelper.getExcludes();
                }
                break;
        }

        ArrayList dataList;
        // The same package scope picks both the count and the page query; totalCount is rewritten
        // only on a replacing load, so later pages keep the first count.
        if (appActivity.showAllPackages) {
            if (replaceList) {
                appActivity.totalCount = dbHelper.countNotifications();
            }
            dataList = dbHelper.getNotifications(params[0]);
        } else {
            if (replaceList) {
                appActivity.totalCount = dbHelper.countNotifications(appActivity.packageName);
            }
            dataList = dbHelper.getNotifications(appActivity.packageName, params[0]);
        }
        return dataList;
    }

    @Override
    protected final void onCancelled() {
        try {
            // The dialog is dismissed only if the activity is still alive, and any dismissal error
            // is ignored.
            if (!activity.isDestroyed() && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
        }
        super.onCancelled();
    }

    @Override
    protected final void onPostExecute(Object obj) {
        ArrayList list = (ArrayList) obj;
        AppActivity appActivity = activity;
        try {
            if (!appActivity.isDestroyed() && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
        }
        // Re-enables infinite scrolling whether or not rows came back.
        appActivity.scrollListener.markLoadDone();
        if (replaceList) {
            appActivity.notifications.clear();
            // Notifying right after the clear keeps the list in step even when the new page is
            // empty.
            appActivity.adapter.notifyDataSetChanged();
        }
        if (list != null && list.size() > 0) {
            appActivity.notifications.addAll(list);
            appActivity.adapter.notifyDataSetChanged();
            // Totals are updated only when rows were added.
            AppActivity.updateTotals(appActivity);
        }
        if (cleared) {
            appActivity.sendBroadcast(new Intent().setAction("NOTIFICATION_REFRESH"));
            Toast.makeText(appActivity, appActivity.getString(R.string.cleared), Toast.LENGTH_SHORT).show();
        }
        super.onPostExecute(list);
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(activity.getString(R.string.wait));
        progressDialog.setCancelable(true);
        progressDialog.show();
        if (replaceList) {
            AppActivity.resetList(activity);
        }
    }
}
