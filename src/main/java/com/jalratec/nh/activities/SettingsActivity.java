/*
 * Shows the app's preference screen and reacts to its changes and clicks: scheduling or cancelling
 * a daily purge alarm, updating the purge type summary, scheduling a show or hide job, and setting
 * CommonApp.enabled. Clicks open help text, a status dialog for the accessibility and notification
 * listener settings, feedback, the ignore list, a data import, or a local backup or restore. The
 * status dialog is built once in onCreate and reused on each check. Local backup and restore first
 * check the storage permission, and onRequestPermissionsResult resumes the same task once the user
 * grants it under request code 150 or 151.
 */
package com.jalratec.nh.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.jalratec.nh.CommonApp;
import com.jalratec.nh.NotificationJobService;
import com.jalratec.nh.NotificationListener;
import com.jalratec.nh.R;
import com.jalratec.nh.receivers.PurgeReceiver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
    public static final int NO_ACTION = 0;
    /**
     * Preference key read to set the status dialog's checkbox, defaulting to true when unset.
     */
    private static final String KEY_ENABLE_CHECK = "enable_check_config";
    /**
     * Kept so change handling can map a new value to its display label.
     */
    ListPreference purgeTypePreference;
    private AlertDialog checkDialog;
    private TextView accessibilityStatus;
    private TextView notificationStatus;
    private CheckBox enableConfigBox;

    /**
     * Explains why a permission is needed before asking again; OK hands the request code and
     * permission to PermissionClickListener, Cancel just closes.
     */
    public static void showPermissionDialog(final int i, final Activity activity, final String str) {
        new AlertDialog.Builder(activity)
                .setMessage(activity.getResources().getString(R.string.permhint))
                .setPositiveButton(android.R.string.ok,
                        new PermissionClickListener(i, activity, str))
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    @Override
    protected final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The preferences must be inflated first, since the findPreference lookups below read from
        // them.
        addPreferencesFromResource(R.xml.preferences);
        ((CheckBoxPreference) findPreference("show_recent")).setOnPreferenceChangeListener(this);
        ((CheckBoxPreference) findPreference("enable_auto_purge")).setOnPreferenceChangeListener(this);
        ((CheckBoxPreference) findPreference("show_source")).setOnPreferenceChangeListener(this);
        purgeTypePreference = (ListPreference) findPreference("purge_type");
        purgeTypePreference.setOnPreferenceChangeListener(this);
        // Shows the label of the stored purge type at start; later changes update it in
        // onPreferenceChange.
        purgeTypePreference.setSummary(purgeTypePreference.getEntry());
        // The status dialog's view is inflated once and its two status rows are kept so
        // onPreferenceTreeClick can rewrite them on each check.
        View inflate = View.inflate(this, R.layout.check_dialog, null);
        accessibilityStatus = inflate.findViewById(R.id.tv_accessibility);
        notificationStatus = inflate.findViewById(R.id.tv_notification);
        ((TextView) inflate.findViewById(R.id.check_hint)).setVisibility(View.GONE);
        ((LinearLayout) inflate.findViewById(R.id.accessibity_layout)).setOnClickListener(new SettingsClickListener(this, 0));
        ((LinearLayout) inflate.findViewById(R.id.notification_layout)).setOnClickListener(new SettingsClickListener(this, 1));
        enableConfigBox = inflate.findViewById(R.id.checkBox1);
        enableConfigBox.setOnCheckedChangeListener(new SwitchCheckListener(this, 1));
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.check_setting);
        builder.setView(inflate);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(R.string.ok, null);
        // The OK button has no listener, so it only closes the dialog.
        checkDialog = builder.create();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the action bar's home button is handled here, by closing the screen.
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object obj) {
        // Returning true in each handled branch lets the new value be saved; returning false
        // rejects it.
        if (preference.getKey().equalsIgnoreCase("enable_auto_purge")) {
            // First purge fires one day from now and then roughly daily; inexact
            // repeating lets the system batch it.
            if ((Boolean) obj) {
                ((AlarmManager) getSystemService(ALARM_SERVICE))
                        .setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY,
                                AlarmManager.INTERVAL_DAY, PendingIntent.getBroadcast(this, 0, new Intent(this, PurgeReceiver.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            } else {
                ((AlarmManager) getSystemService(ALARM_SERVICE))
                        .cancel(PendingIntent.getBroadcast(this, 0, new Intent(this, PurgeReceiver.class), PendingIntent.FLAG_IMMUTABLE));
            }
            return true;
        } else if (preference.getKey().equalsIgnoreCase("purge_type")) {
            // Finds the index of the new value among the entry values and shows the entry at that
            // index; if the new value equals entryValues[2], the summary becomes entries[2], and
            // with no match the summary stays as it was.
            CharSequence[] entryValues = purgeTypePreference.getEntryValues();
            for (int i = 0; i < entryValues.length; i++) {
                if (entryValues[i].equals(obj)) {
                    purgeTypePreference.setSummary(purgeTypePreference.getEntries()[i]);
                }
            }
            return true;
        } else if (preference.getKey().equalsIgnoreCase("show_recent")) {
            // The action string sent to the job depends on whether the box was just checked or
            // cleared.
            NotificationJobService.scheduleJob(this,
                    (Boolean) obj ? "com.jalratec.nhfree.action.show" : "com.jalratec.nhfree.action.hide",
                    null, null, null);
            return true;
        } else if (!preference.getKey().equalsIgnoreCase("show_source")) {
            return false;
        } else {
            // A change to show_source sets the shared CommonApp.enabled flag to true, whether the
            // box was checked or cleared.
            CommonApp.enabled = true;
            return true;
        }
    }

    @Override
    public final boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        boolean accessibilityEnabled;
        String key = preference.getKey();
        // The first three key checks are separate ifs and the last four form one else-if chain;
        // since the keys differ, each click matches at most one branch.
        if (key.equalsIgnoreCase("show_help")) {
            AssetManager assets = getAssets();
            StringBuilder sb = new StringBuilder();
            // Reads help.txt line by line, ending each with a newline; try-with-resources closes
            // the reader, and on IOException the dialog shows whatever was read, possibly nothing.
            try (BufferedReader bufferedReader =
                         new BufferedReader(new InputStreamReader(assets.open("help.txt")))) {
                for (String readLine = bufferedReader.readLine(); readLine != null;
                     readLine = bufferedReader.readLine()) {
                    sb.append(readLine).append("\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.help);
            builder.setMessage(sb.toString());
            builder.setIcon(R.drawable.help);
            builder.setPositiveButton(R.string.ok, null);
            builder.create().show();
        }
        if (key.equalsIgnoreCase("check_settings")) {
            try {
                // A missing accessibility_enabled setting counts as disabled.
                accessibilityEnabled = Settings.Secure.getInt(getContentResolver(), "accessibility_enabled") == 1;
            } catch (Settings.SettingNotFoundException e) {
                accessibilityEnabled = false;
            }
            // enabled_accessibility_services holds colon-separated component names; a match on the
            // app's service or on the literal accessibility, ignoring case, marks accessibility as
            // on.
            TextUtils.SimpleStringSplitter simpleStringSplitter = new TextUtils.SimpleStringSplitter(':');
            if (accessibilityEnabled) {
                String string = Settings.Secure.getString(getContentResolver(), "enabled_accessibility_services");
                accessibilityEnabled = false;
                if (string != null) {
                    simpleStringSplitter.setString(string);
                    while (simpleStringSplitter.hasNext()) {
                        String service = simpleStringSplitter.next();
                        if (service.equalsIgnoreCase("accessibility") || service.equalsIgnoreCase("com.jalratec.nh/com.jalratec.nh.ProJBService")) {
                            accessibilityEnabled = true;
                        }
                    }
                }
            } else {
                accessibilityEnabled = false;
            }
            ComponentName componentName = new ComponentName(this, NotificationListener.class);
            String listeners = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
            // The listener counts as enabled when its flattened component name appears anywhere in
            // the secure setting; a null setting means disabled.
            boolean listenerEnabled = listeners != null && listeners.contains(componentName.flattenToString());
            // When both are enabled and the dialog is open, it is closed; in every other case the
            // labels are refreshed and the dialog is shown if hidden, so both enabled with no
            // dialog open still shows it.
            if (accessibilityEnabled && listenerEnabled && checkDialog.isShowing()) {
                checkDialog.dismiss();
            } else {
                TextView textView = accessibilityStatus;
                StringBuilder append = new StringBuilder().append(getString(R.string.tv_accessibility)).append(" - ");
                textView.setText(accessibilityEnabled ? append.append(getString(R.string.checked)).toString() : append.append(getString(R.string.not_checked)).toString());
                notificationStatus.setText(listenerEnabled ? getString(R.string.tv_notification) + " - " + getString(R.string.checked) : getString(R.string.tv_notification) + " - " + getString(R.string.not_checked));
                enableConfigBox.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(KEY_ENABLE_CHECK, true));
                if (!checkDialog.isShowing()) {
                    checkDialog.show();
                }
            }
        }
        if (key.equalsIgnoreCase("send_feedback")) {
            CrashActivity.sendReport(this, "Notification History Feedback", "");
        }
        if (key.equalsIgnoreCase("ignore_apps")) {
            startActivity(new Intent(this, ExcludeActivity.class));
        } else if (key.equalsIgnoreCase("import_data")) {
            new ImportDataTask(this, this).execute(new Void[0]);
        } else if (key.equalsIgnoreCase("export_data_local")) {
            // Request code 150 marks a write request for export, resumed in
            // onRequestPermissionsResult.
            String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
            String permission = permissions[0];
            boolean writeGranted = false;
            try {
                // Any exception is treated as not granted.
                if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
                    writeGranted = true;
                }
            } catch (Exception e) {
            }
            if (writeGranted) {
                // BackupRestoreTask mode 0 is the export path and mode 1 the import path, as the
                // click keys choose them.
                new BackupRestoreTask(this, 0, 0).execute(new Context[0]);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(150, this, "android.permission.WRITE_EXTERNAL_STORAGE");
            } else {
                ActivityCompat.requestPermissions(this, permissions, 150);
            }
        } else if (key.equalsIgnoreCase("import_data_local")) {
            // Same flow as export, with the read permission and request code 151.
            String[] readPermissions = {"android.permission.READ_EXTERNAL_STORAGE"};
            String readPermission = readPermissions[0];
            boolean readGranted = false;
            try {
                if (ContextCompat.checkSelfPermission(this, readPermission) == PackageManager.PERMISSION_GRANTED) {
                    readGranted = true;
                }
            } catch (Exception e) {
            }
            if (readGranted) {
                new BackupRestoreTask(this, 1, 0).execute(new Context[0]);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_EXTERNAL_STORAGE")) {
                showPermissionDialog(151, this, "android.permission.READ_EXTERNAL_STORAGE");
            } else {
                ActivityCompat.requestPermissions(this, readPermissions, 151);
            }
        }
        // Super is called for every click, including handled ones.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes other than 150 and 151 are ignored; a grant, result 0 which is PERMISSION_GRANTED,
        // runs the matching task, and a denial or empty result for either code shows the same
        // toast.
        if (requestCode != 150) {
            if (requestCode != 151) return;
            if (grantResults.length > 0 && grantResults[0] == 0) {
                new BackupRestoreTask(this, 1, 0).execute(new Context[0]);
                return;
            }
        } else if (grantResults.length > 0 && grantResults[0] == 0) {
            new BackupRestoreTask(this, 0, 0).execute(new Context[0]);
            return;
        }
        Toast.makeText(this, "The app was not allowed to write in your storage", Toast.LENGTH_LONG).show();
    }
}
