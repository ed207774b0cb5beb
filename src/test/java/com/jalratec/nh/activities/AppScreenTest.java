/*
 * Robolectric tests for AppActivity, the screen that lists one app's notifications or, with
 * "ALL_NOTIFICATION" as the package, every app's. Each test seeds rows through a fresh
 * DatabaseHelper and opens the screen through open(). It then acts through list clicks, popup
 * menus, context items and dialog buttons. Results are checked in the list adapter, the store,
 * toasts, the clipboard, broadcasts and started intents. Host.idle or Host.await follows most
 * actions so the screen's queued work has finished before an assertion reads its result.
 */
package com.jalratec.nh.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.jalratec.nh.CommonApp;
import com.jalratec.nh.DatabaseHelper;
import com.jalratec.nh.Host;
import com.jalratec.nh.R;
import com.jalratec.nh.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import model.FilterEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppScreenTest {
    /**
     * A new helper per test, built on Host.app(); tests use it both to seed rows and to read back
     * what the screen wrote.
     */
    private DatabaseHelper store;

    @Before
    public void setUp() {
        // Host.start runs before the helper is built, since the helper takes Host.app() as its
        // context.
        Host.start();
        store = new DatabaseHelper(Host.app());
    }

    /**
     * Returns a time the given number of minutes before now in Host.STORED form; a larger count
     * gives an older row, so minutesAgo(400 - i) in a loop makes each later index newer.
     */
    private static String minutesAgo(int minutes) {
        return Host.STORED.format(new Date(System.currentTimeMillis() - minutes * 60_000L));
    }

    /**
     * Passes the package as "pkg" and the label as "app", runs the activity through setup, then
     * idles so the first page of rows is in the adapter before the caller reads it.
     */
    private static AppActivity open(String packageName, String label) {
        Intent intent = new Intent(Host.app(), AppActivity.class).putExtra("pkg", packageName).putExtra("app", label);
        AppActivity activity = Robolectric.buildActivity(AppActivity.class, intent).setup().get();
        Host.idle();
        return activity;
    }

    private static ListView list(AppActivity activity) {
        return activity.findViewById(R.id.nolist);
    }

    /**
     * Renders each adapter position with a null convert view, so rows outside the visible window
     * count too; returns the appname1 text of each row in adapter order.
     */
    private static List<String> titles(AppActivity activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list(activity).getAdapter().getCount(); i++) {
            titles.add(((TextView) list(activity).getAdapter().getView(i, null, list(activity)).findViewById(R.id.appname1)).getText().toString());
        }
        return titles;
    }

    /**
     * Uses getChildAt, so the position must be a row that is already laid out on screen.
     */
    private static void check(AppActivity activity, int position) {
        ((CheckBox) list(activity).getChildAt(position).findViewById(R.id.checked)).performClick();
    }


    /**
     * Clicks the button, takes the popup it showed and calls its item listener with the given item
     * directly, then idles so the action's work completes.
     */
    private static void popup(AppActivity activity, int button, int item) {
        activity.findViewById(button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        Host.idle();
    }

    @Test
    public void historyLoadsNewestFirstInPagesOfThreeHundred() {
        // 301 mail rows, t0 the oldest and t300 the newest, plus one chat row that the mail screen
        // must not show.
        for (int i = 0; i < 301; i++) {
            store.addNotification("com.example.mail", "t" + i, "x", minutesAgo(400 - i));
        }
        store.addNotification("com.example.chat", "other", "x", minutesAgo(0));
        AppActivity activity = open("com.example.mail", "Mail");

        // The first page holds 300 rows, newest first, so t300 heads the list and t0 is not yet
        // loaded.
        assertEquals(300, list(activity).getAdapter().getCount());
        assertEquals("t300", titles(activity).get(0));
        // The last visible row, 290 + 10 = 300, reaches the total of 300, which loads the next
        // page; it holds only t0, so the count becomes 301.
        activity.scrollListener.onScroll(list(activity), 290, 10, 300);
        Host.idle();
        assertEquals(301, list(activity).getAdapter().getCount());
        assertEquals("t0", titles(activity).get(300));
        // Reaching the end again, 291 + 10 = 301 of 301, finds no more rows and leaves the count
        // at 301.
        activity.scrollListener.onScroll(list(activity), 291, 10, 301);
        Host.idle();
        assertEquals(301, list(activity).getAdapter().getCount());

        // The all-apps screen also stops its first page at 300, out of 302 stored rows.
        assertEquals(300, list(open("ALL_NOTIFICATION", "All notifications")).getAdapter().getCount());
    }

    @Test
    public void rowsDetailsCopySearchAndInstallerLabels() throws Exception {
        Host.install("com.example.game", "Game", null, 0);
        // An installer row whose title is a package name is listed under that package's installed
        // label, so Game rather than the package name.
        store.addNotification("com.android.packageinstaller", "com.example.game", "Installed(com.example.game)", minutesAgo(2));
        String when = minutesAgo(1);
        store.addNotification("com.example.mail", "Ann", "Dinner at eight?", when);
        AppActivity installer = open("com.android.packageinstaller", "Installer");
        assertEquals(List.of("Game"), titles(installer));

        AppActivity activity = open("com.example.mail", "Mail");
        android.view.View row = list(activity).getAdapter().getView(0, null, list(activity));
        assertEquals("Dinner at eight?", ((TextView) row.findViewById(R.id.info1)).getText().toString());
        // A row click opens a details dialog; its message is the text, a blank line, then the date
        // as Utils.formatDate renders it.
        list(activity).performItemClick(row, 0, 0);
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Dinner at eight?\n\n" + Utils.formatDate(Host.STORED.parse(when), activity),
                shadowOf(details).getMessage().toString());
        // The positive button copies the title, a newline and the message to the clipboard, then
        // toasts "Copied".
        Host.press(details, DialogInterface.BUTTON_POSITIVE);
        ClipboardManager clipboard = Host.app().getSystemService(ClipboardManager.class);
        assertEquals("Ann\n" + shadowOf(details).getMessage(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        // Registers a launcher activity for the mail package so that the dialog's negative button
        // has an app to start.
        ComponentName main = new ComponentName("com.example.mail", "com.example.mail.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, launcher);
        list(activity).performItemClick(row, 0, 0);
        Host.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());

        // Bob's row gives the search something to leave out.
        store.addNotification("com.example.mail", "Bob", "Lunch", minutesAgo(0));
        AppActivity searched = open("com.example.mail", "Mail");
        RoboMenu menu = new RoboMenu(searched);
        // The options menu is built on a RoboMenu, where item id 1 holds the SearchView; the query
        // filters rows asynchronously, hence the wait until one row remains.
        searched.onCreateOptionsMenu(menu);
        ((SearchView) menu.findItem(1).getActionView()).setQuery("eight", false);
        Host.await(() -> titles(searched).size() == 1);
        assertEquals(List.of("Ann"), titles(searched));
        // Context item 0 at position 0 opens Ann's details, so positions refer to the filtered
        // list, not the full one.
        searched.onContextItemSelected(Host.contextItem(0, 0));
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("Dinner at eight?"));
    }

    @Test
    public void clearMenuAsksThenClearsOutdatedOutnumberedAllOrChecked() {
        // One mail row eight days old, 102 recent mail rows, and an old chat row that the mail
        // screen's clears must leave alone.
        store.addNotification("com.example.mail", "old", "x", minutesAgo(8 * 24 * 60));
        for (int i = 0; i < 102; i++) {
            store.addNotification("com.example.mail", "n" + i, "x", minutesAgo(200 - i));
        }
        store.addNotification("com.example.chat", "old", "x", minutesAgo(8 * 24 * 60));
        AppActivity activity = open("com.example.mail", "Mail");
        // Each clear runs in turn on the same screen; left holds the mail rows remaining after
        // each: the outdated clear drops the 8-day row (103 to 102), keeping the newest 100 drops
        // two more, the checked clear removes one, and clear all leaves none.
        int[] items = {R.id.clearOld, R.id.clearMx, R.id.clearSelected, R.id.clearAll};
        int[] left = {102, 100, 99, 0};
        for (int i = 0; i < items.length; i++) {
            // The row is checked just before clearSelected, so the earlier clears run with nothing
            // checked.
            if (items[i] == R.id.clearSelected) {
                check(activity, 0);
            }
            popup(activity, R.id.clear, items[i]);
            int before = store.countNotifications("com.example.mail");
            // Nothing is deleted until the confirm dialog's positive button; before > left shows
            // that each step removed rows.
            Host.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
            assertTrue(before > left[i]);
            assertEquals(left[i], store.countNotifications("com.example.mail"));
            assertEquals(left[i], list(activity).getAdapter().getCount());
            assertEquals("Cleared", ShadowToast.getTextOfLatestToast());
            List<Intent> broadcasts = shadowOf(Host.app()).getBroadcastIntents();
            // Each clear ends by sending a NOTIFICATION_REFRESH broadcast.
            assertEquals("NOTIFICATION_REFRESH", broadcasts.get(broadcasts.size() - 1).getAction());
        }
        // Only the old chat row is left in the whole store.
        assertEquals(1, store.countNotifications());
    }

    @Test
    public void allAppsScreenClearsEveryAppAndExcludesTheRowsOwnApp() {
        store.addNotification("com.example.mail", "old", "x", minutesAgo(8 * 24 * 60));
        store.addNotification("com.example.chat", "old", "x", minutesAgo(8 * 24 * 60));
        store.addNotification("com.example.chat", "Bob", "Lunch", minutesAgo(1));
        AppActivity activity = open("ALL_NOTIFICATION", "All notifications");
        // On the all-apps screen the outdated clear removes old rows of every app, leaving only
        // Bob's.
        popup(activity, R.id.clear, R.id.clearOld);
        Host.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, store.countNotifications());
        assertEquals(1, list(activity).getAdapter().getCount());

        // Context item 2 excludes the app that owns the row, here chat, not the screen's own
        // pseudo-package.
        activity.onContextItemSelected(Host.contextItem(2, 0));
        Host.idle();
        assertEquals(List.of("com.example.chat"), store.getExcludes());
    }

    @Test
    public void rowMenuAddsFiltersOnceOpensFiltersAndExcludes() {
        store.addNotification("com.example.mail", "Ann", "Weekly digest", minutesAgo(1));
        AppActivity activity = open("com.example.mail", "Mail");
        // The same pattern is added twice for the app and once as global; the app rule is stored
        // only once, and the global one under "all".
        for (boolean global : new boolean[]{false, false, true}) {
            activity.onContextItemSelected(Host.contextItem(3, 0));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The add-filter dialog comes prefilled with the row's text.
            assertEquals("Weekly digest", ((EditText) dialog.findViewById(R.id.patternValue)).getText().toString());
            ((CheckBox) dialog.findViewById(R.id.global)).setChecked(global);
            Host.press(dialog, DialogInterface.BUTTON_POSITIVE);
        }
        List<String> rules = new ArrayList<>();
        // getFilters for the app returns its own rules and the global ones, the app rule first.
        for (FilterEntry rule : store.getFilters("com.example.mail")) {
            rules.add(rule.getPackageName() + ":" + rule.getPattern());
        }
        assertEquals(List.of("com.example.mail:Weekly digest", "all:Weekly digest"), rules);

        // Context item 1 opens the filter list screen.
        activity.onContextItemSelected(Host.contextItem(1, 0));
        Intent filters = shadowOf(activity).getNextStartedActivity();
        assertEquals(FilterMainActivity.class.getName(), filters.getComponent().getClassName());
        // Context item 2 excludes the row's app, which shows both in the store and in
        // CommonApp.ignoredPackages.
        activity.onContextItemSelected(Host.contextItem(2, 0));
        Host.idle();
        assertTrue(store.isExcluded("com.example.mail"));
        assertEquals(List.of("com.example.mail"), CommonApp.ignoredPackages);

        // Options item 2 and the uninstall button each start ACTION_DELETE for the package.
        activity.onOptionsItemSelected(new RoboMenuItem(2));
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.mail", uninstall.getDataString());
        activity.findViewById(R.id.uninstall).performClick();
        assertEquals("package:com.example.mail", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void csvExportWritesCheckedEntriesOrElseEveryRowOfTheApp() throws Exception {
        // The first row holds a comma, quotes and a newline; the CSV wraps such fields in quotes
        // and doubles inner quotes.
        store.addNotification("com.example.mail", "Ann, Bob", "Say \"hi\"\nthen go", "2026-01-02 10:00:00");
        store.addNotification("com.example.mail", "Cy", "Plain", "2026-01-02 11:00:00");
        AppActivity activity = open("com.example.mail", "Mail");
        // Dates go into the CSV in the form Utils.formatDate shows them.
        String date = Utils.formatDate(Host.STORED.parse("2026-01-02 10:00:00"), activity);
        File all = new File(activity.getCacheDir(), "all.csv");
        File checked = new File(activity.getCacheDir(), "checked.csv");

        popup(activity, R.id.save, R.id.export_via_csv);
        // CSV export asks for a target with ACTION_CREATE_DOCUMENT; the picked Uri is fed back
        // through receiveResult, and the write is awaited by its toast.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        assertEquals("text/csv", pick.getType());
        assertTrue(pick.getStringExtra(Intent.EXTRA_TITLE).startsWith("notification-history-export-"));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(all)));
        Host.await(() -> "Export finished!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Export finished!", ShadowToast.getTextOfLatestToast());
        // Records are split only at a newline followed by "Mail,", because the first record holds
        // an embedded newline; the 10:00 row is the first record in the file.
        String[] rows = new String(Files.readAllBytes(all.toPath()), StandardCharsets.UTF_8).split("\n(?=Mail,)");
        assertEquals(2, rows.length);
        assertEquals("Mail,\"Ann, Bob\",\"Say \"\"hi\"\"\nthen go\"," + date, rows[0]);

        // The list is newest first, so position 1 is the 10:00 row, and only that checked row is
        // written, ending in a newline.
        check(activity, 1);
        ShadowToast.reset();
        popup(activity, R.id.save, R.id.export_via_csv);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(checked)));
        Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Mail,\"Ann, Bob\",\"Say \"\"hi\"\"\nthen go\"," + date + "\n",
                new String(Files.readAllBytes(checked.toPath()), StandardCharsets.UTF_8));

        ShadowToast.reset();
        popup(activity, R.id.save, R.id.export_via_csv);
        // A content Uri that no provider serves makes the write fail, and the screen toasts
        // "Export failed!".
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nowhere/x.csv")));
        Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Export failed!", ShadowToast.getTextOfLatestToast());
    }

    /** Shares from the Export button; the text, or the content of the file, that the chooser hands on. */
    private static String shared(AppActivity activity) throws Exception {
        popup(activity, R.id.save, R.id.export_via_share);
        Host.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The started activity is a chooser; the ACTION_SEND intent it wraps is in its
        // EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // A share carries either plain text in EXTRA_TEXT or a content Uri in EXTRA_STREAM, which
        // is read back through the resolver.
        if (send.hasExtra(Intent.EXTRA_TEXT)) {
            return send.getStringExtra(Intent.EXTRA_TEXT);
        }
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void shareSendsTextOrALongExportAsAFile() throws Exception {
        store.addNotification("com.example.mail", "Short", "note", minutesAgo(2));
        store.addNotification("com.example.mail", "Long", "y".repeat(90000), minutesAgo(1));
        AppActivity activity = open("com.example.mail", "Mail");

        // Position 1 is the older Short row; checked alone, its title and text appear joined as
        // "Shortnote".
        check(activity, 1);
        assertTrue(shared(activity).contains("Shortnote"));

        // Unchecks Short and checks Long, so the share holds only the 90000-character row, read
        // back through whichever path shared() finds.
        check(activity, 1);
        check(activity, 0);
        String shared = shared(activity);
        assertTrue(shared.contains("Long" + "y".repeat(90000)));
        assertTrue(!shared.contains("Shortnote"));
    }

    /** Runs the CSV export as the picker's callback does, on this thread; says whether a share followed. */
    private static boolean csvExportThenShared(AppActivity activity, File csv) {
        // Calls the static export directly, as the picker's result would, and idles so the write
        // finishes on this thread.
        AppActivity.exportToUri(activity, Uri.fromFile(csv));
        Host.idle();
        assertEquals("Export finished!", ShadowToast.getTextOfLatestToast());
        // True if any activity was started; a CSV export should start none.
        return shadowOf(activity).getNextStartedActivity() != null;
    }

    @Test
    public void csvExportOnlyWritesTheFileAndSharesEndWithTheStoreAddress() throws Exception {
        String footer = "Get it: https://play.google.com/store/apps/details?id=com.jalratec.nh";
        for (int i = 0; i < 301; i++) {
            store.addNotification("com.example.mail", "t" + i, "x", minutesAgo(400 - i));
        }
        store.addNotification("com.example.chat", "Cy", "Hi", minutesAgo(1));
        // With a single chat row, the CSV export starts nothing and the share still ends with the
        // footer.
        AppActivity few = open("com.example.chat", "Chat");
        assertFalse(csvExportThenShared(few, new File(few.getCacheDir(), "few.csv")));
        assertTrue(shared(few).endsWith(footer));

        AppActivity activity = open("com.example.mail", "Mail");
        File csv = new File(activity.getCacheDir(), "many.csv");
        // The CSV holds all 301 mail rows, one line each and none from chat, not just the 300
        // loaded into the list.
        assertFalse(csvExportThenShared(activity, csv));
        List<String> lines = Files.readAllLines(csv.toPath());
        assertEquals(301, lines.size());
        assertTrue(lines.stream().allMatch(line -> line.startsWith("Mail,t")));
        String shared = shared(activity);
        // The share opens with "Sent by" and the label, includes both t0 and t300, so it also
        // covers rows beyond the first page, and ends with the footer.
        assertTrue(shared.startsWith("Sent by Mail") && shared.contains("t0x") && shared.contains("t300x") && shared.endsWith(footer));
    }
}
