/*
 * Main screen. It lists notification entries through an AppListAdapter in mode 3, loaded by
 * MainListLoadTask, and opens the per-app, exclude and filter screens from taps and a long-press
 * menu. Clear actions run only after a confirm dialog. onCreate builds the agreement dialog and
 * the service check dialog once, and starts the license check and a scheduled job. On each return,
 * onResume reads the firstTime flag in MyPrefs: while it is set, it shows only the agreement;
 * otherwise it reloads the list when CommonApp.enabled is set and checks that the accessibility
 * and notification listener services are turned on.
 */
package com.jalratec.nh.activities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;

import com.jalratec.nh.CommonApp;
import com.jalratec.nh.NotificationJobService;
import com.jalratec.nh.NotificationListener;
import com.jalratec.nh.R;
import com.jalratec.nh.Utils;

import java.util.ArrayList;

import app.list.AppListAdapter;
import model.NotificationEntry;

public class NotificationActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    // Placeholder salt; replace with the app's own random bytes.
    private static final byte[] saltBytes = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * NotificationCallbacks instance passed to the license checker in onCreate. The same class
     * also serves the popup menu and the search box.
     */
    p1.k_2 statusListener;
    p1.j_2 licenseChecker;
    private ListView listView;
    AppListAdapter adapter;
    ArrayList items;
    /**
     * Built once in onCreate and shown by onResume while the firstTime flag is still set.
     */
    AlertDialog agreementDialog;

    /**
     * Set once the check dialog is first needed, so onResume repeats the check only while that
     * dialog is showing.
     */
    boolean configDialogShown = false;

    /**
     * Popup items are handled by a new NotificationCallbacks bound to this activity.
     */
    static void showPopupMenu(NotificationActivity activity, View view) {
        PopupMenu popupMenu = new PopupMenu(activity, view);
        popupMenu.getMenuInflater().inflate(R.menu.popup_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new NotificationCallbacks(activity));
        popupMenu.show();
    }

    /**
     * Uses the check dialog, status views and checkbox built in onCreate, so it must run only
     * after onCreate. The enable_check_config setting, on by default, turns the whole check off.
     */
    void checkPermissions() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!prefs.getBoolean("enable_check_config", true)) return;
        boolean accessibilityEnabled = false;
        boolean notifcationEnabled = false;
        try {
            // A missing ACCESSIBILITY_ENABLED setting throws SettingNotFoundException, which is
            // caught below, and accessibility then counts as off.
            int accessibilityOn = Settings.Secure.getInt(getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
            if (accessibilityOn == 1) {
                String settingValue = Settings.Secure.getString(
                        getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                if (settingValue != null) {
                    // The enabled-services setting is a colon-separated list, so "one/a:two/b"
                    // yields two entries checked one by one. A match on either accepted name sets
                    // the flag.
                    TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
                    splitter.setString(settingValue);
                    while (splitter.hasNext()) {
                        String accessibilityService = splitter.next();
                        if (accessibilityService.equalsIgnoreCase("accessibility"))
                        {
                            accessibilityEnabled = true;
                        }
                        else if (accessibilityService.equalsIgnoreCase("com.jalratec.nh/com.jalratec.nh.ProJBService"))
                        {
                            accessibilityEnabled = true;
                        }
                    }
                }
            }

        } catch (Settings.SettingNotFoundException e) {
        }

        ComponentName cn = new ComponentName(this, NotificationListener.class);
        String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        // A plain substring test of this app's listener component name against the
        // enabled-listeners setting; a null setting counts as off.
        notifcationEnabled = flat != null && flat.contains(cn.flattenToString());

        // The dialog is only built up and shown when at least one of the two services is off, and
        // updated or closed while it is showing.
        if (!accessibilityEnabled || !notifcationEnabled || accessibilityDialog.isShowing()) {
            // show warning dialog.

            configDialogShown = true;

            // Both services are on now, so the showing dialog is closed.
            if (accessibilityEnabled && notifcationEnabled) {
                if (accessibilityDialog.isShowing()) {
                    accessibilityDialog.dismiss();
                    return;

                }
            }

            // Each status line shows the checked or not-checked text for its service, so the
            // dialog tells which service still needs turning on.
            if (accessibilityEnabled) {
                accessibilityStatus.setText(getString(R.string.tv_accessibility) + " - " + getString(R.string.checked));
            } else {
                accessibilityStatus.setText(getString(R.string.tv_accessibility) + " - " + getString(R.string.not_checked));
            }

            if (notifcationEnabled) {
                notificationStatus.setText(getString(R.string.tv_notification) + " - " + getString(R.string.checked));
            } else {
                notificationStatus.setText(getString(R.string.tv_notification) + " - " + getString(R.string.not_checked));
            }


            // The box is reset from the stored setting on each pass, so it matches the preference
            // whenever the dialog is refreshed.
            configCheckBox.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enable_check_config", true));
            // If the dialog is already showing, only its texts are refreshed; it is not shown a
            // second time.
            if (!accessibilityDialog.isShowing()) {
                accessibilityDialog.show();
            }
        }
    }

    /**
     * Back presses and outside touches do not close this dialog. Its buttons go to
     * NotificationDialogClickListener modes 1 and 2, and key presses go to
     * NotificationKeyListener.
     */
    static void showUnlicensedDialog(NotificationActivity activity, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.unlicensed_dialog_title);
        builder.setMessage(message);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(R.string.buy, new NotificationDialogClickListener(activity, 1));
        builder.setNegativeButton(R.string.cancel, new NotificationDialogClickListener(activity, 2));
        builder.setCancelable(false);
        builder.setOnKeyListener(new NotificationKeyListener(activity));
        builder.create().show();
    }

    private AlertDialog accessibilityDialog;
    private TextView accessibilityStatus;
    private TextView notificationStatus;
    private CheckBox configCheckBox;

    /**
     * The chosen menu id is passed on to ClearConfirmListener, so one dialog serves all three
     * clear actions; cancel just closes it.
     */
    public void showConfirmDialog(final int menuItemIndex) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete_title);
        builder.setMessage(R.string.delete_confirm);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setPositiveButton(R.string.ok, new ClearConfirmListener(this, menuItemIndex, 1));
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemIndex = item.getItemId();
        int position = info.position;
        // Reads the entry from the list view, so the long-pressed position matches the rows as
        // shown.
        NotificationEntry entry = (NotificationEntry) listView.getItemAtPosition(position);
        final String packageName = entry.getPackageName();
        final String name = entry.getName();
        Intent intent;
        // Cases that end in break reach startActivity with the intent set in that case. List
        // actions and app launch return early, and unknown ids start nothing.
        switch (menuItemIndex) {
            case 0:
                intent = new Intent(this, AppActivity.class);
                intent.putExtra("pkg", packageName);
                intent.putExtra("app", name);
                break;
            case 1:
                // Ids 1 and 2 come from onCreateContextMenu, which offers only one of them,
                // depending on whether the entry is excluded.
                new MainListLoadTask(this, this).execute("RemoveExclude", packageName);
                return true;
            case 2:
                new MainListLoadTask(this, this).execute("AddExclude", packageName);
                return true;
            case 3:
                intent = new Intent(this, ExcludeActivity.class);
                break;
            case 6:
                intent = new Intent(this, FilterMainActivity.class);
                intent.putExtra("pkg", entry.getPackageName());
                intent.putExtra("app", entry.getName());
                break;
            case 4:
                intent = new Intent(this, AppActivity.class);
                // Puts the key ALL_NOTIFICATION in the pkg extra instead of a package name, and
                // the sorted label as the title.
                intent.putExtra("pkg", "ALL_NOTIFICATION");
                intent.putExtra("app", getString(R.string.sorted));
                break;
            case 5:
                Utils.openApp(this, packageName);
                return true;
            default:
                return true;
        }
        startActivity(intent);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        ImageButton button = findViewById(R.id.save);
        // All three buttons share NotificationClickListener and are told apart by mode: 0 to 2
        // here, and 3 and 4 for the check dialog rows.
        button.setOnClickListener(new NotificationClickListener(this, 0));
        button = findViewById(R.id.uninstall);
        button.setOnClickListener(new NotificationClickListener(this, 1));

        Button btn = findViewById(R.id.clear);
        btn.setOnClickListener(new NotificationClickListener(this, 2));


        listView = findViewById(R.id.nolist);
        listView.setOnItemClickListener(this);
        View emptyView = findViewById(R.id.empty);
        listView.setEmptyView(emptyView);
        registerForContextMenu(listView);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME, ActionBar.DISPLAY_SHOW_HOME);

        getSupportActionBar().show();

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_USE_LOGO, ActionBar.DISPLAY_USE_LOGO);

        // Created before the license checker so it can be handed to it below.
        statusListener = new NotificationCallbacks(this);

