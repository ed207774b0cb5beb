/*
 * Copies filter rules, excluded packages and stored notifications from a content provider into the
 * local DatabaseHelper on a background thread, with a progress dialog shown meanwhile.
 * onPreExecute builds and shows the dialog. doInBackground reads the filterTable, excludeTable and
 * notificationsTable in that order and returns a count. onPostExecute dismisses the dialog and
 * reports the count in a toast. The count is -1 when the notifications query returns null;
 * otherwise it is the number of notification rows copied.
 */
package com.jalratec.nh.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.jalratec.nh.DatabaseHelper;
import com.jalratec.nh.R;

final class ImportDataTask
    extends AsyncTask {
    
    private Context context;
    private ProgressDialog progressDialog;
    private DatabaseHelper database;
    /**
     * Supplies the content resolver and string resources; onPostExecute checks isDestroyed on it
     * before touching the dialog.
     */
    final SettingsActivity activity;

    public ImportDataTask(final SettingsActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    protected final void onPostExecute(Object result) {
        Toast toast;
        final SettingsActivity activity = this.activity;
        if (!activity.isDestroyed()) {
            try {
                if (this.progressDialog != null && this.progressDialog.isShowing()) {
                    this.progressDialog.dismiss();
                    this.progressDialog = null;
                }
            } catch (Exception e) {
            }
        }
        // A negative value means the notifications query returned null, so the toast says the
        // import was skipped. Otherwise the count is formatted into migrate_completed, e.g. 12
        // copied rows gives that message with 12.
        Integer count = (Integer) result;
        if (count < 0) {
            toast = Toast.makeText(this.context, activity.getString(R.string.migrate_skipped), Toast.LENGTH_LONG);
        } else {
            toast = Toast.makeText(this.context, String.format(activity.getString(R.string.migrate_completed), count), Toast.LENGTH_SHORT);
        }
        toast.show();
    }
    
    @Override
    protected final void onPreExecute() {
        ProgressDialog dialog = this.progressDialog = new ProgressDialog(this.context);
        dialog.setMessage(this.activity.getString(R.string.migrate_process));
        dialog = this.progressDialog;
        // Not cancelable, so the user cannot dismiss it while doInBackground is still copying.
        dialog.setCancelable(false);
        this.progressDialog.show();
    }
    
    @Override
    protected final Object doInBackground(Object[] params) {
        String s;
        String pattern;
        int intValue;
        Cursor query;
        boolean exists;
        final SettingsActivity activity = this.activity;
        // Created here on the background thread; the field is only used inside this method.
        this.database = new DatabaseHelper(this.context);
        try {
            query = activity.getContentResolver().query(Uri.parse("content://com.jalratec.nhfree.notificationprovider/filterTable"), null, null, null, null);
            if (query != null) {
                while (query.moveToNext()) {
                    s = query.getString(1);
                    pattern = query.getString(2);
                    intValue = query.getInt(3);
                    // Rows whose name and pattern already exist are skipped, so running the import
                    // again adds no duplicate filters. Column 3, read as an int, becomes
                    // addFilter's middle argument.
                    exists = this.database.hasFilter(s, pattern);
                    if (exists) {
                        continue;
                    }
                    this.database.addFilter(s, intValue, pattern);
                }
                query.close();
            }
        }
        catch (Exception ignored) {
        }
        // Each table has its own try block, so an exception while reading filters still lets the
        // excludes and notifications be imported.
        try {
            query = activity.getContentResolver().query(Uri.parse("content://com.jalratec.nhfree.notificationprovider/excludeTable"), null, null, null, null);
            if (query != null) {
                while (query.moveToNext()) {
                    String excluded = query.getString(1);
                    exists = this.database.isExcluded(excluded);
                    if (exists) continue;
                    this.database.addExclude(excluded);
                }
                query.close();
                // The shared in-memory exclude list is refreshed only after all provider rows have
                // been added.
                com.jalratec.nh.CommonApp.ignoredPackages = this.database.getExcludes();
            }
        }
        catch (Exception ignored) {
        }
        // Notifications are added without an existence check. Each row adds one record and raises
        // the returned count by one.
        Cursor cursor = activity.getContentResolver()
                .query(Uri.parse("content://com.jalratec.nhfree.notificationprovider/notificationsTable"),
                        null, null, null, null);
        int count;
        if (cursor == null) {
            count = -1;
        } else {
            count = 0;
            while (cursor.moveToNext()) {
                this.database.addNotification(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4));
                ++count;
            }
            cursor.close();
        }
        return count;
    }
}
