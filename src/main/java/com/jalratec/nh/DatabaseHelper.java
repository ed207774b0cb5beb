package com.jalratec.nh;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import model.FilterEntry;
import model.NotificationEntry;

/**
 * The app's SQLite store: notifications, the exclude list and the filter rules. Every instance
 * works through one shared helper, whose databases readableDatabase() and writableDatabase()
 * return. Dates are stored as yyyy-MM-dd HH:mm:ss. Outdated means older than 7 days; outnumbered
 * means past the newest 100 of an app.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final int PAGE_SIZE = 300;
    private static final int KEEP_DAYS = 7;
    private static final int KEEP_COUNT = 100;
    private static DatabaseHelper store;
    private final Context context;

    public DatabaseHelper(Context context) {
        super(context.getApplicationContext(), "notifications.db", null, 1);
        this.context = context.getApplicationContext();
        synchronized (DatabaseHelper.class) {
            if (store == null || store.context != this.context) {
                store = this;
            }
        }
    }

    public static SQLiteDatabase readableDatabase() {
        return store.getReadableDatabase();
    }

    public static SQLiteDatabase writableDatabase() {
        return store.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE notificationsTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, c_notificationPackage TEXT,"
                + " c_notificationTitle TEXT, c_notificationText TEXT, c_noficationDTM TEXT)");
        db.execSQL("CREATE TABLE excludeTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, c_notificationPackage TEXT,"
                + " c_notificationExclude TEXT, c_notificationReserve TEXT)");
        db.execSQL("CREATE TABLE filterTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, c_filterPackage TEXT,"
                + " c_filterPattern TEXT, c_filterMatch INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static SimpleDateFormat dateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    private static String[] args(String... values) {
        return values;
    }

    // Notifications

    public void addNotification(NotificationEntry entry) {
        addNotification(entry.getPackageName(), entry.getTitle(), entry.getText(), dateFormat().format(entry.getDate()));
    }

    public void addNotification(String packageName, String title, String text, String date) {
        ContentValues values = new ContentValues();
        values.put("c_notificationPackage", packageName);
        values.put("c_notificationTitle", title);
        values.put("c_notificationText", text);
        values.put("c_noficationDTM", date);
        writableDatabase().insert("notificationsTable", null, values);
    }

    public void deleteNotification(long id) {
        writableDatabase().delete("notificationsTable", "_id = ?", args(String.valueOf(id)));
    }

    public int countNotifications() {
        return (int) DatabaseUtils.queryNumEntries(readableDatabase(), "notificationsTable");
    }

    public int countNotifications(String packageName) {
        return (int) DatabaseUtils.queryNumEntries(readableDatabase(), "notificationsTable", "c_notificationPackage = ?", args(packageName));
    }

    /** One page of every app's notifications, newest first. */
    public ArrayList<NotificationEntry> getNotifications(int offset) {
        return notifications(null, PAGE_SIZE, offset);
    }

    /** One page of one app's notifications, newest first. */
    public ArrayList<NotificationEntry> getNotifications(String packageName, int offset) {
        return notifications(packageName, PAGE_SIZE, offset);
    }

    /** The newest notifications of every app. */
    public ArrayList<NotificationEntry> getRecentNotifications(int count) {
        return notifications(null, count, 0);
    }

    private ArrayList<NotificationEntry> notifications(String packageName, int count, int offset) {
        String where = packageName == null ? "" : " WHERE c_notificationPackage = ?";
        String[] values = packageName == null ? args(String.valueOf(count), String.valueOf(offset))
                : args(packageName, String.valueOf(count), String.valueOf(offset));
        ArrayList<NotificationEntry> list = new ArrayList<>();
        SimpleDateFormat format = dateFormat();
        try (Cursor cursor = readableDatabase().rawQuery("SELECT * FROM notificationsTable" + where
                + " ORDER BY c_noficationDTM DESC, _id DESC LIMIT ? OFFSET ?", values)) {
            while (cursor.moveToNext()) {
                NotificationEntry entry = new NotificationEntry();
                entry.setId(cursor.getLong(0));
                entry.setPackageName(cursor.getString(1));
                entry.setTitle(cursor.getString(2));
                entry.setText(cursor.getString(3));
                entry.setDate(format.parse(cursor.getString(4), new ParsePosition(0)));
                entry.setName(CommonApp.getAppInfo(context, entry.getPackageName()).getName());
                list.add(entry);
            }
        }
        return list;
    }

    /** One entry per app: its count as text, its last time as date, whether it is excluded, its label. */
    public ArrayList<NotificationEntry> getAppSummaries() {
        ArrayList<String> excluded = getExcludes();
        ArrayList<NotificationEntry> list = new ArrayList<>();
        SimpleDateFormat format = dateFormat();
        try (Cursor cursor = readableDatabase().rawQuery("SELECT c_notificationPackage, COUNT(*), MAX(c_noficationDTM) FROM notificationsTable"
                + " GROUP BY c_notificationPackage ORDER BY MAX(c_noficationDTM) DESC", null)) {
            while (cursor.moveToNext()) {
                NotificationEntry entry = new NotificationEntry();
                entry.setPackageName(cursor.getString(0));
                entry.setText(String.valueOf(cursor.getInt(1)));
                entry.setDate(format.parse(cursor.getString(2), new ParsePosition(0)));
                entry.setExcluded(excluded.contains(entry.getPackageName()));
                entry.setName(CommonApp.getAppInfo(context, entry.getPackageName()).getName());
                list.add(entry);
            }
        }
        return list;
    }

    private static String cutoff() {
        return dateFormat().format(new Date(System.currentTimeMillis() - KEEP_DAYS * 24L * 60 * 60 * 1000));
    }

    /** Clears the outdated notifications of every app. */
    public void clearOutdated() {
        writableDatabase().delete("notificationsTable", "c_noficationDTM < ?", args(cutoff()));
    }

    /** Clears the outdated notifications of one app. */
    public void clearOutdated(String packageName) {
        writableDatabase().delete("notificationsTable", "c_notificationPackage = ? AND c_noficationDTM < ?", args(packageName, cutoff()));
    }

    /** Clears the outnumbered notifications of every app. */
    public void clearOutnumbered() {
        ArrayList<String> packages = new ArrayList<>();
        try (Cursor cursor = readableDatabase().rawQuery("SELECT DISTINCT c_notificationPackage FROM notificationsTable", null)) {
            while (cursor.moveToNext()) {
                packages.add(cursor.getString(0));
            }
        }
        for (String packageName : packages) {
            clearOutnumbered(packageName);
        }
    }

    /** Clears the outnumbered notifications of one app. */
    public void clearOutnumbered(String packageName) {
        writableDatabase().execSQL("DELETE FROM notificationsTable WHERE c_notificationPackage = ? AND _id NOT IN (SELECT _id FROM"
                + " notificationsTable WHERE c_notificationPackage = ? ORDER BY c_noficationDTM DESC, _id DESC LIMIT ?)",
                args(packageName, packageName, String.valueOf(KEEP_COUNT)));
    }

    /** Clears every notification of one app. */
    public void clearAll(String packageName) {
        writableDatabase().delete("notificationsTable", "c_notificationPackage = ?", args(packageName));
    }

    /** Clears every notification. */
    public void clearAll() {
        writableDatabase().delete("notificationsTable", null, null);
    }

    /** Empties the notifications and the exclude list before a restore. */
    public void clearNotificationsAndExcludes() {
        writableDatabase().delete("notificationsTable", null, null);
        writableDatabase().delete("excludeTable", null, null);
    }

    // Exclude list

    public void addExclude(String packageName) {
        ContentValues values = new ContentValues();
        values.put("c_notificationPackage", packageName);
        values.put("c_notificationExclude", "1");
        values.put("c_notificationReserve", "");
        writableDatabase().insert("excludeTable", null, values);
    }

    public boolean isExcluded(String packageName) {
        return DatabaseUtils.queryNumEntries(readableDatabase(), "excludeTable", "c_notificationPackage = ?", args(packageName)) > 0;
    }

    public void removeExclude(String packageName) {
        writableDatabase().delete("excludeTable", "c_notificationPackage = ?", args(packageName));
    }

    /** The excluded packages. */
    public ArrayList<String> getExcludes() {
        ArrayList<String> list = new ArrayList<>();
        try (Cursor cursor = readableDatabase().rawQuery("SELECT c_notificationPackage FROM excludeTable ORDER BY _id", null)) {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        }
        return list;
    }

    // Filter rules; package "all" marks a global rule

    public void addFilter(String packageName, int matchCount, String pattern) {
        ContentValues values = new ContentValues();
        values.put("c_filterPackage", packageName);
        values.put("c_filterPattern", pattern);
        values.put("c_filterMatch", matchCount);
        writableDatabase().insert("filterTable", null, values);
    }

    public boolean hasFilter(String packageName, String pattern) {
        return DatabaseUtils.queryNumEntries(readableDatabase(), "filterTable", "c_filterPackage = ? AND c_filterPattern = ?",
                args(packageName, pattern)) > 0;
    }

    public void deleteFilter(String packageName, String pattern) {
        writableDatabase().delete("filterTable", "c_filterPackage = ? AND c_filterPattern = ?", args(packageName, pattern));
    }

    /** The rules of one package, then the global ones. */
    public ArrayList<FilterEntry> getFilters(String packageName) {
        ArrayList<FilterEntry> list = new ArrayList<>();
        try (Cursor cursor = readableDatabase().rawQuery("SELECT c_filterPackage, c_filterPattern, c_filterMatch FROM filterTable"
                + " WHERE c_filterPackage IN (?, 'all') ORDER BY c_filterPackage = 'all', _id", args(packageName))) {
            while (cursor.moveToNext()) {
                list.add(new FilterEntry(cursor.getString(0), cursor.getString(1), cursor.getInt(2)));
            }
        }
        return list;
    }

    /** Counts a match for the rule with this pattern: the package's own rule, else the global one. */
    public void countFilterMatch(String packageName, String pattern) {
        writableDatabase().execSQL("UPDATE filterTable SET c_filterMatch = c_filterMatch + 1 WHERE _id = (SELECT _id FROM filterTable"
                + " WHERE c_filterPattern = ? AND c_filterPackage IN (?, 'all') ORDER BY c_filterPackage = 'all' LIMIT 1)",
                args(pattern, packageName));
    }
}
