/*
 * Robolectric tests for SettingsActivity's preferences and for PurgeReceiver and BootReceiver.
 * setUp builds a fresh store, the settings screen and a NotificationListener service. click() runs
 * a preference's tree click and idles; change() calls a preference's change listener directly.
 * Results are checked through pending JobScheduler jobs, ShadowAlarmManager, toasts, dialogs,
 * started intents and raw table rows. FreeEdition serves fixed cursors for the import test, and
 * rows() snapshots tables so that backup and restore can be compared row for row.
 */
package com.jalratec.nh.activities;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.jalratec.nh.CommonApp;
import com.jalratec.nh.DatabaseHelper;
import com.jalratec.nh.Host;
import com.jalratec.nh.NotificationListener;
import com.jalratec.nh.R;
import com.jalratec.nh.receivers.BootReceiver;
import com.jalratec.nh.receivers.PurgeReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import model.FilterEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private DatabaseHelper store;
    private SettingsActivity activity;
    private NotificationListener listener;

    @Before
    public void setUp() {
        Host.start();
        store = new DatabaseHelper(Host.app());
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The listener lets tests post notifications as if another app had sent them.
        listener = Robolectric.setupService(NotificationListener.class);
    }

    private void click(String key) {
        // Passes the screen and the found preference, then idles so any work the click queued
        // finishes.
        activity.onPreferenceTreeClick(activity.getPreferenceScreen(), activity.findPreference(key));
        Host.idle();
    }

    private void change(String key, Object value) {
        Preference preference = activity.findPreference(key);
        // Only the listener's own effects take place; the preference's stored value is not set by
        // this call.
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf(Host.app().getSystemService(AlarmManager.class));
    }

    private static String pendingAction() {
        // Reads the "action" extra of the last pending job, so at least one job must be pending.
        List<android.app.job.JobInfo> jobs = Host.app().getSystemService(android.app.job.JobScheduler.class).getAllPendingJobs();
        return jobs.get(jobs.size() - 1).getExtras().getString("action");
    }

    /** Posts a notification from the given app through the listener and runs its job. */
    private void post(int id, String packageName) {
        Host.post(listener, Host.notification(packageName, id, "Ad", "Buy now"));
    }

    private static void autoPurge(boolean on, String type) {
        // commit rather than apply, so the receivers that run next see the values at once.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("enable_auto_purge", on)
                .putString("purge_type", type).commit();
    }

    @Test
    public void preferenceChangesScheduleJobsAndAlarmsAndFollowTheChoice() {
        // Turning show_recent on and off each schedules a job, with a show or hide action.
        change("show_recent", true);
        assertEquals("com.jalratec.nhfree.action.show", pendingAction());
        change("show_recent", false);
        assertEquals("com.jalratec.nhfree.action.hide", pendingAction());

        // Enabling auto purge sets a daily repeating alarm aimed at PurgeReceiver; disabling it
        // cancels that alarm.
        change("enable_auto_purge", true);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertEquals(PurgeReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        change("enable_auto_purge", false);
        assertNull(alarms().peekNextScheduledAlarm());

        ListPreference purgeType = (ListPreference) activity.findPreference("purge_type");
        // Choosing "1" sets the summary to the text of that choice.
        change("purge_type", "1");
        assertEquals("Keep only the newest 100 of each app", purgeType.getSummary().toString());

        // Turning show_source on sets CommonApp.enabled.
        CommonApp.enabled = false;
        change("show_source", true);
        assertTrue(CommonApp.enabled);
    }

    @Test
    public void helpCheckFeedbackAndIgnoreAppsOpenWhatTheySay() {
        // Each preference opens what it names: the help dialog, a settings check that reports the
        // accessibility service as off, a feedback mail through ACTION_SENDTO, and the exclude
        // list.
        click("show_help");
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString()
                .startsWith("Notification History keeps every notification"));
        click("check_settings");
        Dialog check = ShadowDialog.getLatestDialog();
        assertTrue(check.isShowing());
        assertEquals("Accessibility service - off", ((android.widget.TextView) check.findViewById(R.id.tv_accessibility)).getText().toString());
        click("send_feedback");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@mail.example", mail.getDataString());
        click("ignore_apps");
        assertEquals(ExcludeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The free edition's provider, as that app would serve its tables. */
    public static class FreeEdition extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Dispatches on the last path segment: the filter and exclude tables return one row
            // each, and any other table returns two notification rows.
            switch (uri.getLastPathSegment()) {
                case "filterTable": {
                    MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "package", "pattern", "matched"});
                    cursor.addRow(new Object[]{1, "all", "lottery", 4});
                    return cursor;
                }
                case "excludeTable": {
                    MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "package", "exclude", "reserve"});
                    cursor.addRow(new Object[]{1, "com.example.ads", "1", ""});
                    return cursor;
                }
                default: {
                    MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "package", "title", "text", "date"});
                    cursor.addRow(new Object[]{1, "com.example.mail", "Ann", "Dinner?", "2026-01-02 10:00:00"});
                    cursor.addRow(new Object[]{2, "com.example.chat", "Bob", "Hi", "2026-01-02 11:00:00"});
                    return cursor;
                }
            }
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void importCopiesTheFreeEditionOnceOrSaysItWasSkipped() {
        // With no provider registered under the free edition's authority, import only toasts that
        // it was skipped.
        click("import_data");
        assertEquals("No free edition found: import skipped", ShadowToast.getTextOfLatestToast());

        ProviderInfo info = new ProviderInfo();
        info.authority = "com.jalratec.nhfree.notificationprovider";
        // Registers FreeEdition under that authority, so the import now reads its cursors.
        Robolectric.buildContentProvider(FreeEdition.class).create(info);
        // Ads notifications are posted before and after the imports; the import brings in the ads
        // exclusion.
        post(1, "com.example.ads");
        click("import_data");
        click("import_data");
        post(2, "com.example.ads");
        // The toast reports the two notification rows the provider served.
        assertEquals("2 notifications imported", ShadowToast.getTextOfLatestToast());
        assertEquals(5, store.countNotifications());
        assertEquals(List.of("com.example.ads"), store.getExcludes());
        // Although import ran twice, the global filter appears once, keeping the provider's match
        // count of 4.
        List<FilterEntry> rules = store.getFilters("com.example.mail");
        assertEquals(1, rules.size());
        assertEquals(4, rules.get(0).getMatchCount());
    }

    private static List<String> rows(String table) {
        List<String> rows = new ArrayList<>();
        // Rows are read in _id order; column 0 (_id) is skipped, nulls become "<null>" and values
        // are bracketed, so null and empty strings compare as different.
        try (Cursor cursor = DatabaseHelper.readableDatabase().rawQuery("SELECT * FROM " + table + " ORDER BY _id", null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i < cursor.getColumnCount(); i++) {
                    row.append(cursor.isNull(i) ? "<null>" : "[" + cursor.getString(i) + "]");
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    public void backupThenRestoreGivesBackTheSameRows() {
        store.addNotification("com.example.mail", "Ann", "Dinner?", "2026-01-02 10:00:00");
        store.addNotification("com.example.chat", "Bob", "Hi", "2026-01-02 11:00:00");
        store.addExclude("com.example.ads");
        List<String> notifications = rows("notificationsTable");
        List<String> excludes = rows("excludeTable");
        // Grants storage permissions so backup and restore run without asking.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

        click("export_data_local");
        assertEquals("Backup complete", ShadowToast.getTextOfLatestToast());
        // Between backup and restore, the store is emptied, the exclusion removed, a new row added
        // and an ads notification recorded; restore must undo all of these.
        store.clearAll();
        store.removeExclude("com.example.ads");
        store.addNotification("com.example.new", "t", "x", "2026-01-03 10:00:00");
        post(1, "com.example.ads");
        click("import_data_local");
        assertEquals("Restore complete", ShadowToast.getTextOfLatestToast());
        // Posted after restore brings back the ads exclusion, so it must not add a row.
        post(2, "com.example.ads");

        // Both tables match the snapshots exactly, including row order.
        assertEquals(notifications, rows("notificationsTable"));
        assertEquals(excludes, rows("excludeTable"));
    }

    @Test
    public void aBackupOrRestoreThatFailsSaysSoAndKeepsTheRows() throws Exception {
        store.addNotification("com.example.mail", "Ann", "Dinner?", "2026-01-02 10:00:00");
        List<String> notifications = rows("notificationsTable");
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // A directory at the backup file's path makes both writing and reading the backup fail.
        File backup = new File(Environment.getExternalStorageDirectory(), "nhbackup.xml");
        backup.mkdirs();
        click("export_data_local");
        assertEquals("Backup failed", ShadowToast.getTextOfLatestToast());
        click("import_data_local");
        assertEquals("Restore failed", ShadowToast.getTextOfLatestToast());

        backup.delete();
        // A backup file that the restore rejects; the failed restore must leave the existing rows
        // untouched.
        Files.writeString(backup.toPath(), "<database><table name=\"notificationsTable\"><row><col>=1</col><col>=x</col></row></table></database>");
        click("import_data_local");
        assertEquals("Restore failed", ShadowToast.getTextOfLatestToast());
        assertEquals(notifications, rows("notificationsTable"));
    }

    @Test
    public void withoutPermissionBackupAsksFirstAndGoesOnOnlyWhenGranted() {
        // With a rationale required, backup first shows an explaining dialog; its positive button
        // requests permission with code 150.
        shadowOf(Host.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        click("export_data_local");
        Host.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(150, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Restore requests with code 151 directly; a denial toasts the storage message.
        click("import_data_local");
        assertEquals(151, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(151, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("The app was not allowed to write in your storage", ShadowToast.getTextOfLatestToast());
        // Granting code 150 goes on to run the backup.
        activity.onRequestPermissionsResult(150, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.idle();
        assertEquals("Backup complete", ShadowToast.getTextOfLatestToast());
    }


    @Test
    public void purgeAndBootRearmTheDailyPurgeOnlyWhenItIsOn() {
        // One old mail row and 101 chat rows dated in the future, so only the mail row counts as
        // outdated.
        store.addNotification("com.example.mail", "old", "x", "2020-01-01 10:00:00");
        for (int i = 0; i < 101; i++) {
            store.addNotification("com.example.chat", "n" + i, "x", "2099-01-01 10:00:00");
        }
        // With auto purge off, neither receiver arms an alarm and the jobs delete nothing, leaving
        // 102 rows.
        new PurgeReceiver().onReceive(Host.app(), new Intent());
        new BootReceiver().onReceive(Host.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        Host.runJobs();
        assertEquals(102, store.countNotifications());

        autoPurge(true, "0");
        // With auto purge on and type "0", boot arms an allow-while-idle alarm aimed at
        // PurgeReceiver.
        new BootReceiver().onReceive(Host.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm boot = alarms().getNextScheduledAlarm();
        assertTrue(boot.allowWhileIdle);
        assertEquals(PurgeReceiver.class.getName(), shadowOf(boot.operation).getSavedIntent().getComponent().getClassName());

        // The purge receiver sets the daily repeating alarm, and its job drops the outdated mail
        // row, leaving 101.
        new PurgeReceiver().onReceive(Host.app(), new Intent());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms().getNextScheduledAlarm().interval);
        Host.runJobs();
        assertEquals(101, store.countNotifications());

        // Type "1" keeps the newest 100 rows of each app, trimming chat from 101 to 100.
        autoPurge(true, "1");
        new PurgeReceiver().onReceive(Host.app(), new Intent());
        Host.runJobs();
        assertEquals(100, store.countNotifications());
    }
}
