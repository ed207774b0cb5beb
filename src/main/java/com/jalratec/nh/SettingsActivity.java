/*
 * Runs the app's settings screen, reacting to preference changes and clicks on preference rows.
 * Changes to the auto-purge switch schedule or cancel the purge alarm, and changes to the
 * recent-notification switch queue show or hide work for the notification job service. A check
 * dialog is built once in onCreate, and its view fields are refreshed on each "check_settings"
 * click to report whether the accessibility service and notification listener are enabled. Local
 * export and import first ask for storage permission on API 23 and up. Request codes 150 and 151
 * link those requests to onRequestPermissionsResult, which then starts the matching task.
 */
package com.jalratec.nh;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	/**
	 * Kept so onPreferenceChange can look up the label for a newly picked value and show it as the
	 * summary.
	 */
	ListPreference purgeTypePreference;
	/**
	 * These views belong to the check dialog built in onCreate, so onPreferenceTreeClick can
	 * update them in place before showing it again.
	 */
	private TextView accessibilityStatus;
	private TextView notificationStatus;
	private TextView checkHint;
	private AlertDialog checkDialog;
	private CheckBox configCheckBox;

	/**
	 * The OK button's listener gets the permission name and request code so it can make the real
	 * request; Cancel only closes the dialog.
	 */
	private static void showPermissionHint(Activity activity, final int permCode, final String perm) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(activity.getResources().getString(R.string.permhint));
		builder.setPositiveButton(android.R.string.ok, new PermissionHintClickListener(activity, perm, permCode));
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.create().show();
	}

	/**
	 * Reads the global accessibility flag first; if it is not 1, or the setting is missing, the
	 * enabled-services list is never read. The list is colon separated, so
	 * "a/b:com.jalratec.nh/com.jalratec.nh.ProJBService" matches on its second item. Either of the
	 * two service names counts as enabled.
	 */
	private boolean isAccessibilityServiceEnabled() {
		int accessibilityEnabled = 0;
		final String service = "com.jalratec.nh/com.jalratec.nh.PreJBService";
		final String service2 = "com.jalratec.nh/com.jalratec.nh.ProJBService";
		boolean accessibilityFound = false;
		try {
			accessibilityEnabled = Settings.Secure.getInt(this.getContentResolver(),
					android.provider.Settings.Secure.ACCESSIBILITY_ENABLED);
		} catch (Settings.SettingNotFoundException e) {
		}

		TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');

		if (accessibilityEnabled == 1) {
			String settingValue = Settings.Secure.getString(this.getContentResolver(),
					Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
			if (settingValue != null) {
				mStringColonSplitter.setString(settingValue);
				while (mStringColonSplitter.hasNext()) {
					final String accessibilityService = mStringColonSplitter.next();
					if (accessibilityService.equalsIgnoreCase(service)) {
						return true;
					}
					if (accessibilityService.equalsIgnoreCase(service2)) {
						return true;
					}
				}
			}
		}
		return accessibilityFound;
	}

	/**
	 * Below API 23, or with a null context, this returns true. An empty list also returns true.
	 * Any exception from the permission check counts as denied.
	 */
	private static boolean hasPermissions(Context ctx, String... perms) {
		if (android.os.Build.VERSION.SDK_INT >= 23 && ctx != null) {
			final int N = perms.length;
			for (int i = 0; i < N; i++) {
				String perm = perms[i];
				int granted;
				try {
					granted = ActivityCompat.checkSelfPermission(ctx, perm);
				} catch (Exception e) {
					return false;
				}
				if (granted != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		// Each cast assumes the key exists in R.xml.preferences with that preference type. A
		// missing key or a different type fails here at startup.
		Preference preference = (CheckBoxPreference) this.findPreference("show_recent");
		preference.setOnPreferenceChangeListener(this);

		preference = (CheckBoxPreference) this.findPreference("enable_auto_purge");
		preference.setOnPreferenceChangeListener(this);

		preference = (CheckBoxPreference) this.findPreference("show_source");
		preference.setOnPreferenceChangeListener(this);

		purgeTypePreference = (ListPreference) this.findPreference("purge_type");
		purgeTypePreference.setOnPreferenceChangeListener(this);

		// Shows the stored choice's label as the summary on entry, so it is correct before any
		// change is made.
		purgeTypePreference.setSummary(purgeTypePreference.getEntry());

		// build check config dialog first
		View checkView = View.inflate(this, R.layout.check_dialog, null);
		accessibilityStatus = (TextView) checkView.findViewById(R.id.tv_accessibility);
		notificationStatus = (TextView) checkView.findViewById(R.id.tv_notification);
		checkHint = (TextView) checkView.findViewById(R.id.check_hint);
		checkHint.setVisibility(View.GONE);
		LinearLayout accessibity_layout = (LinearLayout) checkView.findViewById(R.id.accessibity_layout);
		accessibity_layout.setOnClickListener(new AccessibilityClickListener2(this));
		LinearLayout notification_layout = (LinearLayout) checkView.findViewById(R.id.notification_layout);
		notification_layout.setOnClickListener(new NotificationClickListener2(this));
		configCheckBox = (CheckBox) checkView.findViewById(R.id.checkBox1);
		configCheckBox.setOnCheckedChangeListener(new ConfigCheckedChangeListener(this));
		AlertDialog.Builder builders = new AlertDialog.Builder(this);
		builders.setTitle(R.string.check_setting);
		builders.setView(checkView);
		builders.setIcon(android.R.drawable.ic_dialog_info);
		builders.setPositiveButton(R.string.ok, null);
		this.checkDialog = builders.create();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning true accepts the new value and lets it be stored. Returning false at the end
		// rejects changes for any key not handled here.
		if (preference.getKey().equalsIgnoreCase("enable_auto_purge")) {
			AlarmManager am = (AlarmManager) this.getSystemService(Activity.ALARM_SERVICE);
			if ((Boolean) newValue == true) {
				// The cancel branch builds an equal PendingIntent (same receiver, request code 0),
				// so AlarmManager matches and removes the alarm set here.
				PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(this, PurgeReceiver.class), 0);
				// schedule the purge alarm
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// On API 23 and up, and on 19 to 22, this is a one-shot alarm that fires right
					// away. Only below API 19 does it repeat, every 24 * 3600 * 1000 = 86,400,000
					// ms, which is one day.
					am.setExactAndAllowWhileIdle(AlarmManager.RTC, System.currentTimeMillis(), pi);
				} else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					am.setExact(AlarmManager.RTC, System.currentTimeMillis(), pi);
				} else {
					am.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 24 * 3600 * 1000, pi);
				}
			} else {
				PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(this, PurgeReceiver.class), 0);
				am.cancel(pi);
			}
			return true;
		}
		if (preference.getKey().equalsIgnoreCase("purge_type")) {
			// Finds the index of the new value and shows the label at that same index. For
			// example, if newValue equals entryValues[1], the summary becomes entries[1]. If
			// nothing matches, the summary is left as it was.
			CharSequence[] values = purgeTypePreference.getEntryValues();
			for (int i = 0; i < values.length; i++) {
				if (values[i].equals(newValue)) {
					purgeTypePreference.setSummary(purgeTypePreference.getEntries()[i]);
				}
			}
			return true;
		}
		if (preference.getKey().equalsIgnoreCase("show_recent")) {
			if ((Boolean) newValue == true) {
				Intent i = new Intent();
				// The toggle is passed on only as an action string on an empty intent; the work
				// runs in NotificationJobService.
				NotificationJobService.enqueueWork(this, i.setAction("com.jalratec.nhfree.action.show"));
			} else {
				Intent i = new Intent();
				NotificationJobService.enqueueWork(this, i.setAction("com.jalratec.nhfree.action.hide"));
			}
			return true;
		}
		if (preference.getKey().equalsIgnoreCase("show_source")) {
			// Sets a shared static flag and leaves it to code that reads CommonApp.settingsChanged
			// to act on it.
			CommonApp.settingsChanged = true;
			return true;
		}
		return false;
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		String key = preference.getKey();
		// The first three keys are checked with separate ifs, and the rest form an else-if chain.
		// Since the keys differ, at most one branch runs, and super is always called at the end.
		if (key.equalsIgnoreCase("show_help")) {
			AssetManager assets = this.getAssets();
			StringBuilder buf = new StringBuilder("");
			// Reads the asset line by line, adding back the newline that readLine strips. On an
			// IOException the dialog still opens, showing whatever text was read before the error,
			// possibly none.
			try (InputStream is = assets.open("help.txt");
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader br = new BufferedReader(isr)) {
				String text = null;
				while ((text = br.readLine()) != null) {
					buf.append(text);
					buf.append("\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.help);
			builder.setMessage(buf.toString());
			builder.setIcon(R.drawable.help);
			builder.setPositiveButton(R.string.ok, null);
			builder.create().show();
		}
		if (key.equalsIgnoreCase("check_settings")) {
			// Below API 19 only the accessibility service is reported, in a one-off dialog; the
			// reusable check dialog is not used.
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				boolean enabled = isAccessibilityServiceEnabled();
				String message = getString(R.string.tv_accessibility) + " - ";
				if (enabled) {
					message += getString(R.string.checked);
				} else {
					message += getString(R.string.not_checked);
				}
				AlertDialog.Builder b = new AlertDialog.Builder(SettingsActivity.this);
				b.setTitle(R.string.check_setting);
				b.setMessage(message);
				b.setIcon(android.R.drawable.ic_dialog_info);
				b.setPositiveButton(R.string.ok, new DialogOkClickListener(SettingsActivity.this));
				b.create().show();
			} else {
				boolean enabled = isAccessibilityServiceEnabled();
				ComponentName cn = new ComponentName(this, NotificationListener.class);
				String flat = Settings.Secure.getString(this.getContentResolver(), "enabled_notification_listeners");
				// The notification listener counts as enabled when the system's listener list
				// contains this app's flattened component name; a null setting means none.
				final boolean notificationEnabled = flat != null && flat.contains(cn.flattenToString());

				// When both services are enabled and the dialog is already up, it is closed
				// instead of refreshed. In every other case the status lines are rewritten first.
				if (enabled && notificationEnabled && checkDialog.isShowing()) {
					checkDialog.dismiss();
				} else {
					if (enabled) {
						accessibilityStatus
								.setText(getString(R.string.tv_accessibility) + " - " + getString(R.string.checked));
					} else {
						accessibilityStatus
								.setText(getString(R.string.tv_accessibility) + " - " + getString(R.string.not_checked));
					}
					if (notificationEnabled) {
						notificationStatus
								.setText(getString(R.string.tv_notification) + " - " + getString(R.string.checked));
					} else {
						notificationStatus
								.setText(getString(R.string.tv_notification) + " - " + getString(R.string.not_checked));
					}
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
					// Syncs the checkbox with "enable_check_config", which defaults to true when
					// the value has never been saved.
					configCheckBox.setChecked(sp.getBoolean("enable_check_config", true));
					if (!checkDialog.isShowing()) {
						// The isShowing check stops show from being called on a dialog that is
						// already open.
						checkDialog.show();
					}
				}

			}
		}
		if (key.equalsIgnoreCase("send_feedback")) {
			CrashActivity.sendEmail(this, "feedback@mail.example", "Notification History Feedback", "");
		}
		if (key.equalsIgnoreCase("ignore_apps")) {
			startActivity(new Intent(this, ExcludeActivity.class));
		} else if (key.equalsIgnoreCase("import_data")) {
			new ImportDataTask(this, this).execute();
		} else if (key.equalsIgnoreCase("export_data_local")) {
			// Below API 23 the task starts directly, with no runtime permission check.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				String permissions[] = { "android.permission.WRITE_EXTERNAL_STORAGE" };
				if (!hasPermissions(this, permissions)) {
					// If the system says to explain first, the hint dialog makes the request from
					// its OK button. Otherwise the request is made at once, and the answer comes
					// back in onRequestPermissionsResult under code 150.
					if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							"android.permission.WRITE_EXTERNAL_STORAGE")) {
						showPermissionHint(this, 150, "android.permission.WRITE_EXTERNAL_STORAGE");
					} else {
						ActivityCompat.requestPermissions(this, permissions, 150);
					}
				} else {
					new ExportDataLocalTask().execute();
				}
			} else {
				new ExportDataLocalTask().execute();
			}
		} else if (key.equalsIgnoreCase("import_data_local")) {
			// Works the same way as export, but asks for read permission under request code 151.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				String permissions[] = { "android.permission.READ_EXTERNAL_STORAGE" };
				if (!hasPermissions(this, permissions)) {
					if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							"android.permission.READ_EXTERNAL_STORAGE")) {
						showPermissionHint(this, 151, "android.permission.READ_EXTERNAL_STORAGE");
					} else {
						ActivityCompat.requestPermissions(this, permissions, 151);
					}
				} else {
					new ImportDataLocalTask().execute();
				}
			} else {
				new ImportDataLocalTask().execute();
			}
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case 150:
			// Only the first result is checked, since each request asks for one permission. An
			// empty array, as when the request is interrupted, counts as denied.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				new ExportDataLocalTask().execute();
			} else {
				Toast.makeText(this, "The app was not allowed to write in your storage", Toast.LENGTH_LONG).show();
			}
			break;
		case 151:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				new ImportDataLocalTask().execute();
			} else {
				Toast.makeText(this, "The app was not allowed to write in your storage", Toast.LENGTH_LONG).show();
			}
			break;
		}
	}
}
