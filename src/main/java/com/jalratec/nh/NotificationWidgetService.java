/*
 * Hands each widget a NotificationWidgetFactory and holds the notifications list that the factory
 * and LoadRecentTask read, refill and replace.
 */
package com.jalratec.nh;

import android.content.Intent;
import android.widget.RemoteViewsService;

import java.util.List;

public class NotificationWidgetService extends RemoteViewsService
{
    List notifications;

    @Override
    public final RemoteViewsFactory onGetViewFactory(Intent intent)
    {
        return new NotificationWidgetFactory(this, getApplicationContext(), intent);
    }

}
