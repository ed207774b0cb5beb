/*
 * Adds or deletes a filter pattern for a package off the main thread, then reloads the filter list
 * shown by FilterMainActivity. params holds the action, the package name and the pattern, in that
 * order. ADD inserts only a pair that is not stored yet, DELETE removes only one that is, and any
 * other action only reloads. onPostExecute replaces the activity's items and notifies its adapter
 * after dismissing the dialog from onPreExecute.
 */
package com.jalratec.nh.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.jalratec.nh.DatabaseHelper;
import com.jalratec.nh.R;

import java.util.ArrayList;

final class FilterUpdateTask extends AsyncTask<String, Void, ArrayList> {
    final FilterMainActivity activity;
    private ProgressDialog progress;
    private Context context;

    public FilterUpdateTask(FilterMainActivity activity, Context context) {
        super();
        this.activity = activity;
        this.context = context;
    }

    @Override
    protected final ArrayList doInBackground(String[] params) {
        String[] strArr = params;
        DatabaseHelper helper = new DatabaseHelper(this.context);
        // params must hold at least two elements; the third is read only for ADD and DELETE.
        String action = strArr[0];
        String packageName = strArr[1];
        if ("ADD".equalsIgnoreCase(action)) {
            String pattern = strArr[2];
            // The hasFilter check makes a repeated ADD of the same package and pattern do nothing.
            if (!helper.hasFilter(packageName, pattern)) {
                helper.addFilter(packageName, 0, pattern);
            }
        } else if ("DELETE".equalsIgnoreCase(action)) {
            String pattern2 = strArr[2];
            if (helper.hasFilter(packageName, pattern2)) {
                helper.deleteFilter(packageName, pattern2);
            }
        }
        // The reload is keyed by the activity's packageName, not by params[1], which may be "all".
        return helper.getFilters(this.activity.packageName);
    }

    @Override
    protected final void onCancelled() {
        if (!this.activity.isDestroyed()) {
            try {
                if (this.progress != null && this.progress.isShowing()) {
                    this.progress.dismiss();
                    this.progress = null;
                }
            } catch (Exception e) {
            }
        }
        super.onCancelled();
    }

    @Override
    protected final void onPostExecute(ArrayList arrayList) {
        ArrayList result = arrayList;
        if (!this.activity.isDestroyed()) {
            try {
                if (this.progress != null && this.progress.isShowing()) {
                    this.progress.dismiss();
                    this.progress = null;
                }
            } catch (Exception e) {
            }
        }
        // Items are cleared before any are added, so an empty result leaves the list empty.
        this.activity.items.clear();
        this.activity.adapter.notifyDataSetChanged();
        if (result != null && arrayList.size() > 0) {
            this.activity.items.addAll(result);
            this.activity.adapter.notifyDataSetChanged();
        }
        super.onPostExecute(result);
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        this.progress = new ProgressDialog(this.context);
        this.progress.setMessage(this.activity.getString(R.string.wait));
        this.progress.setCancelable(true);
        this.progress.show();
    }
}
