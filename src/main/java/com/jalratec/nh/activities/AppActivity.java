/*
 * Shows the stored notifications of one app package, or of every package when the "pkg" extra
 * equals ALL_NOTIFICATION, and exports them as CSV or as shareable text. onCreate reads the
 * intent, wires the buttons, the list and the export launcher, and starts a NotificationLoadTask;
 * offset and totalCount carry paging state between that task, the scroll listener and the export
 * loops. export() exports only the ticked rows from the adapter's filtered list when any are
 * ticked. Otherwise it re-reads every matching row from notificationsTable in pages of 1000. Text
 * exports go through a share chooser, and long ones through a file in app storage exposed by
 * FileProvider.
 */
package com.jalratec.nh.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;

import com.jalratec.nh.DatabaseHelper;
import com.jalratec.nh.R;
import com.jalratec.nh.Utils;

import export.ExportResultCallback;
import export.ExportResultRunnable;
import app.list.AppListAdapter;
import model.NotificationEntry;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class AppActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener {
    /**
     * Built in onCreate over the notifications list; its filtered items are the rows that
     * checkboxes, context menus and export() act on.
     */
    AppListAdapter adapter;
    /**
     * Raw list backing the adapter; updateTotals sets offset from its size.
     */
    ArrayList notifications;
    /**
     * True when the launching intent's package extra was ALL_NOTIFICATION in any letter case;
     * database queries then drop the package WHERE clause.
     */
    boolean showAllPackages = false;
    /**
     * The package extra from the launching intent; it is bound as the query argument and used in
     * the uninstall URI.
     */
    String packageName = null;
    /**
     * Package of the row whose context menu was last used; it is set before any menu action runs.
     */
    String rowPackage = null;
    /**
     * Start row of the next page to load. resetList sets it to 0 and updateTotals sets it to the
     * number of loaded rows.
     */
    int offset = 0;
    InfiniteScrollListener scrollListener;
    /**
     * Upper bound for the database export loops, which page until their own offset reaches it;
     * with 0 no rows are read.
     */
    int totalCount = 0;
    /**
     * Label from the "app" extra; it is used as the window title, the first CSV column of database
     * exports and the "sent by" header.
     */
    private String appName = null;
    private ListView listView;
    /**
     * Registered in onCreate; option item 0 launches it with a create-document intent.
     */
    ActivityResultLauncher<Intent> exportLauncher;

    /**
     * Anchors a popup of the app_popup_menu entries to the given view; item clicks go to a
     * ListMenuListener built with code 1.
     */
    static void showClearMenu(AppActivity appActivity, View view) {
        PopupMenu popup = new PopupMenu(appActivity, view);
        popup.getMenuInflater().inflate(R.menu.app_popup_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new ListMenuListener(appActivity, 1));
        popup.show();
    }

    /**
     * Writes the text to notification-history-export.txt in the app's files directory and shares
     * that file only if the write succeeded. It returns whether the write succeeded.
     */
    private boolean exportTextFile(String str) {
        File file = new File(this.getFilesDir(), "notification-history-export.txt");
        String absolutePath = file.getAbsolutePath();
        // Any earlier export file is removed first, so each export replaces the last; FileWriter
        // would also truncate it.
        if (file.exists()) {
            file.delete();
        }

        boolean success;
        // try-with-resources closes the writer, which flushes the buffer, before the file is
        // shared below.
        try (BufferedWriter out = new BufferedWriter(new FileWriter(file))) {
            out.write(str);
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        }

        if (success) {
            this.shareFile(this, absolutePath);
        }
        return success;
    }

    /**
     * Sends the text inline as EXTRA_TEXT through a chooser titled with the export string. Any
     * exception while starting the chooser is reported as false rather than thrown.
     */
    private boolean shareText(String str) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, str);
            this.startActivity(Intent.createChooser(intent, this.getString(R.string.export)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns one CSV line in the column order appName, title, body, date, although date is the
     * second parameter. Only title and body are escaped: inner quotes are doubled, and the field
     * is wrapped in quotes when it holds a quote, comma or newline. For example, the title Say
     * "hi" becomes "Say ""hi""", and a, b becomes "a, b". appName and date are appended as given.
     */
    public static String buildCsvRow(String appName, String date, String title, String body) {
        StringBuilder sb = new StringBuilder();

        boolean quoteTitle = title.contains("\"");
        if (quoteTitle) {
            title = title.replaceAll("\"", "\"\"");
        }
        if (quoteTitle || title.contains(",") || title.contains("\n")) {
            title = "\"" + title + "\"";
        }

        boolean quoteBody = body.contains("\"");
        if (quoteBody) {
            body = body.replaceAll("\"", "\"\"");
        }
        if (quoteBody || body.contains(",") || body.contains("\n")) {
            body = "\"" + body + "\"";
        }

        // The separators are bare commas with no trailing newline; callers append "\n" themselves.
        sb.append(appName).append(",").append(title).append(",").append(body).append(",").append(date);
        return sb.toString();
    }

    /**
     * Shares an existing file as an EXTRA_STREAM content URI with read permission granted to the
     * receiver. getUriForFile uses the authority packageName + ".fileprovider", which must match a
     * declared FileProvider whose paths cover the files directory, or it throws
     * IllegalArgumentException.
     */
    private void shareFile(Context context, String absolutePath) {
        // Replaces the process-wide VM policy with one built with no options before the intent is
        // sent.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(
                Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(absolutePath))
        );
        this.startActivity(Intent.createChooser(intent, this.getString(R.string.export)));
    }

    /**
     * Mode 1 selects the CSV-to-URI paths of export().
     */
    public static void exportToUri(AppActivity appActivity, Uri mUri) {
        int i = 1;
        appActivity.export(mUri, i);
    }

    /**
     * Mode 0, like any mode other than 1, selects the share-text paths; no URI is needed for them.
     */
    static void exportShare(AppActivity appActivity) {
        appActivity.export(null, 0);
    }

    /**
     * A full reload starts again from the first page.
     */
    static void resetList(AppActivity appActivity) {
        appActivity.offset = 0;
    }

    /**
     * The next page starts after the rows now loaded.
     */
    static void updateTotals(AppActivity appActivity) {
        appActivity.offset = appActivity.notifications.size();
    }

    /**
     * Returns whether the export succeeded. mode 1 writes CSV to mUri; any other mode shares text.
     * Ticked rows take priority. With no ticked row, the database branches apply, split at a count
     * of 300 rows; the count is read here, but the page loops run up to totalCount.
     */
    final boolean export(Uri mUri, int mode) {
        // A ticked row counts only if it is in the filtered list, so rows hidden by the current
        // search are never exported.
        ArrayList filteredItems = adapter.getFilteredItems();
        Iterator it = filteredItems.iterator();
        boolean anySelected = false;
        while (it.hasNext()) {
            if (((NotificationEntry) it.next()).isChecked()) {
                anySelected = true;
                break;
            }
        }


        // Ticked rows exist: only those are exported, in filtered-list order, from the entries
        // already in memory.
        if (anySelected) {
            String resultMessage = "Export failed!";
            // Text path: date, title and text per entry, where the title and text are joined with
            // no separator, between a "sent by" header and a footer.
            if (mode != 1) {
                StringBuilder builder = new StringBuilder(this.getString(R.string.sentby));
                builder.append(" ");
                builder.append(this.appName);
                builder.append("\n\n");

                for (NotificationEntry entry : (ArrayList<NotificationEntry>) filteredItems) {
                    if (entry.isChecked()) {
                        builder.append(Utils.formatDate(entry.getDate(), this));
                        builder.append("\n");
                        builder.append(entry.getTitle());
                        builder.append(entry.getText());
                        builder.append("\n\n");
                    }
                }
                builder.append("\n");
                builder.append(this.getString(R.string.recordby));
                builder.append("\n");
                builder.append(this.getString(R.string.checkout));
                builder.append("https://play.google.com/store/apps/details?id=com.jalratec.nh");
                String text = builder.toString();
                // Text at or above this length is shared as a file instead of as an inline extra.
                // This path returns without posting any result message.
                if (text.length() >= 86389) {
                    return this.exportTextFile(text);
                } else {
                    return this.shareText(text);
                }
            }
            boolean finish = true;
            // CSV path: the output stream comes from the content resolver for the URI the user
            // picked.
            try (OutputStream outputStream = this.getContentResolver().openOutputStream(mUri);
                 BufferedWriter printStream = new BufferedWriter(new OutputStreamWriter(outputStream))) {
                Iterator selectedIterator = filteredItems.iterator();
                while (selectedIterator.hasNext()) {
                    NotificationEntry entry = (NotificationEntry) selectedIterator.next();
                    if (entry.isChecked()) {
                        StringBuilder line = new StringBuilder();
                        String rowAppName = appName;
                        String title = entry.getTitle();
                        String text = entry.getText();
                        String date = Utils.formatDate(entry.getDate(), this);

                        // With no app label from the intent, each row falls back to the entry's
                        // own name, so all-packages CSVs still say which app sent each
                        // notification.
                        if (rowAppName == null) {
                            rowAppName = entry.getName();
                        }
                        printStream.write(line.append(buildCsvRow(rowAppName, date, title, text)).append("\n").toString());
                    }
                }
                // An explicit close inside the try surfaces flush errors as IOException, so a
                // failed write is reported as a failure; the later automatic close of an already
                // closed writer has no effect.
                printStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                finish = false;
            }
            if (finish) {
                resultMessage = "Export finished!";
            }
            // The message is posted to the UI thread together with branch code 0; the database CSV
            // branches use 1 and 2.
            this.runOnUiThread(new ExportResultRunnable(this, resultMessage, 0));
            return finish;

        } else {

            DatabaseHelper countHelper = new DatabaseHelper(this);

            // The size of the whole package, or of the whole table when showing all packages,
            // picks between building the text in memory and streaming it to a file.
            long count = showAllPackages ? countHelper.countNotifications() : countHelper.countNotifications(packageName);

            if (count <= 300L) {

                // In mode 1 the rows are written as CSV to the chosen URI, and the export ends
                // there.
                if (mode == 1) {

                    // The fields are copied into locals once, so every page in this export uses
                    // the same package filter.
                    String pkg = packageName;
                    boolean all = showAllPackages;

                    DatabaseHelper dbHelper = new DatabaseHelper(this);
                    SQLiteDatabase db = dbHelper.readableDatabase();

                    // Stored dates in column 4 are parsed with this pattern and then reformatted
                    // for display by Utils.formatDate.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    boolean success = false;

                    try (OutputStream os = getContentResolver().openOutputStream(mUri);
                         BufferedWriter writer =
                                 new BufferedWriter(new OutputStreamWriter(os))) {

                        int offset = 0;
                        int batchSize = 1000;

                        // Paging: with totalCount 2500, the loop queries at offsets 0, 1000 and
                        // 2000, then stops when offset reaches 3000.
                        while (offset < totalCount) {

                            String sql;
                            String[] args;

                            // The package is bound through the ? placeholder rather than spliced
                            // into the SQL.
                            if (!all) {
                                sql = "SELECT * FROM notificationsTable WHERE c_notificationPackage = ?";
                                args = new String[]{String.valueOf(pkg)};
                            } else {
                                sql = "SELECT * FROM notificationsTable";
                                args = null;
                            }

                            // SQLite reads LIMIT a, b as skip a rows, return b rows, so offset
                            // 2000 yields the 2001st to 3000th rows. ORDER BY _id keeps the pages
                            // from overlapping.
                            sql += " ORDER BY _id LIMIT '" + offset + "', " + batchSize;

                            Cursor c = db.rawQuery(sql, args);

                            // A null cursor ends paging early; offset then stays below totalCount,
                            // so the check after the loop leaves success false.
                            if (c == null) {
                                db.close();
                                break;
                            }

                            if (c.moveToFirst()) {
                                do {
                                    StringBuilder sb = new StringBuilder();

                                    // This local shadows the field with the same value; database
                                    // rows never fall back to an entry name.
                                    String appName = this.appName;

                                    // An unparseable date throws ParseException, which aborts the
                                    // whole export and reports failure.
                                    String date = Utils.formatDate(
                                            sdf.parse(c.getString(4)),
                                            this
                                    );

                                    // Columns 2 and 3 of the row are taken as the title and the
                                    // text.
                                    String title = c.getString(2);
                                    String text = c.getString(3);

                                    writer.write(
                                            sb.append(buildCsvRow(appName, date, title, text))
                                                    .append("\n")
                                                    .toString()
                                    );
                                } while (c.moveToNext());
                            }

                            c.close();
                            // offset advances by a full batch even when fewer rows came back; this
                            // is what ends the loop on the last page.
                            offset += batchSize;
                        }

                        // 游标为空时循环提前结束，导出视为失败
                        if (offset >= totalCount) {
                            // Closing before setting success means a failed flush is caught below
                            // and counted as a failure.
                            writer.close();
                            success = true;
                        }

                    } catch (java.text.ParseException
                                     | java.io.IOException e) {

                        e.printStackTrace();
                    }

                    // Posted with branch code 1; success is false when the loop broke early, on an
                    // I/O error or on a bad date.
                    String message = success
                            ? "Export finished!"
                            : "Export failed!";
                    this.runOnUiThread(
                            new ExportResultRunnable(this, message, 1)
                    );
                    return success;
                }

                // Share path for counts of 300 or fewer: all pages are collected into one
                // StringBuilder with the same layout as the ticked-rows text.
                String packageName = this.packageName;
                boolean showAllPackages = this.showAllPackages;

                DatabaseHelper dbHelper = new DatabaseHelper(this);
                SQLiteDatabase db = dbHelper.readableDatabase();

                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                StringBuilder builder = new StringBuilder(this.getString(R.string.sentby));
                builder.append(" ");
                builder.append(this.appName);
                builder.append("\n\n");

                try {
                    int offset = 0;
                    int batchSize = 1000;

                    while (offset < totalCount) {

                        String sql;
                        String[] args;
                        if (showAllPackages) {
                            sql = "SELECT * FROM notificationsTable";
                            args = null;
                        } else {
                            sql = "SELECT * FROM notificationsTable WHERE c_notificationPackage = ?";
                            args = new String[]{String.valueOf(packageName)};
                        }

                        sql += " ORDER BY _id LIMIT '" + offset + "', " + batchSize;

                        Cursor c = db.rawQuery(sql, args);

                        // No result message is posted when the cursor is null; the caller only
                        // gets false.
                        if (c == null) {
                            db.close();
                            return false;
                        }

                        if (c.moveToFirst()) {
                            do {
                                Date date = sdf.parse(c.getString(4));

                                builder.append(Utils.formatDate(date, this));
                                builder.append("\n");
                                builder.append(c.getString(2));
                                builder.append(c.getString(3));
                                builder.append("\n\n");

                            } while (c.moveToNext());
                        }

                        c.close();
                        offset += batchSize;
                    }

                    builder.append("\n");
                    builder.append(this.getString(R.string.recordby));
                    builder.append("\n");
                    builder.append(this.getString(R.string.checkout));
                    builder.append("https://play.google.com/store/apps/details?id=com.jalratec.nh");
                } catch (ParseException e2) {
                    e2.printStackTrace();
                    return false;
                }
                String text = builder.toString();
                // The same length threshold as the ticked-rows path decides between a file and an
                // inline share.
                if (text.length() >= 86389) {
                    return this.exportTextFile(text);
                } else {
                    return this.shareText(text);
                }

            } else {

                // CSV to the URI for counts above 300; it matches the branch for 300 or fewer
                // except that it posts branch code 2.
                if (mode == 1) {

                    String packageName = this.packageName;
                    boolean showAllPackages = this.showAllPackages;

                    DatabaseHelper dbHelper = new DatabaseHelper(this);
                    SQLiteDatabase db = dbHelper.readableDatabase();

                    java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                    boolean success = false;

                    try (OutputStream os = this.getContentResolver().openOutputStream(mUri);
                         java.io.BufferedWriter bw = new java.io.BufferedWriter(new java.io.OutputStreamWriter(os))) {

                        int offset = 0;
                        int batchSize = 1000;

                        // The bound is the totalCount field, not the count read above, as in the
                        // other database loops.
                        while (offset < this.totalCount) {

                            String sql;
                            String[] args;
                            if (showAllPackages) {
                                sql = "SELECT * FROM notificationsTable";
                                args = null;
                            } else {
                                sql = "SELECT * FROM notificationsTable WHERE c_notificationPackage = ?";
                                args = new String[]{String.valueOf(packageName)};
                            }

                            sql += " ORDER BY _id LIMIT '" + offset + "', " + batchSize;

                            Cursor c = db.rawQuery(sql, args);

                            if (c == null) {
                                db.close();
                                break;
                            }

                            if (c.moveToFirst()) {
                                do {
                                    java.util.Date date = sdf.parse(c.getString(4));

                                    String formattedDate = Utils.formatDate(date, this);
                                    String title = c.getString(2);
                                    String text = c.getString(3);

                                    String csvLine = buildCsvRow(this.appName, formattedDate, title, text);

                                    bw.write(csvLine + "\n");

                                } while (c.moveToNext());
                            }

                            c.close();
                            offset += batchSize;
                        }

                        // 游标为空时循环提前结束，导出视为失败
                        if (offset >= this.totalCount) {
                            // As above, a close error becomes a reported failure, and an early
                            // break leaves success false.
                            bw.close();
                            success = true;
                        }

                    } catch (IOException | java.text.ParseException e) {
                        e.printStackTrace();
                        success = false;
                    }

                    String resultText = success ? "Export finished!" : "Export failed!";
                    this.runOnUiThread(
                            new ExportResultRunnable(this, resultText, 2)
                    );
                    return success;
                }

                // Share path for counts above 300: each row is written straight into the export
                // file, so the full text is never built in memory. The file is then shared
                // whatever its length.
                String packageName = this.packageName;
                boolean showAllPackages = this.showAllPackages;

                DatabaseHelper dbHelper = new DatabaseHelper(this);
                SQLiteDatabase db = dbHelper.readableDatabase();

                java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                // This is the same file name exportTextFile uses, so either path overwrites the
                // other's last output.
                java.io.File file = new java.io.File(this.getFilesDir(), "notification-history-export.txt");
                String path = file.getAbsolutePath();

                if (file.exists()) {
                    file.delete();
                }

                boolean success = false;

                try (java.io.BufferedWriter bw = new java.io.BufferedWriter(new java.io.FileWriter(file))) {

                    bw.write(this.getString(R.string.sentby));
                    bw.write(" ");
                    bw.write(this.appName);
                    bw.write("\n\n");

                    int offset = 0;
                    int batchSize = 1000;

                    while (offset < this.totalCount) {

                        String sql;
                        String[] args;
                        if (showAllPackages) {
                            sql = "SELECT * FROM notificationsTable";
                            args = null;
                        } else {
                            sql = "SELECT * FROM notificationsTable WHERE c_notificationPackage = ?";
                            args = new String[]{String.valueOf(packageName)};
                        }

                        sql += " ORDER BY _id LIMIT '" + offset + "', " + batchSize;

                        Cursor c = db.rawQuery(sql, args);

                        // Returning from inside the try still closes the writer, but the partial
                        // file is not shared.
                        if (c == null) {
                            db.close();
                            return false;
                        }

                        if (c.moveToFirst()) {
                            do {
                                java.util.Date date = sdf.parse(c.getString(4));

                                bw.write(Utils.formatDate(date, this));
                                bw.write("\n");
                                bw.write(c.getString(2));
                                bw.write(c.getString(3));
                                bw.write("\n\n");

                            } while (c.moveToNext());
                        }

                        c.close();
                        offset += batchSize;
                    }

                    bw.write("\n");
                    bw.write(this.getString(R.string.recordby));
                    bw.write("\n");
                    bw.write(this.getString(R.string.checkout));
                    bw.write("https://play.google.com/store/apps/details?id=com.jalratec.nh");

                    // Closing here flushes the footer; a flush failure lands in the catch and the
                    // file is not shared.
                    bw.close();
                    success = true;

                } catch (IOException | java.text.ParseException e) {
                    e.printStackTrace();
                    success = false;
                }

                if (success) {
                    this.shareFile(this, path);
                }

                return success;
            }
        }
    }

    /**
     * Maps option ids 4 to 7 onto categories 0 to 3, and any other id onto 4; for example, id 6
     * gives category 2. The reload starts at row 0 and runs only when a package was given.
     */
    public final void loadWithFilter(int mode) {
        int category;
        switch (mode) {
            case 4:
                category = 0;
                break;
            case 5:
                category = 1;
                break;
            case 6:
                category = 2;
                break;
            case 7:
                category = 3;
                break;
            default:
                category = 4;
                break;
        }
        if (this.packageName != null) {
            new NotificationLoadTask(this, this, true).execute(0, category);
        }
    }

    /**
     * Asks for confirmation before a clear. The chosen option id is passed to
     * ClearConfirmListener, and Cancel only dismisses the dialog.
     */
    public final void confirmDelete(int mode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete_title);
        builder.setMessage(R.string.delete_confirm);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(R.string.ok, new ClearConfirmListener(this, mode, 0));
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    /**
     * Shows one notification's title and message. The positive button goes to a
     * DialogActionListener with code 0 and the same title and message; the negative button gets
     * the row's package.
     */
    public final void showDetailDialog(String title, String message, String pkg) {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(R.string.copy, new DialogActionListener(this, title, message, 0));
        builder.setNegativeButton(R.string.launchapp, new ShareConfirmListener(this, pkg));
        builder.create().show();
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (adapter == null) {
            return;
        }
        // The position of the checkbox's row is used as an index into the adapter's filtered
        // items, so both must be in the same order.
        int position = listView.getPositionForView(button);
        ArrayList filteredItems = adapter.getFilteredItems();
        // -1 means the checkbox is not in a visible list row, for example while it is being
        // recycled; the change is then ignored.
        if (position != -1) {
            NotificationEntry entry = (NotificationEntry) filteredItems.get(position);
            entry.setChecked(isChecked);
            filteredItems.set(position, entry);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int itemId = item.getItemId();
        int position = info.position;
        NotificationEntry entry = (NotificationEntry) listView.getItemAtPosition(position);
        // The row's own app, which the exclude and new filter below act on.
        rowPackage = entry.getPackageName();

        switch (itemId) {
            case 0:
                // 查看详情
                showDetailDialog(
                        entry.getTitle(),
                        entry.getText() + "\n\n" + Utils.formatDate(entry.getDate(), this),
                        entry.getPackageName()
                );
                break;

            case 1:
                // 打开过滤列表
                Intent intent = new Intent(this, FilterMainActivity.class);
                intent.putExtra("pkg", entry.getPackageName());
                intent.putExtra("app", entry.getName());
                this.startActivity(intent);
                break;

            case 2:
                // 过滤并排除
                new NotificationLoadTask(this, this, true).execute(0, 4);
                break;

            case 3:
                // 添加通知过滤
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_dialog_info);

                View view = this.getLayoutInflater().inflate(R.layout.new_filter, null);
                builder.setView(view);

                EditText patternValue = (EditText) view.findViewById(R.id.patternValue);
                CheckBox globalCheckbox = (CheckBox) view.findViewById(R.id.global);

                // The pattern field starts with the notification's text. The listener with code 1
                // receives the global checkbox and the edit field, so it reads them when Add is
                // pressed.
                patternValue.setText(entry.getText());
                builder.setPositiveButton(
                        R.string.action_add,
                        new DialogActionListener(this, globalCheckbox, patternValue, 1)
                );
                builder.setNegativeButton(android.R.string.cancel, null);

                builder.create().show();
                break;
        }
        return true;
    }

    @Override
    public final void onCreate(Bundle bundle) {
        String title;
        super.onCreate(bundle);
        this.setContentView(R.layout.app);

        // 保存按钮
        ((ImageButton) this.findViewById(R.id.save))
                .setOnClickListener(new ActionClickListener(this, 0));

        // Together with the callback, the result launcher is registered before any menu can call
        // launch() on it.
        c.c_2 createDocument = new c.c_2();
        ExportResultCallback callback = new ExportResultCallback(this);

        this.exportLauncher = this.registerForActivityResult(createDocument, callback);

        // 卸载按钮
        ImageButton uninstallButton = (ImageButton) this.findViewById(R.id.uninstall);
        uninstallButton.setOnClickListener(new ActionClickListener(this, 1));

        // 清空按钮
        ((Button) this.findViewById(R.id.clear))
                .setOnClickListener(new ActionClickListener(this, 2));

        // 初始化列表
        listView = (ListView) this.findViewById(R.id.nolist);
        listView.setOnItemClickListener(this);

        // The empty view is shown whenever the adapter has no rows, including before the first
        // page arrives.
        View emptyView = this.findViewById(R.id.empty);
        listView.setEmptyView(emptyView);
        this.registerForContextMenu(listView);

        // 顶部栏显示返回按钮
        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

        Intent intent = this.getIntent();

        if (intent != null) {
            packageName = intent.getStringExtra("pkg");
            appName = intent.getStringExtra("app");

            // equalsIgnoreCase also handles a null extra, which leaves showAllPackages false.
            if ("ALL_NOTIFICATION".equalsIgnoreCase(packageName)) {
                this.showAllPackages = true;
            } else {
                this.showAllPackages = false;
            }

            title = this.appName;
        } else {
            packageName = "com.yottajoy.notify";
            appName = "Notify";
            showAllPackages = false;
            title = "DEBUG - " + this.appName;
        }

        this.setTitle(title);

        // 启动加载通知
        notifications = new ArrayList<>();

        // The adapter wraps the notifications list itself, so rows added to that list appear once
        // the adapter is notified.
        adapter = new AppListAdapter(this, R.layout.detail_item, notifications, 2);

        scrollListener = new InfiniteScrollListener(this);
        this.listView.setOnScrollListener(scrollListener);
        this.listView.setAdapter(adapter);

        // The first page starts at offset 0; the scroll listener asks for later pages.
        new NotificationLoadTask(this, this, true).execute(offset);
    }

    @Override
    public final void onCreateContextMenu(
            ContextMenu contextMenu,
            View view,
            ContextMenu.ContextMenuInfo contextMenuInfo
    ) {
        // The long-pressed row's entry supplies the menu header; its ids must match the cases in
        // onContextItemSelected.
        int position = ((AdapterView.AdapterContextMenuInfo) contextMenuInfo).position;
        NotificationEntry entry = (NotificationEntry) listView.getItemAtPosition(position);
        contextMenu.setHeaderTitle(entry.getName());

        // All items share order 0, so they appear in the order they are added.
        contextMenu.add(0, 0, 0, R.string.viewdetails);
        contextMenu.add(0, 3, 0, R.string.filter_add);
        contextMenu.add(0, 1, 0, R.string.notification_filter);
        contextMenu.add(0, 2, 0, R.string.exclude);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuItem searchItem = menu.add(0, 1, 0, R.string.search);
        searchItem.setIcon(R.drawable.search);
        searchItem.setActionView(R.layout.search)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // The SearchView is built with the action bar's themed context so it matches the bar's
        // styling; its query changes go to a ListMenuListener with code 2.
        SearchView searchView = new SearchView(this.getSupportActionBar().getThemedContext());

        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchItem.setActionView(searchView);

        searchView.setOnQueryTextListener(new ListMenuListener(this, 2));

        return true;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int i, long j) {
        NotificationEntry entry = (NotificationEntry) adapterView.getItemAtPosition(i);
        String title = entry.getTitle();
        String message = entry.getText() + "\n\n" + Utils.formatDate(entry.getDate(), this);
        String pkg = entry.getPackageName();
        this.showDetailDialog(title, message, pkg);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        Intent uninstallIntent;
        switch (item.getItemId()) {
            case 0:
                String fileName = "notification-history-export-";

                // The default file name ends with a local-time stamp in
                // year-month-day_hour-minute-second form; the chosen URI goes to the callback
                // registered in onCreate.
                fileName += new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("text/csv");
                intent.putExtra(Intent.EXTRA_TITLE, fileName);

                this.exportLauncher.launch(intent);
                return true;

            case 2:
                // The DELETE action with a package: URI asks the system to uninstall that package,
                // and the user still confirms.
                uninstallIntent = new Intent("android.intent.action.DELETE");
                uninstallIntent.setData(Uri.parse("package:" + packageName));
                this.startActivity(uninstallIntent);
                return true;

            case 4:
            case 5:
            case 6:
            case 7:
                // The id is passed through unchanged, so the clear listener gets the same 4 to 7
                // value.
                this.confirmDelete(item.getItemId());
                return true;

            case android.R.id.home:
                this.finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
