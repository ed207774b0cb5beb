package com.jalratec.nh.activities;

import android.content.Context;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Mode 0 adds an exclusion if it is absent; any other mode optionally handles a value, then
 * returns the list for ExcludeActivity.
 */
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
                androidx.core.view.u_2 dbHelper = new androidx.core.view.u_2(context);
                String command = args[0];
                String target = args[1];
                if ("ADD".equalsIgnoreCase(command)) {
                    String text = args[2];
                    // Adds the exclusion only when C reports it absent, so duplicate additions are
                    // skipped.
                    if (!dbHelper.C(target, text)) {
                        dbHelper.b(target, 0, text);
                    }
                }
                return Boolean.TRUE;
            }
            default: {
                String[] args = (String[]) objArr;
                androidx.core.view.u_2 dbHelper = new androidx.core.view.u_2(context);
                if (args != null && args.length > 0) {
                    String value = args[0];
                    if (value.length() > 0) {
                        dbHelper.I(value);
                        com.jalratec.nh.CommonApp.ignoredPackages = dbHelper.o();
                    }
                }
                return dbHelper.o();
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
