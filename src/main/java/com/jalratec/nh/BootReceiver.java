/*
 * On any broadcast it receives, if the "enable_auto_purge" preference is true (default false), it
 * schedules a broadcast to PurgeReceiver at the current time. API 23 and later use
 * setExactAndAllowWhileIdle, API 19 to 22 use setExact, and older versions set a repeating daily
 * alarm.
 */
package com.jalratec.nh;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalratec.nh.receivers.PurgeReceiver;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("enable_auto_purge", false)) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent i = new Intent(context, PurgeReceiver.class);
            // Request code 0 and a fixed intent yield a matching PendingIntent each time, so a new
            // alarm replaces the earlier one instead of adding to it.
            PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
            if (android.os.Build.VERSION.SDK_INT >= 23) {
                // RTC is not a wakeup type, so a sleeping device gets the alarm when it next
                // wakes.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC, System.currentTimeMillis(), pi);
            }
            else if (android.os.Build.VERSION.SDK_INT >= 19) {
                am.setExact(AlarmManager.RTC, System.currentTimeMillis(), pi);
            }
            else {
                // Only this branch repeats; the newer-API branches fire once.
                am.setRepeating(AlarmManager.RTC,
                        System.currentTimeMillis(),
                        AlarmManager.INTERVAL_DAY, pi);
            }
        }
    }

}
