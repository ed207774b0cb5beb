package com.jalratec.nh;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalratec.nh.activities.NotificationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherStartsBehindTheLicenceRefusalAndListsAStoredEntry() {
        Host.start();
        new DatabaseHelper(Host.app()).addNotification("com.example.mail", "Hello", "World", "2026-01-02 10:00:00");

        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        Host.idle();

        assertTrue(activity.getApplication() instanceof CommonApp);
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(refusal.isShowing());
        assertEquals(activity.getString(R.string.unlicensed_dialog_title), shadowOf(refusal).getTitle().toString());

        ListView list = activity.findViewById(R.id.nolist);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("com.example.mail", ((TextView) row.findViewById(R.id.appname)).getText().toString());
        assertEquals("count: 1", ((TextView) row.findViewById(R.id.text)).getText().toString());
    }
}
