/*
 * Backs up or restores the app database on a background thread for SettingsActivity. Mode 0
 * exports through DatabaseExporter, and any other mode restores from nhbackup.xml in the external
 * storage root. doInBackground returns a Boolean in both modes. onPostExecute dismisses the
 * non-cancelable spinner from onPreExecute and turns that Boolean into a success or failure toast.
 * A restore parses the whole file first, then clears and refills the notification and exclude
 * tables in one transaction, and finally reloads CommonApp.ignoredPackages from the restored
 * exclude table.
 */
package com.jalratec.nh.activities;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.jalratec.nh.DatabaseHelper;
import com.jalratec.nh.R;
import com.jalratec.nh.Utils;

import backup.DatabaseExporter;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

final class BackupRestoreTask extends AsyncTask<Context, Void, Object> {
    ProgressDialog progress;
    /**
     * 0 selects export and every other value selects restore, in doInBackground, onPreExecute and
     * onPostExecute alike.
     */
    public int mode;
    DatabaseHelper helper;
    final SettingsActivity activity;

    public BackupRestoreTask(SettingsActivity activity, int mode) {
        super();
        this.helper = null;
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * Maps the mode so that 1 stays 1 and every other value becomes 0, and extra is ignored. For
     * example, mode 2 here gives an export task, while the two-argument constructor with 2 gives a
     * restore.
     */
    public BackupRestoreTask(SettingsActivity activity, int mode, int extra) {
        this(activity, mode == 1 ? 1 : 0);
    }

    @Override
    protected final Object doInBackground(Context[] params) {
        NodeList tables;
        switch (this.mode) {
            case 0:
                this.helper = new DatabaseHelper(this.activity);
                SQLiteDatabase db = DatabaseHelper.readableDatabase();
                DatabaseExporter exporter = new DatabaseExporter(db);
                try {
                    // onPostExecute shows back_complete or back_failed from the return value.
                    exporter.export();
                    // Only IOException is turned into FALSE; any other exception from export
                    // propagates out of the task.
                    return Boolean.TRUE;
                } catch (IOException e) {
                    e.printStackTrace();
                    return Boolean.FALSE;
                }
            default:
                this.helper = new DatabaseHelper(this.activity);
                File file = new File(Environment.getExternalStorageDirectory() + "/nhbackup.xml");
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Do not resolve external entities from the backup file
                try {
                    // setFeature throws when the parser does not support a feature. That error is
                    // ignored, so parsing still goes ahead with the parser's defaults.
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException ignored) {
                }
                DocumentBuilder builder = null;
                try {
                    builder = factory.newDocumentBuilder();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                }
                Document doc;
                try {
                    try {
                        builder = factory.newDocumentBuilder();
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    }
                    // A missing or malformed file makes parse throw and doc null, which returns
                    // FALSE before the database is touched.
                    doc = builder.parse(file);
                } catch (SAXException | IOException e) {
                    e.printStackTrace();
                    doc = null;
                }
                if (doc != null) {
                    // normalize merges adjacent text nodes so that each col yields one string from
                    // getTextContent.
                    doc.getDocumentElement().normalize();
                    SQLiteDatabase database = DatabaseHelper.writableDatabase();
                    // Runs only after a successful parse, and in one transaction with the inserts,
                    // so a bad file or a row that can't be read leaves existing data untouched.
                    database.beginTransaction();
                    try {
                        this.helper.clearNotificationsAndExcludes();
                        // getElementsByTagName searches all descendants in document order, so
                        // table elements are found at any depth.
                        tables = doc.getElementsByTagName("table");
                        for (int i = 0; i < tables.getLength(); i++) {
                            Element tableNode = (Element) tables.item(i);
                            String tableName = tableNode.getAttribute("name");
                            // Table names are matched ignoring case, and tables with other names
                            // are skipped without error.
                            if (tableName.equalsIgnoreCase("notificationsTable")) {
                                NodeList rows = tableNode.getElementsByTagName("row");
                                for (int j = 0; j < rows.getLength(); j++) {
                                    Element rowNode = (Element) rows.item(j);
                                    NodeList cols = rowNode.getElementsByTagName("col");
                                    ContentValues values = new ContentValues();
                                    // Column 0 is skipped; columns 1 to 4 must exist or item
                                    // returns null and the restore fails.
                                    values.put("c_notificationPackage", Utils.decodeBackupColumn(((Element) cols.item(1)).getTextContent()));
                                    values.put("c_notificationTitle", Utils.decodeBackupColumn(((Element) cols.item(2)).getTextContent()));
                                    values.put("c_notificationText", Utils.decodeBackupColumn(((Element) cols.item(3)).getTextContent()));
                                    values.put("c_noficationDTM", Utils.decodeBackupColumn(((Element) cols.item(4)).getTextContent()));
                                    // SQLiteDatabase.insert reports a failed row by returning -1
                                    // rather than throwing, so such a row does not abort the
                                    // transaction.
                                    database.insert("notificationsTable", null, values);
                                }
                            } else if (tableName.equalsIgnoreCase("excludeTable")) {
                                NodeList rows = tableNode.getElementsByTagName("row");
                                for (int j = 0; j < rows.getLength(); j++) {
                                    Element rowNode = (Element) rows.item(j);
                                    NodeList cols = rowNode.getElementsByTagName("col");
                                    ContentValues values = new ContentValues();
                                    // Exclude rows also skip column 0 and read columns 1 to 3; a
                                    // missing column fails the restore in the same way.
                                    values.put("c_notificationPackage", Utils.decodeBackupColumn(((Element) cols.item(1)).getTextContent()));
                                    values.put("c_notificationExclude", Utils.decodeBackupColumn(((Element) cols.item(2)).getTextContent()));
                                    values.put("c_notificationReserve", Utils.decodeBackupColumn(((Element) cols.item(3)).getTextContent()));
                                    database.insert("excludeTable", null, values);
                                }
                            }
                        }
                        // This is reached only when every row was read. Without it, endTransaction
                        // rolls back the clear and all inserts.
                        database.setTransactionSuccessful();
                    } catch (NullPointerException | IllegalArgumentException e) {
                        e.printStackTrace();
                        return Boolean.FALSE;
                    } finally {
                        database.endTransaction();
                    }
                    // This reload runs after endTransaction, so the shared list reflects the
                    // committed exclude table.
                    com.jalratec.nh.CommonApp.ignoredPackages = this.helper.getExcludes();
                    return Boolean.TRUE;
                }
                // This is reached when the backup file could not be parsed.
                return Boolean.FALSE;
        }
    }

    @Override
    protected final void onPostExecute(Object result) {
        switch (this.mode) {
            case 0:
                // Unboxing assumes doInBackground returned a non-null Boolean, which both modes do
                // on their normal paths.
                Boolean bool = (Boolean) result;
                if (!this.activity.isDestroyed()) {
                    try {
                        if (this.progress != null && this.progress.isShowing()) {
                            this.progress.dismiss();
                            this.progress = null;
                        }
                    } catch (Exception e) {
                    }
                }
                // The application context lets the toast show even when the activity has been
                // destroyed.
                Toast.makeText(this.activity.getApplicationContext(), bool ? R.string.back_complete : R.string.back_failed, Toast.LENGTH_LONG).show();
                return;
            default:
                Boolean restored = (Boolean) result;
                if (!this.activity.isDestroyed()) {
                    try {
                        if (this.progress != null && this.progress.isShowing()) {
                            this.progress.dismiss();
                            this.progress = null;
                        }
                    } catch (Exception e) {
                    }
                }
                Toast.makeText(this.activity.getApplicationContext(), restored ? R.string.restore_complete : R.string.restore_failed, Toast.LENGTH_LONG).show();
                return;
        }
    }

    @Override
    protected final void onPreExecute() {
        switch (this.mode) {
            case 0:
                this.progress = new ProgressDialog(this.activity);
                this.progress.setTitle(R.string.pre_export);
                this.progress.setMessage(this.activity.getString(R.string.wait));
                this.progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                this.progress.setProgress(0);
                this.progress.setMax(100);
                // The spinner is not cancelable, so it stays until onPostExecute dismisses it.
                this.progress.setCancelable(false);
                break;
            default:
                this.progress = new ProgressDialog(this.activity);
                this.progress.setTitle(R.string.pre_import);
                this.progress.setMessage(this.activity.getString(R.string.wait));
                this.progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                this.progress.setProgress(0);
                this.progress.setMax(100);
                this.progress.setCancelable(false);
                break;
        }
        // Both branches set progress, so show is called here once for either mode.
        this.progress.show();
    }
}
