/*
 * Tests the home-screen widget and the crash handler. The widget test seeds the store, creates two
 * widgets through the shadow manager, and reads rows through the factory given by
 * NotificationWidgetService. It then checks that a stored notification, a "NOTIFICATION_REFRESH"
 * broadcast and the launch action each have their effect. The crash test puts a recording handler
 * in place before the app's onCreate, fires the default handler, and restores the original handler
 * at the end.
 */
package com.jalratec.nh;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.jalratec.nh.activities.NotificationActivity;
import com.jalratec.nh.widget.NotificationWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetAndCrashTest {
    private DatabaseHelper store;

    @Before
    public void setUp() {
        Host.start();
        store = new DatabaseHelper(Host.app());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aPlacedWidgetListsTheTenNewestEntriesAndRefreshesEveryWidget() {
        for (int i = 0; i < 11; i++) {
            // Minutes run 10:10 to 10:20, always two digits, so the eleven rows sort in posting
            // order. The install entry at 11:00 is newest, making 12 rows.
            store.addNotification("com.example.mail", "t" + i, "x" + i, "2026-01-02 10:" + (10 + i) + ":00");
        }
        Host.install("com.example.game", "Game", null, 0);
        store.addNotification("com.android.packageinstaller", "com.example.game", "Installed(com.example.game)", "2026-01-02 11:00:00");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(Host.app()));
        // Each update then builds a new view, so assertNotSame can detect that a widget was
        // updated.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        int[] ids = widgets.createWidgets(NotificationWidget.class, R.layout.notification, 2);

        NotificationWidgetService service = Robolectric.setupService(NotificationWidgetService.class);
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(
                new Intent(Host.app(), NotificationWidgetService.class).putExtra("appWidgetId", ids[0]));
        factory.onCreate();
        Host.idle();
        // Only the ten newest are listed: position 0 is the install entry, and position k after it
        // is t(11−k). So position 9 is t2, and t0 and t1 are left out.
        assertEquals(10, factory.getCount());
        View first = factory.getViewAt(0).apply(Host.app(), new FrameLayout(Host.app()));
        // The install entry shows the label of the package in its title, "Game", while its icon is
        // the notfound drawable.
        assertEquals("Game", text(first, R.id.no_title));
        assertEquals("Installed(com.example.game)", text(first, R.id.no_text));
        Drawable notFound = Host.app().getDrawable(R.drawable.notfound);
        Bitmap icon = ((BitmapDrawable) ((ImageView) first.findViewById(R.id.no_icon)).getDrawable()).getBitmap();
        assertTrue(icon.sameAs(((BitmapDrawable) notFound).getBitmap()));
        assertEquals("t2", text(factory.getViewAt(9).apply(Host.app(), new FrameLayout(Host.app())), R.id.no_title));

        List<View> before = new ArrayList<>();
        for (int id : ids) {
            before.add(widgets.getViewFor(id));
        }
        // Storing one notification updates both widgets. The factory still shows the old rows
        // until onDataSetChanged reloads them.
        Host.post(Robolectric.setupService(NotificationListener.class), Host.notification("com.example.chat", 1, "New", "entry"));
        for (int i = 0; i < ids.length; i++) {
            assertNotSame(before.get(i), widgets.getViewFor(ids[i]));
        }
        factory.onDataSetChanged();
        assertEquals("New", text(factory.getViewAt(0).apply(Host.app(), new FrameLayout(Host.app())), R.id.no_title));

        View refreshed = widgets.getViewFor(ids[1]);
        // The refresh broadcast is limited to the app's package, and by itself it updates the
        // widget again.
        Host.app().sendBroadcast(new Intent("NOTIFICATION_REFRESH").setPackage(Host.app().getPackageName()));
        Host.idle();
        assertNotSame(refreshed, widgets.getViewFor(ids[1]));

        Host.app().sendBroadcast(new Intent(Host.app(), NotificationWidget.class).setAction("ACTION_LAUNCH_MAIN"));
        Host.idle();
        assertEquals(NotificationActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUncaughtExceptionIsReportedByMailThenHandedOn() {
        List<Throwable> handedOn = new ArrayList<>();
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // The recording handler is set before onCreate, so the handler the app puts in place has
        // it as the one to hand errors on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        try {
            ((CommonApp) Host.app()).onCreate();
            RuntimeException boom = new RuntimeException("boom");

            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);

            Intent report = shadowOf(Host.app()).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, report.getAction());
            // The report's text starts with the exception's string form, class then message.
            assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).startsWith("java.lang.RuntimeException: boom"));
            // NEW_TASK is needed because the mail activity is started from the application
            // context, not from an activity.
            assertTrue((report.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            // The original throwable reaches the earlier handler once, after the report is
            // started.
            assertEquals(List.of(boom), handedOn);
        } finally {
            // Restoring the handler keeps the test's recorder from catching errors in later tests.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
