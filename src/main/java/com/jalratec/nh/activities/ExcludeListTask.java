/*
 * Runs exclusion-list database work off the UI thread in one of two modes fixed at construction.
 * Mode 0 adds a filter from an ADD command and gives nothing back to the screen; any other mode
 * may remove one exclude, then returns the full exclude list, which onPostExecute copies into the
 * host ExcludeActivity's list and adapter.
 */
package com.jalratec.nh.activities;

import android.content.Context;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import com.jalratec.nh.DatabaseHelper;

import java.util.ArrayList;

final class ExcludeListTask extends AsyncTask<String, Void, Object> {
    public final int mode;
    final AppCompatActivity activity;
    private Context context;

    public ExcludeListTask(AppCompatActivity host, Context context, int mode) {
        super();
        this.mode = mode;
        this.activity = host;
        this.context = context;
    }

    @Override
    protected final Object doInBackground(String[] objArr) {
        switch (mode) {
            case 0: {
                String[] args = (String[]) objArr;
                DatabaseHelper dbHelper = new DatabaseHelper(context);
                String command = args[0];
                String target = args[1];
                // Commands other than ADD, compared without case, do nothing but still return
                // TRUE.
                if ("ADD".equalsIgnoreCase(command)) {
                    String text = args[2];
                    // Checking first keeps duplicate target and text pairs out of the filter
                    // table.
                    if (!dbHelper.hasFilter(target, text)) {
                        dbHelper.addFilter(target, 0, text);
                    }
                }
                return Boolean.TRUE;
            }
            default: {
                String[] args = (String[]) objArr;
                DatabaseHelper dbHelper = new DatabaseHelper(context);
                // A missing or empty first argument skips the removal, so this mode then only
                // reloads the list.
                if (args != null && args.length > 0) {
                    String value = args[0];
                    if (value.length() > 0) {
                        dbHelper.removeExclude(value);
                        // The shared ignoredPackages is refreshed only after a removal.
                        com.jalratec.nh.CommonApp.ignoredPackages = dbHelper.getExcludes();
                    }
                }
                return dbHelper.getExcludes();
            }
        }
    }

    @Override
    protected final void onPostExecute(Object obj) {
        switch (mode) {
            case 0:
                super.onPostExecute((Boolean) obj);
                return;
            default:
                ArrayList arrayList = (ArrayList) obj;
                ExcludeActivity excludeActivity = (ExcludeActivity) activity;
                excludeActivity.items.clear();
                excludeActivity.items.addAll(arrayList);
                excludeActivity.adapter.notifyDataSetChanged();
                super.onPostExecute(arrayList);
                return;
        }
    }
}
