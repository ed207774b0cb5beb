/*
 * Shows stored notifications for one app, or for every app when the "pkg" extra equals
 * "ALL_NOTIFICATION", and lets the user read, copy, share, export and delete them. onCreate reads
 * the intent extras, binds the notifications list to an AppListAdapter and starts
 * LoadNotificationsTask2 with the current period index. Tapping a row, or choosing the details
 * context item, opens a dialog with the text and its time. The options menu routes export,
 * uninstall and delete-by-period choices, and each delete is confirmed first. The static helpers
 * take the activity as their first argument, so helper classes can reach its private shareFile and
 * its fields through them.
 */
package com.jalratec.nh;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.dj;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class AppActivity extends android.support.v7.app.p implements AdapterView.OnItemClickListener,
		CompoundButton.OnCheckedChangeListener {
	private ListView listView = null;
	private ImageButton saveButton;
	private ImageButton uninstallButton;
	Button clearButton;
	AppScrollListener scrollListener;
	String pendingText;
	/**
	 * Period indices 0 to 4, chosen in applyPeriod from the ID_SELECT_* menu ids; any id without a
	 * case there falls through to modeYear.
	 */
	private final int modeAll = 0;
	private final int modeToday = 1;
	private final int modeWeek = 2;
	private final int modeMonth = 3;
	private final int modeYear = 4;

	/**
	 * Item ids used both by the context menu (0 to 2) and by onOptionsItemSelected, where ID_PRINT
	 * and ID_REMOVE_APP trigger different actions than in the context menu.
	 */
	private final static int ID_PRINT = 0;
	private final static int ID_FILTER = 1;
	private final static int ID_REMOVE_APP = 2;
	private final static int ID_SELECT_ALL = 4;
	private final static int ID_SELECT_TODAY = 5;
	private final static int ID_SELECT_WEEK = 6;
	private final static int ID_SELECT_MONTH = 7;

	/**
	 * Stays null when the activity starts without an intent; applyPeriod starts no load while it
	 * is null.
	 */
	String packageName = null;
	String appName = null;
	/**
	 * True only when the "pkg" extra equals "ALL_NOTIFICATION", ignoring case.
	 */
	boolean allNotifications = false;
	/**
	 * The same list instance is given to AppListAdapter, so the context-menu handlers can index it
	 * directly by adapter position.
	 */
	ArrayList notifications;
	AppListAdapter appAdapter;
	/**
	 * Starts at modeAll (0) and is the only argument of the first load in onCreate.
	 */
	int periodIndex = 0;
	int sortMode = 0;

	// Shows the period popup menu anchored to the given view
	static void showPopupMenu(AppActivity activity, View anchor) {
		// Replaces the clear button set in onCreate with the one found under the anchor view.
		activity.clearButton = (Button) anchor.findViewById(R.id.clear);
		dj popup = new dj(activity, anchor);
		popup.b().inflate(R.menu.app_popup_menu, popup.a());
		popup.a(new PopupItemListener(activity));
		popup.c();
	}

	/**
	 * Sends the file as a file URI in EXTRA_STREAM with type text/plain, through a chooser titled
	 * with the export string.
	 */
	private void shareFile(final String filename) {
		Intent share = new Intent();
		share.setAction(Intent.ACTION_SEND);
		share.setType("text/plain");
		Uri uri = Uri.fromFile(new File(filename));
		share.putExtra(Intent.EXTRA_STREAM, uri);
		startActivity(Intent.createChooser(share,
				getString(R.string.export)));
	}

	/**
	 * The message is shown as given; callers have already added the formatted time after a blank
	 * line. The positive button copies the title and text, and the negative one launches the app
	 * named by pkg.
	 */
	private void showNotificationDialog(String title, String originalText,
										String pkg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alertDialog;
		builder.setTitle(title);

		builder.setMessage(originalText);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setPositiveButton(R.string.copy,
				new CopyDialogListener(this, title, originalText));

		builder.setNegativeButton(R.string.launchapp,
				new LaunchAppListener(this, pkg));

		alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Gives static callers access to the private shareFile.
	 */
	static void shareExportedFile(AppActivity activity, String filename) {
		activity.shareFile(filename);
	}

	// Writes the text to external storage and shares the resulting file
	static void exportToFile(AppActivity activity, String text) {
		String error = "";
		// Uses a fixed file name at the root of external storage, so each export overwrites the
		// previous one; any existing file is deleted first.
		String filename = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/notification-history-export.txt";
		File file = new File(filename);
		if (file.exists()) {
			file.delete();
		}
		boolean saved;
		// Try-with-resources flushes and closes the writer before the file is shared, and saved
		// becomes true only after write returns.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
			writer.write(text);
			saved = true;
		} catch (IOException e) {
			e.printStackTrace();
			error = e.getLocalizedMessage();
			saved = false;
		}
		// On failure nothing is shared; a long toast shows "Failed:" followed by the exception's
		// localized message.
		if (saved) {
			activity.shareFile(filename);
			return;
		}
		Toast.makeText(activity, "Failed:" + error, Toast.LENGTH_LONG).show();
	}

	/**
	 * Unlike exportToFile, the text goes inline as EXTRA_TEXT and no file is written.
	 */
	static void shareText(AppActivity activity, String text) {
		try {
			Intent share = new Intent();
			share.setAction(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, text);
			activity.startActivity(Intent.createChooser(share,
					activity.getString(R.string.export)));
		} catch (Exception e) {
		}
	}

	/**
	 * Example: id 6 (ID_SELECT_WEEK) gives index 2 (modeWeek), while an id such as 3 matches no
	 * case and keeps modeYear (4).
	 */
	public final void applyPeriod(final int id) {
		// maps the selected menu id to a period index
		int index = modeYear;
		switch (id) {
			case ID_SELECT_ALL:
				index = modeAll;
				break;
			case ID_SELECT_TODAY:
				index = modeToday;
				break;
			case ID_SELECT_WEEK:
				index = modeWeek;
				break;
			case ID_SELECT_MONTH:
				index = modeMonth;
				break;
		}

		// The task receives 0 followed by the period index.
		if (packageName != null)
			new LoadNotificationsTask2(this, this, true)
					.execute(0, (Integer) index);
	}

	public final void confirmDelete(final int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog alertDialog;
		builder.setTitle(R.string.delete_title);
		builder.setMessage(R.string.delete_confirm);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		// On OK, the menu id is passed on unchanged to DeleteConfirmListener2; Cancel has no
		// listener and only dismisses the dialog.
		builder.setPositiveButton(R.string.ok, new DeleteConfirmListener2(this, id));
		builder.setNegativeButton(R.string.cancel, null);
		alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	public void onCheckedChanged(android.widget.CompoundButton buttonView,
			boolean isChecked) {
		// Checkbox events can arrive before onCreate has built the adapter.
		if (appAdapter == null) {
			return;
		}

		// The selection row
		int position = listView.getPositionForView(buttonView);

		ArrayList list = appAdapter.getItems();

		// getPositionForView gives INVALID_POSITION when the checkbox is not inside a visible row;
		// in that case nothing changes.
		if (position != ListView.INVALID_POSITION) {
			AppInfo item = (AppInfo) list
					.get(position);
			item.setChecked(isChecked);
			// Writes the same object back and then asks the adapter to redraw, so the checkbox
			// reflects the stored state.
			list.set(position, (Object) item);
			appAdapter.notifyDataSetChanged();
		}

	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		final int ID = item.getItemId();
		// The context-menu position indexes notifications directly, which holds because it is the
		// list backing the adapter.
		final int id = menuInfo.position;

		AppInfo notification = null;
		notification = (AppInfo) notifications
				.get(id);
		switch (ID) {
			case ID_PRINT:
				final String title = notification.getTitle();
				final String originalText = notification.getText();
				final String pkg = notification.getPackageName();
				// Same text layout as onItemClick: the body, a blank line, then the time formatted
				// by AppLauncher.
				String dispText = originalText
						+ "\n\n"
						+ AppLauncher.formatTime(notification.getTime(), this);

				showNotificationDialog(title, dispText, pkg);
				break;
			case ID_FILTER:
				// The "pkg" and "app" extras make FilterMainActivity show filters scoped to this
				// notification's package.
				Intent myIntent = new Intent(this, FilterMainActivity.class);
				myIntent.putExtra("pkg", notification.getPackageName());
				myIntent.putExtra("app", notification.getAppName());
				startActivity(myIntent);
				break;
			case ID_REMOVE_APP:
				// Starts LoadNotificationsTask2 with arguments 0 and 4; the selected row's item is
				// not passed.
				new LoadNotificationsTask2(this, this, true)
						.execute(0, 4);
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.app);

		saveButton = (ImageButton) findViewById(R.id.save);
		saveButton.setOnClickListener(new SaveClickListener2(this));

		uninstallButton = (ImageButton) findViewById(R.id.uninstall);
		uninstallButton.setOnClickListener(new UninstallClickListener2(this));

		clearButton = (Button) findViewById(R.id.clear);
		clearButton.setOnClickListener(new ClearClickListener2(this));

		listView = (ListView) findViewById(R.id.nolist);
		listView.setOnItemClickListener(this);

		final View emptyView = findViewById(R.id.empty);
		this.listView.setEmptyView(emptyView);

		registerForContextMenu(this.listView);

		a().a(true);
		Intent myIntent = getIntent();

		// When an intent carries no "pkg" extra, packageName is null and allNotifications is
		// false.
		if (myIntent != null) {
			packageName = myIntent.getStringExtra("pkg");
			appName = myIntent.getStringExtra("app");
			if ("ALL_NOTIFICATION".equalsIgnoreCase(packageName)) {
				allNotifications = true;
			}
			else {
				allNotifications = false;
			}
			setTitle(appName);
		}

		// The list must exist before the adapter and the scroll listener are created, because both
		// are built around it.
		notifications = new ArrayList<AppInfo>();
		appAdapter = new AppListAdapter(this, notifications);

		scrollListener = new AppScrollListener(this);
		listView.setOnScrollListener(scrollListener);
		listView.setAdapter(appAdapter);

		// First load uses periodIndex, which is still 0 here.
		new LoadNotificationsTask2(this, this, true).execute(periodIndex);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view,
			final ContextMenu.ContextMenuInfo menuInfo) {
		// The header shows the row's app name, and the three item ids are the ones handled in
		// onContextItemSelected.
		final int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		final String appName = ((AppInfo)
				notifications
						.get(position)).getAppName();
		menu.setHeaderTitle(appName);
		menu.add(0, ID_PRINT, 0, R.string.viewdetails);
		menu.add(0, ID_FILTER, 0, R.string.notification_filter);
		menu.add(0, ID_REMOVE_APP, 0, R.string.exclude);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuItem searchItem = menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, R.string.search);
		searchItem.setIcon(R.drawable.search);
		searchItem.setActionView(R.layout.search).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

		// The new SearchView is attached as the search item's action view and receives an
		// AppSearchListener bound to this activity.
		SearchView sv = new SearchView(this.a().e());
		android.support.v4.view.n
				.a(searchItem);
		android.support.v4.view.n.a(
				searchItem, sv);
		sv.a(new AppSearchListener(this));
		return true;
	}

	@Override
	public void onItemClick(final AdapterView parent, final View v,
			final int position, final long id) {
		// Reads the row through the adapter view, not the notifications list.
		final AppInfo notification = (AppInfo) parent
				.getItemAtPosition(position);

		final String title = notification.getTitle();
		final String originalText = notification.getText();
		final String pkg = notification.getPackageName();

		String dispText = originalText
				+ "\n\n"
				+ AppLauncher.formatTime(notification.getTime(), this);

		showNotificationDialog(title, dispText, pkg);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle item selection
		final int itemId = item.getItemId();
		Intent intent;
		switch (itemId) {
			case ID_PRINT:
				// Export is handed to ExportHistoryTask, which is given this activity twice.
				new ExportHistoryTask(this, this)
						.execute();
				return true;
			case ID_REMOVE_APP:
				// An ACTION_DELETE intent with a "package:" URI asks the system to uninstall the
				// package named by packageName.
				intent = new Intent(Intent.ACTION_DELETE);
				intent.setData(Uri.parse("package:" + packageName));
				startActivity(intent);
				return true;
			case android.R.id.home:
				finish();
				return true;
			// Each of the four period ids asks for confirmation before anything is deleted.
			case ID_SELECT_ALL:
				confirmDelete(ID_SELECT_ALL);
				return true;
			case ID_SELECT_TODAY:
				confirmDelete(ID_SELECT_TODAY);
				return true;
			case ID_SELECT_WEEK:
				confirmDelete(ID_SELECT_WEEK);
				return true;
			case ID_SELECT_MONTH:
				confirmDelete(ID_SELECT_MONTH);
				return true;

			default:
				// Any other id, including the search item, goes to the superclass.
				return super.onOptionsItemSelected(item);
		}
	}
}
