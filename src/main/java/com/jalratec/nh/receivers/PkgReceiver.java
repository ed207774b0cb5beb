/*
 * Records package installs, removals and replacements as history entries when
 * enable_history_record is on. The broadcast action is mapped to a localized message, and the
 * package name from the intent data is appended to it. The text is then enqueued through
 * NotificationJobService under the package installer's package name. Any other action is ignored.
 */
package com.jalratec.nh.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.jalratec.nh.NotificationJobService;
import com.jalratec.nh.R;

public class PkgReceiver
extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_history_record", false)) {
            return;
        }
        int messageId;
        if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
            messageId = R.string.package_added;
        } else if (intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
            messageId = R.string.package_removed;
        } else if (intent.getAction().equals("android.intent.action.PACKAGE_REPLACED")) {
            messageId = R.string.package_replaceded;
        } else {
            return;
        }
        String message = context.getString(messageId);
        // Package broadcasts carry data in the form package:name. Dropping the scheme leaves e.g.
        // com.example.app, so the stored text becomes message(com.example.app).
        String packageName = intent.getData().toString().replace("package:", "");
        String text = message + "(" + packageName + ")";
        NotificationJobService.enqueueAdd(context, "com.android.packageinstaller", packageName, text);
    }
}
