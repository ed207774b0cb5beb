/*
 * Background task that reads recent notifications from the database off the main thread, then
 * refills the widget service's shared list on the main thread.
 */
package com.jalratec.nh;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

final class LoadRecentTask extends AsyncTask<Integer, Void, ArrayList>
{

    final NotificationWidgetService service;
    private Context context;

    public LoadRecentTask(NotificationWidgetService service, Context context)
    {
        this.service = service;
        this.context = context;
    }

    @Override
    protected final ArrayList doInBackground(final Integer... array)
    {
        // array[0] is the maximum number of rows to read; NotificationWidgetFactory passes 10.
        return new DatabaseHelper(this.context).getRecentNotifications(array[0]);
    }

    @Override
    protected final void onPostExecute(final ArrayList o)
    {
        final ArrayList<Object> list = (ArrayList<Object>)o;
        final NotificationWidgetService service = this.service;
        // Clears and refills whatever list object the field holds when the task completes, instead
        // of assigning a new list.
        service.notifications.clear();
        service.notifications.addAll(list);
    }
}
