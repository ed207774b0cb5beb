/*
 * Loads the installed apps for AppMainActivity on a background thread, and can first add every
 * checked entry of the adapter's filtered list to the exclude table. doInBackground builds a fresh
 * AppEntry list from PackageManager. It drops excluded packages, and it drops system apps unless
 * the show_system preference is set. onPostExecute replaces the activity's items with that list
 * and notifies the adapter. A ProgressDialog is shown in onPreExecute and dismissed in
 * onPostExecute or onCancelled, so the activity's adapter and items must exist before execute is
 * called.
 */
package com.jalratec.nh.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.jalratec.nh.DatabaseHelper;
import com.jalratec.nh.R;

import model.AppEntry;

import java.util.ArrayList;
import java.util.List;

final class AppLoadTask extends AsyncTask<Integer,Void,ArrayList<AppEntry>> {
    final AppMainActivity activity;
    private ProgressDialog progress;
    private PackageManager packageManager;
    private Context context;

    public AppLoadTask(AppMainActivity activity, Context context) {
        super();
        this.activity = activity;
        this.context = context;
        packageManager = context.getPackageManager();
    }

    @Override
    protected final ArrayList<AppEntry> doInBackground(Integer... params) {
        // Only params[0] is read: 1 excludes the checked apps before reloading, and any other
        // value only reloads. Calling execute with no arguments throws here.
        int flag = params[0];
        DatabaseHelper helper = new DatabaseHelper(this.context);
        if (flag == 1) {
            // This list is read from the worker thread, so it reflects the adapter's filtered
            // state while the task runs.
            ArrayList<AppEntry> filteredItems = this.activity.adapter.getFilteredItems();
            for (int i = 0; i < filteredItems.size(); i++) {
                AppEntry appEntry = filteredItems.get(i);
                if (appEntry.isChecked()) {
                    String packageName = appEntry.getPackageName();
                    // The isExcluded check keeps a package from being inserted twice.
                    // CommonApp.ignoredPackages is reloaded after each insert so the shared copy
                    // follows the table.
                    if (!helper.isExcluded(packageName)) {
                        helper.addExclude(packageName);
                        com.jalratec.nh.CommonApp.ignoredPackages = helper.getExcludes();
                    }
                }
            }
        }
        boolean showSystem = PreferenceManager.getDefaultSharedPreferences(this.context).getBoolean("show_system", false);
        ArrayList<AppEntry> appList = new ArrayList<>();
        // This list is read after the exclusions above, so apps excluded in this same run drop out
        // of the result. For example, flag 1 with two checked apps removes both of them from the
        // reloaded list.
        ArrayList<String> ignoredPackages = helper.getExcludes();
        List<PackageInfo> packages = this.packageManager.getInstalledPackages(0);
        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            // System apps are kept only when the show_system preference is true.
            if (showSystem || (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
                String packageName = packageInfo.packageName;
                // indexOf scans the whole exclude list for each package, so the cost grows with
                // installed apps times excludes.
                if (ignoredPackages.indexOf(packageName) < 0) {
                    AppEntry appEntry = new AppEntry();
                    // Every entry starts unchecked, so a reload clears any earlier selection.
                    appEntry.setChecked(false);
                    appEntry.setLabel(packageInfo.applicationInfo.loadLabel(this.packageManager).toString());
                    appEntry.setPackageName(packageName);
                    try {
                        this.packageManager.getApplicationIcon(appEntry.getPackageName());
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    appList.add(appEntry);
                }
            }
        }
        return appList;
    }

    @Override
    protected final void onCancelled() {
        // The isDestroyed guard skips dismissing once the activity is gone. Errors from dismiss
        // are swallowed so super.onCancelled is always reached.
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
    protected final void onPostExecute(ArrayList<AppEntry> arrayList) {
        ArrayList<AppEntry> result = arrayList;
        if (!this.activity.isDestroyed()) {
            try {
                if (this.progress != null && this.progress.isShowing()) {
                    this.progress.dismiss();
                    this.progress = null;
                }
            } catch (Exception e) {
            }
        }
        // Items are cleared and the adapter notified even when the result is empty, so an empty
        // result shows an empty list and not the old one.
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
