/*
 * Robolectric tests for the exclude list (ExcludeActivity), the app picker (AppMainActivity), the
 * filter list (FilterMainActivity), and a check that the listener stops recording an app once it
 * is excluded. Each test seeds DatabaseHelper, and sometimes installs packages through
 * Host.install, then builds the screen and idles. It reads the list through texts(), which renders
 * every adapter row and collects one TextView's text. search() drives the SearchView in options
 * item 1 and waits for the expected row count, since filtering completes asynchronously.
 */
package com.jalratec.nh.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.jalratec.nh.DatabaseHelper;
import com.jalratec.nh.Host;
import com.jalratec.nh.NotificationListener;
import com.jalratec.nh.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import model.FilterEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExcludeAndFilterTest {
    private DatabaseHelper store;

    @Before
    public void setUp() {
        Host.start();
        store = new DatabaseHelper(Host.app());
    }

    /**
     * Renders every adapter position with a null convert view, so rows outside the window count
     * too, and returns the given view's text for each row in order.
     */
    private static List<String> texts(ListView list, int viewId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(viewId)).getText().toString());
        }
        return texts;
    }


    private static void search(android.app.Activity activity, String query, ListView list, int size) throws Exception {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        ((SearchView) menu.findItem(1).getActionView()).setQuery(query, false);
        // Waits rather than idles, until the adapter holds exactly size rows.
        Host.await(() -> list.getAdapter().getCount() == size);
    }

    @Test
    public void excludeListShowsRemovesAndAddsApps() {
        // Mail is installed and chat is not, so the list shows Mail's label but chat's package
        // name; info2 shows packages in the order they were excluded.
        Host.install("com.example.mail", "Mail", null, 0);
        store.addExclude("com.example.mail");
        store.addExclude("com.example.chat");
        ExcludeActivity activity = Robolectric.buildActivity(ExcludeActivity.class).setup().get();
        Host.idle();
        ListView list = activity.findViewById(R.id.nolist);
        assertEquals(List.of("Mail", "com.example.chat"), texts(list, R.id.appname2));
        assertEquals(List.of("com.example.mail", "com.example.chat"), texts(list, R.id.info2));

        // Context item 0 at position 0 removes that exclusion from the list, the store and
        // CommonApp.ignoredPackages.
        activity.onContextItemSelected(Host.contextItem(0, 0));
        Host.idle();
        assertEquals(List.of("com.example.chat"), texts(list, R.id.info2));
        assertEquals(List.of("com.example.chat"), store.getExcludes());
        assertEquals(List.of("com.example.chat"), com.jalratec.nh.CommonApp.ignoredPackages);

        // The add button opens the app picker.
        activity.findViewById(R.id.add).performClick();
        assertEquals(AppMainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void appPickerListsSearchesSelectsAndExcludesCheckedAppsOnce() throws Exception {
        Host.install("com.example.mail", "Mail", null, 0);
        Host.install("com.example.chat", "Chat", null, 0);
        // Core is a system app and chat is already excluded, so neither is listed while
        // show_system is off.
        Host.install("com.example.core", "Core", null, ApplicationInfo.FLAG_SYSTEM);
        store.addExclude("com.example.chat");
        AppMainActivity activity = Robolectric.buildActivity(AppMainActivity.class).setup().get();
        Host.idle();
        ListView list = activity.findViewById(R.id.nolist);
        List<String> labels = texts(list, R.id.appname1);
        assertTrue(labels.contains("Mail"));
        assertTrue(!labels.contains("Chat") && !labels.contains("Core"));

        search(activity, "mail", list, 1);
        assertEquals(List.of("Mail"), texts(list, R.id.appname1));
        ((CheckBox) list.getChildAt(0).findViewById(R.id.checked)).performClick();
        activity.findViewById(R.id.clear).performClick();
        activity.findViewById(R.id.clear).performClick();
        Host.idle();
        assertEquals(List.of("com.example.chat", "com.example.mail"), store.getExcludes());
        // An empty query restores the full list, which is one row shorter than before because Mail
        // is now excluded.
        search(activity, "", list, labels.size() - 1);
        assertTrue(!texts(list, R.id.appname1).contains("Mail"));

        // With show_system on, a new picker lists Core as well.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("show_system", true).commit();
        AppMainActivity all = Robolectric.buildActivity(AppMainActivity.class).setup().get();
        Host.idle();
        ListView allList = all.findViewById(R.id.nolist);
        assertTrue(texts(allList, R.id.appname1).contains("Core"));
        // Options item 8 checks every row in the list.
        all.onOptionsItemSelected(new RoboMenuItem(8));
        for (int i = 0; i < allList.getAdapter().getCount(); i++) {
            assertTrue(((CheckBox) allList.getAdapter().getView(i, null, allList).findViewById(R.id.checked)).isChecked());
        }
    }

    @Test
    public void filterListShowsAddsOnceEditsSearchesAndDeletesRules() throws Exception {
        // The middle argument is the match count, shown as "matched N"; the chat rule belongs to
        // another app and is not listed.
        store.addFilter("com.example.mail", 3, "digest");
        store.addFilter("all", 1, "lottery");
        store.addFilter("com.example.chat", 0, "other");
        Intent intent = new Intent(Host.app(), FilterMainActivity.class).putExtra("pkg", "com.example.mail").putExtra("app", "Mail");
        FilterMainActivity activity = Robolectric.buildActivity(FilterMainActivity.class, intent).setup().get();
        Host.idle();
        ListView list = activity.findViewById(R.id.nolist);
        // App rules come before global ones; a global row is labelled "Global" and shows the
        // global icon.
        assertEquals(List.of("digest", "lottery"), texts(list, R.id.info1));
        assertEquals(List.of("matched 3", "matched 1"), texts(list, R.id.text1));
        View global = list.getAdapter().getView(1, null, list);
        assertEquals("Global", ((TextView) global.findViewById(R.id.appname1)).getText().toString());
        assertEquals(R.drawable.global, shadowOf(((ImageView) global.findViewById(R.id.icon1)).getDrawable()).getCreatedFromResId());

        // " sale " is added three times; it is trimmed to "sale" and stored once for the app and
        // once as global, placed after digest and after lottery.
        for (boolean isGlobal : new boolean[]{false, false, true}) {
            activity.findViewById(R.id.clear).performClick();
            Dialog add = ShadowDialog.getLatestDialog();
            ((EditText) add.findViewById(R.id.patternValue)).setText(" sale ");
            ((CheckBox) add.findViewById(R.id.global)).setChecked(isGlobal);
            Host.press(add, DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals(List.of("digest", "sale", "lottery", "sale"), texts(list, R.id.info1));
        List<String> owners = new ArrayList<>();
        for (FilterEntry rule : store.getFilters("com.example.mail")) {
            owners.add(rule.getPackageName());
        }
        assertEquals(List.of("com.example.mail", "com.example.mail", "all", "all"), owners);

        // Clicking position 2, the lottery rule, opens its edit dialog with Global checked.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
        Dialog view = ShadowDialog.getLatestDialog();
        assertEquals("lottery", ((EditText) view.findViewById(R.id.patternValue)).getText().toString());
        assertTrue(((CheckBox) view.findViewById(R.id.global)).isChecked());

        // Context item 1 at position 0 deletes the digest rule.
        activity.onContextItemSelected(Host.contextItem(1, 0));
        Host.idle();
        assertEquals(List.of("sale", "lottery", "sale"), texts(list, R.id.info1));

        // After searching "lot", position 0 is lottery, so the delete acts on the row of the
        // filtered list.
        search(activity, "lot", list, 1);
        assertEquals(List.of("lottery"), texts(list, R.id.info1));
        activity.onContextItemSelected(Host.contextItem(1, 0));
        Host.idle();
        assertFalse(store.hasFilter("all", "lottery"));
        assertTrue(store.hasFilter("com.example.mail", "sale"));

        // Without extras the screen shows only global rules, titled "global - Filters".
        FilterMainActivity withoutExtras = Robolectric.buildActivity(FilterMainActivity.class).setup().get();
        Host.idle();
        assertEquals("global - Filters", withoutExtras.getTitle().toString());
        ListView globalList = withoutExtras.findViewById(R.id.nolist);
        assertEquals(List.of("sale"), texts(globalList, R.id.info1));
        // Editing the rule's pattern and saving replaces it in place rather than adding a row.
        globalList.performItemClick(globalList.getAdapter().getView(0, null, globalList), 0, 0);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.patternValue)).setText("sales");
        Host.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("sales"), texts(globalList, R.id.info1));
    }

    @Test
    public void anExcludedAppIsNoLongerRecorded() {
        Host.app().getSharedPreferences("MyPrefs", 0).edit().putBoolean("firstTime", false).commit();
        NotificationListener listener = Robolectric.setupService(NotificationListener.class);
        // The first notification is recorded; the main screen's context item 2 on its row then
        // excludes the mail app.
        Host.post(listener, Host.notification("com.example.mail", 1, "Ann", "Dinner?"));
        NotificationActivity main = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        Host.idle();
        main.onContextItemSelected(Host.contextItem(2, 0));
        Host.idle();

        // A later notification from the excluded app is not stored, so the count stays at 1.
        Host.post(listener, Host.notification("com.example.mail", 2, "Bob", "Lunch?"));
        assertEquals(1, store.countNotifications("com.example.mail"));
    }
}
