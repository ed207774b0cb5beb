/*
 * Home-screen widget that shows a list backed by NotificationWidgetService and opens
 * NotificationActivity on tap. onUpdate binds each widget's list to the service and installs a
 * click template that broadcasts ACTION_LAUNCH_MAIN back to this provider. onReceive handles that
 * action by starting the activity, and handles NOTIFICATION_REFRESH by rerunning onUpdate for
 * every placed widget.
 */
package com.jalratec.nh.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.jalratec.nh.NotificationWidgetService;
import com.jalratec.nh.R;
import com.jalratec.nh.activities.NotificationActivity;
import com.jalratec.nh.activities.SettingsActivity;

public class NotificationWidget
extends AppWidgetProvider {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Calling super first keeps the standard widget broadcasts routed to onUpdate and the
        // other provider callbacks.
        super.onReceive(context, intent);
        intent.getAction();
        int orientation = SettingsActivity.NO_ACTION;
        if ("NOTIFICATION_REFRESH".equals(intent.getAction())) {
            // refresh
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName componentName = new ComponentName(context.getPackageName(), NotificationWidget.class.getName());
            // Looks up every placed instance of this provider, so a refresh updates all of them.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            onUpdate(context, appWidgetManager, appWidgetIds);
        } else if ("ACTION_LAUNCH_MAIN".equals(intent.getAction())) {
            Intent launchIntent = new Intent(context, NotificationActivity.class);
            // react to ACTION_LAUNCH_MAIN
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        }
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        int orientation = SettingsActivity.NO_ACTION;
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        int length = appWidgetIds.length;
        int i = 0;
        while (i < length) {
            int index = i;
            // i is reused to hold the widget id for the rest of the body, while index keeps the
            // loop position and is restored into i at the end.
            i = appWidgetIds[i];
            int orientation1 = SettingsActivity.NO_ACTION;
            // assign remote adapter
            Intent intent = new Intent(context, NotificationWidgetService.class);
            intent.putExtra("appWidgetId", i);
            // Encoding the intent into its own data URI makes each widget's intent distinct.
            // Extras alone do not change Intent.filterEquals, so without this the widgets would
            // share one adapter binding.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification);
            remoteViews.setRemoteAdapter(i, R.id.notifyListView, intent);
            // set onItemClickListener
            int pendingFlag = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            Intent firstIntent = new Intent(context, NotificationWidget.class);
            firstIntent.setAction("ACTION_LAUNCH_MAIN");
            firstIntent.putExtra("appWidgetId", i);
            // Same reason: the data makes each widget's PendingIntent distinct even though every
            // one uses request code 0.
            firstIntent.setData(Uri.parse(firstIntent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent firstPending = PendingIntent.getBroadcast(context, 0, firstIntent, pendingFlag);
            remoteViews.setPendingIntentTemplate(R.id.notifyListView, firstPending);
            // performUpdate
            appWidgetManager.updateAppWidget(i, remoteViews);
            // Makes the list reload its rows from the service, instead of only applying the new
            // RemoteViews.
            appWidgetManager.notifyAppWidgetViewDataChanged(i, R.id.notifyListView);
            i = index + 1;
        }
    }
}
