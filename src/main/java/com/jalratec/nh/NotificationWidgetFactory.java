/*
 * Supplies the rows of the collection widget from the notifications list held by
 * NotificationWidgetService. onCreate starts with an empty list and loads up to ten entries in the
 * background, while onDataSetChanged reloads them synchronously. getCount and getViewAt read
 * whichever list the field currently holds. Each row shows the source app's icon, the title, the
 * text and the formatted time, with app names and icons taken from the CommonApp cache.
 */
package com.jalratec.nh;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;

import model.AppInfo;
import model.NotificationEntry;

public final class NotificationWidgetFactory implements RemoteViewsService.RemoteViewsFactory
{

    final NotificationWidgetService service;

    private Context context;


    public NotificationWidgetFactory(NotificationWidgetService service, Context context, final Intent intent)
    {
        this.service = service;
        this.context = context;
        intent.getIntExtra("appWidgetId", 0);
    }

    @Override
    public final int getCount()
    {
        return this.service.notifications.size();
    }

    @Override
    public final long getItemId(int index)
    {
        // The position is used as the id, so hasStableIds returns false.
        return index;
    }

    @Override
    public final RemoteViews getLoadingView()
    {
        return null;
    }

    @Override
    public final RemoteViews getViewAt(int i)
    {
        Drawable bitmapDrawable = null;
        // Position -1 and an empty or null list produce no row view.
        if (i == -1)
        {
            return null;
        }
        if ((this.service.notifications == null) || (this.service.notifications.size() == 0))
        {
            return null;
        }
        RemoteViews remoteViews = new RemoteViews(this.context.getPackageName(), R.layout.widget_item);
        NotificationEntry entry = (NotificationEntry)this.service.notifications.get(i);
        String appPackage = entry.getPackageName();
        String title = entry.getTitle();
        String content = entry.getText();
        String timeString = Utils.formatDate(entry.getDate(), this.context);

        AppInfo appInfo = CommonApp.getAppInfo(this.context, appPackage);
        if (appInfo != null)
        {
            bitmapDrawable = appInfo.getIcon();
        }
        else
        {
            bitmapDrawable = null;
        }
        // For package-installer notifications the title is treated as a package name and replaced
        // by that app's label. Because getAppInfo falls back to its argument, a title that is not
        // an installed package stays unchanged.
        if (appPackage.equalsIgnoreCase("com.android.packageinstaller"))
        {
            AppInfo appInfo2 = CommonApp.getAppInfo(this.context, title);
            if (appInfo2 != null)
            {
                title = appInfo2.getName();
            }
            else
            {
                title = "";
            }
        }
        if (bitmapDrawable == null)
        {
            try
            {
                bitmapDrawable = this.context.getResources().getDrawable(R.drawable.notfound);
            }
            catch (Exception ex)
            {
            }
        }
        if (bitmapDrawable != null)
        {
            Bitmap b;
            // A non-bitmap drawable, such as an adaptive icon, is drawn onto a new ARGB_8888
            // bitmap at its intrinsic size, because setImageViewBitmap needs a Bitmap.
            if (bitmapDrawable instanceof BitmapDrawable)
            {
                b = ((BitmapDrawable) bitmapDrawable).getBitmap();
            }
            else
            {
                b = Bitmap.createBitmap(bitmapDrawable.getIntrinsicWidth(), bitmapDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(b);
                bitmapDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                bitmapDrawable.draw(canvas);
            }
            remoteViews.setImageViewBitmap(R.id.no_icon, b);
        }
        remoteViews.setTextViewText(R.id.no_title, title);
        remoteViews.setTextViewText(R.id.no_text, content);
        remoteViews.setTextViewText(R.id.no_time, timeString);
        // An empty fill-in intent lets a click on the row use the collection's pending-intent
        // template without adding any extras.
        remoteViews.setOnClickFillInIntent(R.id.widget_frame, new Intent());
        return remoteViews;
    }

    @Override
    public final int getViewTypeCount()
    {
        return 1;
    }

    @Override
    public final boolean hasStableIds()
    {
        return false;
    }

    @Override
    public final void onCreate()
    {
        // The empty list is set first so getCount works at once; LoadRecentTask later fills this
        // same list in place with up to ten entries.
        this.service.notifications = new ArrayList();
        new LoadRecentTask(this.service, this.context).execute(10);
    }

    @Override
    public final void onDataSetChanged()
    {
        // onDataSetChanged may block, so the database is read directly here and the field is
        // replaced with a new list of up to ten entries.
        this.service.notifications = new DatabaseHelper(this.context).getRecentNotifications(10);
    }

    @Override
    public final void onDestroy()
    {
    }

}
