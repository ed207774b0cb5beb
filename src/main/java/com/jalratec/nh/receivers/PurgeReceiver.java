/*
 * When enable_auto_purge is on, re-arms itself with an inexact repeating alarm and schedules a
 * purge job through NotificationJobService. Each firing therefore pushes the next run to one day
 * later.
 */
package com.jalratec.nh.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.jalratec.nh.NotificationJobService;
import com.jalratec.nh.activities.SettingsActivity;

public class PurgeReceiver
extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        int orientation = SettingsActivity.NO_ACTION;
        boolean autoPurge = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_auto_purge", false);
        if (!(autoPurge)) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService("alarm");
        Intent purgeIntent = new Intent(context, PurgeReceiver.class);
        // Request code 0 and the same target component give the same PendingIntent each time.
        // FLAG_UPDATE_CURRENT reuses it, so re-arming replaces the earlier alarm instead of adding
        // another.
        int flag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, purgeIntent, flag);
        long now = System.currentTimeMillis();
        // 86400000 ms is 24 hours, so the first run is one day from now and later runs follow
        // roughly daily.
        alarmManager.setInexactRepeating(0, now + 86400000L, 86400000L, pendingIntent);
        NotificationJobService.scheduleJob(context, "com.jalratec.nhfree.action.purge", null, null, null);
    }
}
