/*
 * Tests the main screen. Each test writes rows straight into the database and sets the agreement
 * flag, the secure service settings or the default preferences. It then builds the activity with
 * open() and checks the adapter's rows, the started intents, the shown dialogs, the toasts and the
 * broadcasts. The helpers read rows through the adapter's getView and find dialogs in
 * Robolectric's list of shown dialogs. Because of this, a test can see dialogs left over from an
 * earlier open() unless it resets that list.
 */
package com.jalratec.nh;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.jalratec.nh.activities.AppActivity;
import com.jalratec.nh.activities.ExcludeActivity;
import com.jalratec.nh.activities.FilterMainActivity;
import com.jalratec.nh.activities.NotificationActivity;
import com.jalratec.nh.activities.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * A new helper on the application context is made for each test in setUp. Tests use it both to
     * seed data before opening the screen and to check counts afterwards.
     */
    private DatabaseHelper store;

    @Before
    public void setUp() {
        Host.start();
        store = new DatabaseHelper(Host.app());
    }

    private static String hoursAgo(int hours) {
        // The 3600_000L literal makes the product long. For example, 597 hours is 2,149,200,000
        // ms, which would overflow an int. hoursAgo(3) yields the time 10,800,000 ms before now,
        // formatted like the stored timestamps.
        return Host.STORED.format(new Date(System.currentTimeMillis() - hours * 3600_000L));
    }

    private static void agreed() {
        // Marks the agreement as given, so open() does not show the "Before you start" dialog. The
        // first-run test proves that the positive button writes this same false value. commit() is
        // synchronous, so the value is in place before the activity reads it.
        Host.app().getSharedPreferences("MyPrefs", 0).edit().putBoolean("firstTime", false).commit();
    }

    private static void servicesOn(boolean accessibility, boolean listener) {
        // The service list always names ProJBService. Only the enabled flag switches accessibility
        // on or off, while notification access is turned off by an empty listener string.
        Settings.Secure.putInt(Host.app().getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, accessibility ? 1 : 0);
        Settings.Secure.putString(Host.app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.jalratec.nh/com.jalratec.nh.ProJBService");
        Settings.Secure.putString(Host.app().getContentResolver(), "enabled_notification_listeners",
                listener ? "com.jalratec.nh/com.jalratec.nh.NotificationListener" : "");
    }

    private static NotificationActivity open() {
        // setup() takes the activity through create, start and resume. Host.idle follows, so
        // callers read the list only after that step.
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        Host.idle();
        return activity;
    }

    private static List<String> rows(NotificationActivity activity) {
        ListView list = activity.findViewById(R.id.nolist);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Only the app-name text of each row is collected. Positions follow the adapter, so
            // after a search they are the filtered rows.
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.appname)).getText().toString());
        }
        return rows;
    }

    private static View row(NotificationActivity activity, int position) {
        ListView list = activity.findViewById(R.id.nolist);
        return list.getAdapter().getView(position, null, list);
    }

    /** The last shown dialog whose title is this, or that holds this view. */
    private static Dialog dialog(String title, int viewId) {
        // Shown dialogs are scanned from the newest back, so the latest match wins when a dialog
        // was shown more than once.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            // && binds tighter than ||, so the title test applies only to AlertDialogs, while the
            // view test applies to any dialog. A null title or a viewId of 0 switches that test
            // off.
            if (dialog instanceof AlertDialog && (title != null && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))
                    || viewId != 0 && dialog.findViewById(viewId) != null)) {
                return dialog;
            }
        }
        // A null result lets a test assert that a dialog never appeared.
        return null;
    }


    @Test
    public void rowsShowEachAppsCountAndLastTimeNewestFirstWithExcludedAppsMarked() throws Exception {
        // Only Mail gets a label. The chat app is not installed, so its row falls back to the
        // package name.
        Host.install("com.example.mail", "Mail", null, 0);
        store.addNotification("com.example.mail", "Ann", "Dinner?", hoursAgo(5));
        // Mail's "last" must be its newer time (3h), not its first (5h). Chat, at 1h, is newer
        // still and so is listed first.
        String last = hoursAgo(3);
        store.addNotification("com.example.mail", "Bob", "Lunch?", last);
        store.addNotification("com.example.chat", "Cy", "Hi", hoursAgo(1));
        store.addExclude("com.example.chat");

        NotificationActivity activity = open();

        assertEquals(List.of("com.example.chat (excluded)", "Mail"), rows(activity));
        View mail = row(activity, 1);
        assertEquals("count: 2", ((TextView) mail.findViewById(R.id.text)).getText().toString());
        assertEquals("last: " + Utils.formatDate(Host.STORED.parse(last), activity), ((TextView) mail.findViewById(R.id.info)).getText().toString());
        // Plain rows are half-transparent black, and excluded rows are the half-transparent grey
        // checked on chat's row at position 0.
        assertEquals(0x80000000, ((ColorDrawable) mail.getBackground()).getColor());
        assertEquals(0x80444444, ((ColorDrawable) row(activity, 0).getBackground()).getColor());
    }

    @Test
    public void sourceFlagsAndSortingByLabelFollowThePreferences() {
        Host.install("com.example.b", "Bravo", "com.android.vending", 0);
        Host.install("com.example.a", "alpha", "com.amazon.venezia", 0);
        Host.install("com.example.c", "Charlie", "org.example.store", 0);
        Host.install("com.example.d", "Delta", null, ApplicationInfo.FLAG_SYSTEM);
        for (String app : new String[]{"b", "a", "c", "d"}) {
            // The offset is the letter's position plus one: a→1h, b→2h, c→3h, d→4h. Newest first
            // therefore gives the same order as the labels.
            store.addNotification("com.example." + app, "t", "x", hoursAgo(app.charAt(0) - 'a' + 1));
        }
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("show_source", true).commit();
        NotificationActivity newest = open();
        assertEquals(List.of("alpha", "Bravo", "Charlie", "Delta"), rows(newest));

        // Delta is then made newest (0h). Only a sort by label can still put it last. "alpha"
        // sorts before "Bravo", which shows the comparison ignores case.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("sort_app", true).commit();
        store.addNotification("com.example.d", "t", "x", hoursAgo(0));
        NotificationActivity sorted = open();
        assertEquals(List.of("alpha", "Bravo", "Charlie", "Delta"), rows(sorted));
        // Flags in row order: the Amazon installer gives amazon, com.android.vending gives play,
        // any other installer gives unknownstore, and FLAG_SYSTEM gives system.
        int[] flags = {R.drawable.amazon, R.drawable.play, R.drawable.unknownstore, R.drawable.system};
        for (int i = 0; i < flags.length; i++) {
            ImageView flag = row(sorted, i).findViewById(R.id.flag);
            assertEquals(flags[i], shadowOf(flag.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void searchNarrowsRowsByLabelCountOrDate() throws Exception {
        store.addNotification("com.example.mail", "Ann", "Dinner?", hoursAgo(1));
        store.addNotification("com.example.mail", "Bob", "Lunch?", hoursAgo(1));
        store.addNotification("com.example.chat", "Cy", "Hi", "2025-03-04 10:00:00");
        NotificationActivity activity = open();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The search widget is the action view of options item 1. The menu is built by hand
        // because Robolectric does not create one for this test.
        SearchView search = (SearchView) menu.findItem(1).getActionView();

        search.setQuery("chat", false);
        Host.await(() -> rows(activity).size() == 1);
        assertEquals(List.of("com.example.chat"), rows(activity));
        // Context item 0 at position 0 opens the one row left after filtering. Positions therefore
        // index the filtered list, not the full one.
        activity.onContextItemSelected(Host.contextItem(0, 0));
        assertEquals("com.example.chat", shadowOf(activity).getNextStartedActivity().getStringExtra("pkg"));
        // The query "^2$" leaves only Mail, whose count is 2. Chat, with 1, is dropped.
        search.setQuery("^2$", false);
        Host.await(() -> rows(activity).size() == 1 && rows(activity).get(0).equals("com.example.mail"));
        assertEquals(List.of("com.example.mail"), rows(activity));
        // Only the first space-separated token of chat's formatted time is searched, which is its
        // date part.
        search.setQuery(Utils.formatDate(Host.STORED.parse("2025-03-04 10:00:00"), activity).split(" ")[0], false);
        Host.await(() -> rows(activity).get(0).equals("com.example.chat"));
        assertEquals(List.of("com.example.chat"), rows(activity));
    }

    @Test
    public void clearMenuAsksThenClearsOutdatedOutnumberedOrAll() {
        agreed();
        servicesOn(true, true);
        store.addNotification("com.example.old", "t", "old", hoursAgo(8 * 24));
        // Store: 1 entry eight days old plus 101 recent busy entries, 102 in all.
        for (int i = 0; i < 101; i++) {
            store.addNotification("com.example.busy", "t", "n" + i, hoursAgo(1));
        }
        NotificationActivity activity = open();
        int[] items = {R.id.clearOld, R.id.clearMx, R.id.clearAll};
        // Expected totals after each choice, applied in turn: clearing old entries drops the one
        // 8-day entry (101 left), the cap trims busy to 100, and clear-all leaves 0.
        int[] left = {101, 100, 0};
        for (int i = 0; i < items.length; i++) {
            activity.findViewById(R.id.clear).performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(items[i]));
            // The count is taken after the menu click and checked again before the press. This
            // proves nothing is deleted until the "Delete" dialog is confirmed.
            int before = store.countNotifications();
            Dialog confirm = dialog("Delete", 0);
            assertTrue(confirm.isShowing());
            assertEquals(before, store.countNotifications());
            Host.press(confirm, DialogInterface.BUTTON_POSITIVE);
            assertEquals(left[i], store.countNotifications());
            assertEquals("Cleared", ShadowToast.getTextOfLatestToast());
            List<Intent> broadcasts = shadowOf(Host.app()).getBroadcastIntents();
            assertEquals("NOTIFICATION_REFRESH", broadcasts.get(broadcasts.size() - 1).getAction());
            // Every remaining entry belongs to busy, so there is one row until clear-all empties
            // the list.
            assertEquals(left[i] == 0 ? 0 : 1, rows(activity).size());
        }
    }

    @Test
    public void rowMenuTapButtonsAndOptionsOpenWhatTheySay() {
        agreed();
        servicesOn(true, true);
        store.addNotification("com.example.mail", "Ann", "Dinner?", hoursAgo(1));
        NotificationActivity activity = open();

        // Context item ids: 0 opens details, 2 excludes, 1 includes again, 3 opens the exclude
        // list, 6 opens filters for the row's package and 4 opens the list for "ALL_NOTIFICATION".
        activity.onContextItemSelected(Host.contextItem(0, 0));
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("com.example.mail", details.getStringExtra("pkg"));
        activity.onContextItemSelected(Host.contextItem(2, 0));
        // The exclusion is checked only after Host.idle, and the row shows the "(excluded)"
        // suffix.
        Host.idle();
        assertTrue(store.isExcluded("com.example.mail"));
        assertEquals(List.of("com.example.mail (excluded)"), rows(activity));
        activity.onContextItemSelected(Host.contextItem(1, 0));
        Host.idle();
        assertFalse(store.isExcluded("com.example.mail"));
        activity.onContextItemSelected(Host.contextItem(3, 0));
        assertEquals(ExcludeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onContextItemSelected(Host.contextItem(6, 0));
        Intent filters = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilterMainActivity.class.getName(), filters.getComponent().getClassName());
        assertEquals("com.example.mail", filters.getStringExtra("pkg"));
        activity.onContextItemSelected(Host.contextItem(4, 0));
        assertEquals("ALL_NOTIFICATION", shadowOf(activity).getNextStartedActivity().getStringExtra("pkg"));

        ListView list = activity.findViewById(R.id.nolist);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("com.example.mail", shadowOf(activity).getNextStartedActivity().getStringExtra("pkg"));
        activity.findViewById(R.id.save).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.jalratec.nh",
                shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.uninstall).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Options item 2 opens settings. Item 6 shows a dialog whose positive button empties the
        // store.
        activity.onOptionsItemSelected(new RoboMenuItem(2));
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(6));
        Host.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, store.countNotifications());
    }

    @Test
    public void firstRunAsksForAgreementThenChecksTheSettings() {
        // Accessibility is on and notification access is off. This lets the check dialog show one
        // label of each kind after agreement.
        servicesOn(true, false);
        NotificationActivity activity = open();
        Dialog agreement = dialog("Before you start", 0);

        Host.press(agreement, DialogInterface.BUTTON_POSITIVE);
        assertFalse(Host.app().getSharedPreferences("MyPrefs", 0).getBoolean("firstTime", true));
        Dialog check = dialog(null, R.id.tv_accessibility);
        assertTrue(check.isShowing());
        assertEquals("Accessibility service - on", ((TextView) check.findViewById(R.id.tv_accessibility)).getText().toString());
        assertEquals("Notification access - off", ((TextView) check.findViewById(R.id.tv_notification)).getText().toString());

        // Clearing "MyPrefs" brings back the first-run state. The negative answer must then finish
        // the activity.
        Host.app().getSharedPreferences("MyPrefs", 0).edit().clear().commit();
        NotificationActivity refused = open();
        Host.press(dialog("Before you start", 0), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(refused.isFinishing());
    }

    @Test
    public void settingsCheckShowsOnlyWhenAServiceIsOffAndCanBeTurnedOff() {
        agreed();
        servicesOn(true, true);
        open();
        // With both services on, no check dialog holding tv_accessibility was shown.
        assertNull(dialog(null, R.id.tv_accessibility));

        servicesOn(false, true);
        NotificationActivity activity = open();
        Dialog check = dialog(null, R.id.tv_accessibility);
        assertEquals("Accessibility service - off", ((TextView) check.findViewById(R.id.tv_accessibility)).getText().toString());
        check.findViewById(R.id.accessibity_layout).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        check.findViewById(R.id.notification_layout).performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        ((CheckBox) check.findViewById(R.id.checkBox1)).setChecked(false);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(Host.app()).getBoolean("enable_check_config", true));

        // The earlier check dialog stays in the shown list unless the list is reset. Without the
        // reset, the lookup below would find it and the assertNull would fail.
        ShadowDialog.reset();
        open();
        assertNull(dialog(null, R.id.tv_accessibility));
    }

    @Test
    public void theLicenceRefusalOffersBuyAgainOrFinishes() {
        agreed();
        servicesOn(true, true);
        NotificationActivity activity = open();
        // With agreement given and both services on, the newest alert dialog at open is the
        // licence refusal.
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        Host.press(refusal, DialogInterface.BUTTON_POSITIVE);
        // The positive button replaces it with a new dialog and keeps the activity open. Only the
        // negative button of that second dialog finishes.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != refusal);
        assertFalse(activity.isFinishing());

        Host.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        NotificationActivity keyed = open();
        // The back key on the refusal alone also finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(keyed.isFinishing());
    }
}
