/*
 * Checks what gets recorded. Notifications reach NotificationListener, and the other inputs are a
 * purge trigger, a package-added broadcast and accessibility window events. Recorded entries are
 * then read back through DatabaseHelper. Storing happens in scheduled jobs, so each input goes
 * through Host.post or is followed by Host.runJobs before the store is read. The "All run" test
 * instead queues several jobs first and runs them together.
 */
package com.jalratec.nh;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.accessibility.AccessibilityEvent;

import com.jalratec.nh.receivers.PkgReceiver;
import com.jalratec.nh.receivers.PurgeReceiver;
import com.jalratec.nh.widget.NotificationWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import model.FilterEntry;
import model.NotificationEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private NotificationListener listener;
    private DatabaseHelper store;

    @Before
    public void setUp() {
        Host.start();
        listener = Robolectric.setupService(NotificationListener.class);
        store = new DatabaseHelper(Host.app());
    }

    /**
     * Returns up to ten entries, newest first. In the dialog test the first window shown is at
     * index 2.
     */
    private ArrayList<NotificationEntry> stored() {
        return store.getRecentNotifications(10);
    }

    @Test
    public void aPostedNotificationIsStoredByTheJobItSchedules() {
        Host.post(listener, Host.notification("com.example.mail", 1, Host.builder()
                .setContentTitle("Ann").setContentText("Dinner?").setSubText("Inbox")
                .setStyle(new Notification.InboxStyle().setBigContentTitle("Ann (2)").addLine("Dinner?").addLine("At eight"))));

        NotificationEntry entry = stored().get(0);
        assertEquals("com.example.mail", entry.getPackageName());
        // The inbox style's big title replaces the content title. The text joins content text, sub
        // text and each inbox line with newlines.
        assertEquals("Ann (2)", entry.getTitle());
        assertEquals("Dinner?\nInbox\nDinner?\nAt eight", entry.getText());
        List<Intent> broadcasts = shadowOf(Host.app()).getBroadcastIntents();
        // The last broadcast after storing is an explicit widget update aimed at
        // NotificationWidget.
        Intent update = broadcasts.get(broadcasts.size() - 1);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertEquals(NotificationWidget.class.getName(), update.getComponent().getClassName());
    }

    @Test
    public void eachNewNotificationIsStoredOnceWhateverItsIdOrTextStyle() {
        SpannableString styled = new SpannableString("Ann");
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 3, 0);
        Host.post(listener, Host.notification("com.example.mail", 1, Host.builder().setContentTitle(styled).setContentText("Dinner?")));
        Host.post(listener, Host.notification("com.example.chat", 1, "Bob", "Done"));
        Host.post(listener, Host.notification("com.example.mail", 1, "Ann", "At eight"));
        // The same package, id and text a second time adds nothing. A different package or text
        // with the same id 1 is kept, giving 3 entries, 2 of them from mail.
        Host.post(listener, Host.notification("com.example.mail", 1, "Ann", "At eight"));

        assertEquals(3, store.countNotifications());
        assertEquals(2, store.countNotifications("com.example.mail"));
        // Index 2 is the oldest of the three, which is the bold title, stored as the plain "Ann".
        assertEquals("Ann", stored().get(2).getTitle());
    }

    @Test
    public void bigTextReplacesTheGatheredTextAndEmptyOrOwnNotificationsAreSkipped() {
        Host.post(listener, Host.notification("com.example.news", 1, Host.builder().setContentTitle("News")
                .setContentText("Short").setStyle(new Notification.BigTextStyle().bigText("The whole story"))));
        Host.post(listener, Host.notification("com.example.news", 2, Host.builder()));
        Host.post(listener, Host.notification(Host.app().getPackageName(), 3, "Own", "Skipped"));

        assertEquals(1, stored().size());
        assertEquals("The whole story", stored().get(0).getText());
    }

    @Test
    public void excludedAppsAndFilteredNotificationsAreNotStored() {
        store.addExclude("com.example.ads");
        // The invalid pattern "(unclosed" is stored first. The "sale" rule after it must still
        // match, so a bad pattern does not stop the other rules.
        store.addFilter("com.example.shop", 0, "(unclosed");
        store.addFilter("com.example.shop", 0, "sale");
        store.addFilter("all", 0, "lottery");

        Host.post(listener, Host.notification("com.example.ads", 1, "Ad", "Buy now"));
        Host.post(listener, Host.notification("com.example.shop", 2, "Big sale", "Today"));
        Host.post(listener, Host.notification("com.example.chat", 3, "Win", "The lottery"));
        // Only "Order" passes: ads is excluded, "Big sale" hits shop's rule, and "The lottery"
        // hits the rule for "all", which applies to any package.
        Host.post(listener, Host.notification("com.example.shop", 4, "Order", "Shipped"));

        assertEquals(1, stored().size());
        assertEquals("Order", stored().get(0).getTitle());
        int ownMatches = 0;
        int globalMatches = 0;
        // Shop's filter list also holds the "all" rule, since the lottery count is read from it.
        // Each rule that blocked one notification counts 1.
        for (FilterEntry rule : store.getFilters("com.example.shop")) {
            if (rule.getPattern().equals("sale")) {
                ownMatches = rule.getMatchCount();
            } else if (rule.getPattern().equals("lottery")) {
                globalMatches = rule.getMatchCount();
            }
        }
        assertEquals(1, ownMatches);
        assertEquals(1, globalMatches);
    }

    @Test
    public void jobsScheduledBeforeAnyRunsAllRun() {
        store.addNotification("com.example.old", "Old", "x", "2020-01-01 10:00:00");
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("enable_auto_purge", true).commit();
        new PurgeReceiver().onReceive(Host.app(), new Intent());
        // Calling onNotificationPosted directly, not through Host.post, leaves both jobs queued
        // behind the purge job. The single runJobs then runs all three: the 2020 row is purged and
        // both new entries are kept.
        listener.onNotificationPosted(Host.notification("com.example.mail", 1, "Ann", "Dinner?"));
        listener.onNotificationPosted(Host.notification("com.example.chat", 2, "Bob", "Done"));
        Host.runJobs();

        assertEquals(2, store.countNotifications());
        assertEquals(1, store.countNotifications("com.example.mail"));
        assertEquals(1, store.countNotifications("com.example.chat"));
    }

    @Test
    public void theRecentHistoryNotificationIsShownAndHidden() {
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("show_recent", true).commit();
        Host.post(listener, Host.notification("com.example.mail", 1, "Ann", "Dinner?"));
        Host.post(listener, Host.notification("com.example.chat", 2, "Bob", "Done"));

        NotificationManager manager = Host.app().getSystemService(NotificationManager.class);
        // 8983 is the id of the recent-history notification. Its text is the newest entry's title
        // and text, and it holds one line per stored entry.
        Notification recent = shadowOf(manager).getNotification(8983);
        assertEquals("notification_history_channel_1", recent.getChannelId());
        assertEquals("Bob Done", recent.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, recent.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);

        // The hide action cancels that notification. The show action posts it again from the
        // store, still led by the newest entry.
        NotificationJobService.scheduleJob(Host.app(), "com.jalratec.nhfree.action.hide", null, null, null);
        Host.runJobs();
        assertNull(shadowOf(manager).getNotification(8983));
        NotificationJobService.scheduleJob(Host.app(), "com.jalratec.nhfree.action.show", null, null, null);
        Host.runJobs();
        assertEquals("Bob Done", shadowOf(manager).getNotification(8983).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void packageChangesAreStoredOnlyWithHistoryRecordOn() {
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"));
        new PkgReceiver().onReceive(Host.app(), added);
        // With enable_history_record off, the install is dropped even after its job runs.
        Host.runJobs();
        assertTrue(stored().isEmpty());

        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("enable_history_record", true).commit();
        new PkgReceiver().onReceive(Host.app(), added);
        Host.runJobs();
        NotificationEntry entry = stored().get(0);
        // The install is stored under the installer's package name, with the new package as title
        // and "Installed(pkg)" as text.
        assertEquals("com.android.packageinstaller", entry.getPackageName());
        assertEquals("com.example.game", entry.getTitle());
        assertEquals("Installed(com.example.game)", entry.getText());
    }

    private void showWindow(AccessibilityService service, String packageName, String className, String... lines) {
        // Builds a window-change event whose text holds the given lines. Jobs run after each
        // event, so every window is stored before the next arrives.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(packageName);
        event.setClassName(className);
        for (String line : lines) {
            event.getText().add(line);
        }
        service.onAccessibilityEvent(event);
        Host.runJobs();
    }

    @Test
    public void dialogsAreStoredUnderTheirOwnLabels() {
        ProJBService service = Robolectric.setupService(ProJBService.class);
        // Five windows, three stored. A phone dialog is stored as USSD, an mms class-zero screen
        // as class zero, and another app's AlertDialog as a dialog. A non-dialog class and the
        // app's own ProgressDialog are skipped.
        showWindow(service, "com.android.phone", "android.app.AlertDialog", "Balance", "12.00");
        showWindow(service, "com.android.mms", "com.android.mms.ui.ClassZeroActivity", "Flash message");
        showWindow(service, "com.example.app", "android.app.AlertDialog", "Are you sure?");
        showWindow(service, "com.example.app", "android.widget.FrameLayout", "Not a dialog");
        showWindow(service, Host.app().getPackageName(), "android.app.ProgressDialog", "Please wait");

        ArrayList<NotificationEntry> entries = stored();
        assertEquals(3, entries.size());
        NotificationEntry ussd = entries.get(2);
        // The phone dialog is stored under a package of its own. Its title is the first line, and
        // all lines are joined with newlines.
        assertEquals("com.jalratec.dummy.ussd", ussd.getPackageName());
        assertEquals("Balance", ussd.getTitle());
        assertEquals("Balance\n12.00", ussd.getText());
        assertEquals("USSD messages", ussd.getName());
        assertEquals("Class zero messages", entries.get(1).getName());
        assertEquals("Dialog messages", entries.get(0).getName());
    }
}
