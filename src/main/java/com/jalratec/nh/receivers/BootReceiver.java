/*
 * When it receives a broadcast and the enable_auto_purge preference is on, sets an exact alarm for
 * the current time that fires PurgeReceiver right away. PurgeReceiver then runs the purge and sets
 * the daily repeating alarm.
 */
package com.jalratec.nh.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.jalratec.nh.activities.SettingsActivity;

public class BootReceiver
extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        PendingIntent pendingIntent;
        int orientation = SettingsActivity.NO_ACTION;
        // The default is false, so nothing is scheduled if the preference was never saved.
        if (!(PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("enable_auto_purge", false))) return;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService("alarm");
        Intent intent2 = new Intent(context, PurgeReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent2, 67108864);
        alarmManager.setExactAndAllowWhileIdle(1, System.currentTimeMillis(), pendingIntent);

    }
}