// Construct the LicenseChecker with a Policy.
        String android_id = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        licenseChecker = new p1.j_2(
                this, new p1.o_2(
                this,
                new p1.a_2(saltBytes, getPackageName(), android_id)));
        licenseChecker.f(statusListener);

        // Schedules the job on every create, with an action string and no further data.
        NotificationJobService.scheduleJob(this, "com.jalratec.nhfree.action.show", null, null, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.accessibility_title);
        builder.setMessage(R.string.accessibity_usage_summary);
        builder.setPositiveButton(getString(R.string.agree), new NotificationDialogClickListener(this, 3));
        builder.setNegativeButton(getString(R.string.disagree), new NotificationDialogClickListener(this, 4));
        // Not cancelable, so the user must choose agree or disagree, handled by listener modes 3
        // and 4.
        builder.setCancelable(false);
        agreementDialog = builder.create();

        LayoutInflater inflater = LayoutInflater.from(this);
        // The check dialog's body is inflated only here; checkPermissions later updates only its
        // texts and checkbox.
        View view = inflater.inflate(R.layout.check_dialog, null);
        accessibilityStatus = (TextView) view.findViewById(R.id.tv_accessibility);
        notificationStatus = (TextView) view.findViewById(R.id.tv_notification);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.accessibity_layout);
        layout.setOnClickListener(new NotificationClickListener(this, 3));
        layout = (LinearLayout) view.findViewById(R.id.notification_layout);
        layout.setOnClickListener(new NotificationClickListener(this, 4));
        configCheckBox = (CheckBox) view.findViewById(R.id.checkBox1);
        // Changes to this checkbox go to SwitchCheckListener in mode 0.
        configCheckBox.setOnCheckedChangeListener(new SwitchCheckListener(this, 0));

        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        builder2.setTitle(R.string.disabled_kk);
        builder2.setView(view);
        builder2.setIcon(android.R.drawable.ic_dialog_info);
        // OK has no listener and only closes the dialog.
        builder2.setPositiveButton(R.string.ok, null);
        accessibilityDialog = builder2.create();


        items = new ArrayList();
        adapter = new AppListAdapter(this, R.layout.notify_item, items, 3);
        listView.setAdapter(adapter);
        // Loads the list right away; onResume can start another load when the app is enabled.
        new MainListLoadTask(this, this).execute();

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position;
        NotificationEntry entry = (NotificationEntry) listView.getItemAtPosition(position);
        // The excluded state decides whether remove (id 1) or exclude (id 2) is offered, so the
        // menu never shows both.
        boolean isSystemApp = entry.isExcluded();
        menu.setHeaderTitle(entry.getName());
        menu.add(0, 0, 0, R.string.viewdetails);
        menu.add(0, 5, 0, R.string.launchapp);
        if (isSystemApp)
            menu.add(0, 1, 1, R.string.remove);
        else
            menu.add(0, 2, 1, R.string.exclude);
        menu.add(0, 3, 2, R.string.excludelist);
        menu.add(0, 6, 0, R.string.notification_filter);
        menu.add(0, 4, 2, R.string.sortbytime);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuItem item = menu.add(Menu.NONE, 1, Menu.NONE, R.string.search);
        item.setIcon(R.drawable.search).setActionView(R.layout.search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        item.setActionView(searchView);
        // The search view reports its query text to a NotificationCallbacks instance.
        searchView.setOnQueryTextListener(new NotificationCallbacks(this));

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        licenseChecker.h();
    }

    @Override
    public void onItemClick(
            AdapterView<?> parent, View itemView, int position, long id) {
        // A plain tap opens AppActivity for the tapped app, the same as context item 0.
        NotificationEntry entry = (NotificationEntry) parent.getItemAtPosition(position);
        Intent intent = new Intent(this, AppActivity.class);
        intent.putExtra("pkg", entry.getPackageName());
        intent.putExtra("app", entry.getName());
        startActivity(intent);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        Intent intent;
        switch (menuItemIndex) {
            // Id 0 opens this app's store page in whatever viewer the system picks for the link.
            case 0:
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.jalratec.nh"));
                break;
            case 2:
                intent = new Intent(this, SettingsActivity.class);
                break;
            // Ids 4 to 6 go through showConfirmDialog first and start no activity here.
            case 4:
            case 5:
            case 6:
                showConfirmDialog(menuItemIndex);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences settings = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        // Defaults to true, so a device with no stored flag counts as a first run.
        boolean firstTime = settings.getBoolean("firstTime", true);
        // The list reloads on each return only after the first run, and only while
        // CommonApp.enabled is set.
        if (!firstTime && CommonApp.enabled) {
            new MainListLoadTask(this, this).execute();
        }

        if (firstTime) {
            agreementDialog.show();
        } else {
            // Once the check dialog has been needed, later resumes check again only while it is
            // showing, so it reflects the services turned on meanwhile.
            if (!configDialogShown || accessibilityDialog.isShowing())
                checkPermissions();
        }


    }
}
