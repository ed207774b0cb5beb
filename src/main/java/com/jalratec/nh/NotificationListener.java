/*
 * Listens to notifications posted by other apps, builds a title and a detail text for each, and
 * hands them to NotificationJobService as add jobs. The detail text joins the standard text
 * extras, the text lines and any strings pulled by reflection from the notification's RemoteViews.
 * A BigTextStyle template makes the big text replace all of that. An in-memory map keyed by
 * package, id, title and detail text suppresses repeats seen within the last day. Exceptions in
 * the callback are swallowed, so a notification that fails processing is dropped and the listener
 * keeps running.
 */
package com.jalratec.nh;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class NotificationListener extends NotificationListenerService {

    /**
     * Maps each notification recorded, by app, id, title and text, to the time it was first seen.
     */
    private HashMap recentlyPostedIds = new HashMap();

    public NotificationListener() {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Turns a value into display text. Strings and other char sequences come back as text, numbers
     * and booleans through toString, dates as yyyy-MM-dd HH:mm:ss in the default locale, and
     * object arrays through deepToString. Anything else, such as an int array or a Bitmap, yields
     * null so callers skip it.
     */
    private static String valueToString(Object value) {
        if (value == null)
            return null;

        if (value instanceof String)
            return (String) value;
        if (value instanceof CharSequence)
            return value.toString();
        if (value instanceof Number || value instanceof Boolean)
            return value.toString();
        if (value instanceof Date)
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format((Date) value);

        if (value instanceof Object[])
            return Arrays.deepToString((Object[]) value);

        return null;
    }

    /**
     * Reads the mActions list of a RemoteViews by reflection and appends each non-empty field
     * value of each action, one per line. Only fields declared on the action's own class are read,
     * not inherited ones. A reflection failure stops extraction but keeps what was gathered so
     * far, and the trimmed result may be empty.
     */
    private static String extractRemoteViewText(RemoteViews remoteViews) {
        StringBuilder sb = new StringBuilder();

        try {
            java.lang.reflect.Field[] actionsFields = remoteViews.getClass().getDeclaredFields();

            for (java.lang.reflect.Field field : actionsFields) {
                // If no field has this name, nothing is appended and the result is an empty
                // string.
                if (field.getName().equals("mActions")) {
                    field.setAccessible(true);
                    java.util.ArrayList actions = (java.util.ArrayList) field.get(remoteViews);

                    for (Object action : actions) {
                        java.lang.reflect.Field[] subFields = action.getClass().getDeclaredFields();


                        for (java.lang.reflect.Field subField : subFields) {
                            subField.setAccessible(true);
                            String name = subField.getName();

                            if (!name.equals("bitmap") &&       // Skip icons & pictures.
                                    !name.equals("methodName")) {   // Skip junk.
                                String output = valueToString(subField.get(action));
                                if (output != null && !output.isEmpty()) {
                                    sb.append(output).append("\n");
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sb.toString().trim();
    }

    /**
     * Runs on every post, including updates to an existing notification. The title prefers
     * EXTRA_TITLE_BIG and falls back to EXTRA_TITLE, and it is an empty string when neither is
     * set.
     */
    @Override
    public final void onNotificationPosted(StatusBarNotification sbn)
    {
        try
        {
            final String packageName = sbn.getPackageName();
            // Skip if it's our own notifications
            if (this.getPackageName().equalsIgnoreCase(packageName))
                return;

            // The notification id is part of the dedupe key, so the same title and text under a
            // new id count as a new notification.
            int id = sbn.getId();
            long currentTime = System.currentTimeMillis();
            // Notifications are remembered for one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
            long keepTime = 24*60*60*1000L;
            // Entries older than a day are purged before the lookup, so a repeated notification is
            // accepted again after a day.
            Iterator it = recentlyPostedIds.entrySet().iterator();
            while(it.hasNext()) {
                Map.Entry e = (Map.Entry)it.next();
                // Ages are compared in milliseconds with a strict greater-than, so an entry
                // exactly 86,400,000 ms old is still kept.
                if ((currentTime - ((Long)e.getValue()).longValue()) > keepTime) {
                    it.remove();
                }
            }
            Notification notification = sbn.getNotification();
            Bundle extras = notification.extras;

            String title = "";
            String bigTitleText = valueToString(extras.getCharSequence(Notification.EXTRA_TITLE_BIG));
            if (bigTitleText != null)
            {
                title = valueToString(extras.getCharSequence(Notification.EXTRA_TITLE_BIG));
            }
            // A big title that is present but empty also falls through to the normal title.
            if (title.length() <= 0)
            {
                String titleText = valueToString(extras.getCharSequence(Notification.EXTRA_TITLE));
                if (titleText != null)
                {
                    title = valueToString(extras.getCharSequence(Notification.EXTRA_TITLE));
                }
            }

            String text = "";
            String stext = null;
            // Collects each non-empty field followed by a newline, in the order text, sub text,
            // big text, summary text, info text, then text lines; for example text Hi and sub text
            // Bob give "Hi\nBob\n" before trimming.
            StringBuilder sblist = new StringBuilder();
            stext = valueToString(extras.getCharSequence(Notification.EXTRA_TEXT));
            if (stext != null)
            {
                text = stext;
            }
            if (text.length() > 0)
            {
                sblist.append(text + "\n");
            }
            // text is reset to empty when a field is absent, so the previous field's value is not
            // appended a second time.
            stext = valueToString(extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
            if (stext != null)
            {
                text = stext;
            }
            else
            {
                text = "";
            }
            if (text.length() > 0)
            {
                sblist.append(text + "\n");
            }

            stext = valueToString(extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
            if (stext != null)
            {
                text = stext;
            }
            else
            {
                text = "";
            }
            if (text.length() > 0)
            {
                sblist.append(text + "\n");
            }

            stext = valueToString(extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));
            if (stext != null)
            {
                text = stext;
            }
            else
            {
                text = "";
            }
            if (text.length() > 0)
            {
                sblist.append(text + "\n");
            }

            stext = valueToString(extras.getCharSequence(Notification.EXTRA_INFO_TEXT));
            if (stext != null)
            {
                text = stext;
            }
            else
            {
                text = "";
            }
            if (text.length() > 0)
            {
                sblist.append(text + "\n");
            }
            // Inbox-style lines are appended as given, without the empty check used for the single
            // fields.
            CharSequence[] textLines = extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
            if (textLines != null)
            {
                for (CharSequence textLine : textLines) {
                    sblist.append(textLine + "\n");
                }
            }
            String detailText = sblist.toString().trim();
            android.widget.RemoteViews contentView;
            android.widget.RemoteViews bigContentView;
            android.widget.RemoteViews headsUpContentView;
            contentView = notification.contentView;
            bigContentView = notification.bigContentView;
            headsUpContentView = notification.headsUpContentView;
            // Custom views add more text. The big view is used when present, otherwise the normal
            // view, and the heads-up view is added on top; each piece is joined with a newline.
            if ((contentView != null) || (bigContentView != null) || (headsUpContentView != null))
            {
                if (bigContentView != null)
                {
                    text = extractRemoteViewText(bigContentView);
                    if (detailText.length() <= 0)
                    {
                        detailText = text;
                    }
                    else
                    {
                        detailText = detailText + "\n" + text;
                    }
                }
                else
                {
                    if (contentView != null)
                    {
                        text = extractRemoteViewText(contentView);
                        if (detailText.length() <= 0)
                        {
                            detailText = text;
                        }
                        else
                        {
                            detailText = detailText + "\n" + text;
                        }
                    }
                }
                if (headsUpContentView != null)
                {
                    text = extractRemoteViewText(headsUpContentView);
                    if (detailText.length() > 0)
                    {
                        detailText = detailText + "\n" + text;
                    }
                    else
                    {
                        detailText = text;
                    }
                }
            }
            // A BigTextStyle template overrides everything gathered above with the raw big text,
            // dropping the other extras and the view text for such notifications.
            if (extras.containsKey(Notification.EXTRA_TEMPLATE)) {
                String pt = extras.getString(Notification.EXTRA_TEMPLATE);
                if ((pt != null)
                        && (pt.equals(Notification.BigTextStyle.class.getName()))) {
                    CharSequence cs = extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
                    if (cs != null) {
                        detailText = cs.toString();
                    }
                }
            }

            // A notification with neither a title nor a detail text is ignored entirely and is not
            // recorded for dedupe.
            if (!((detailText.length() > 0) || (title.length() > 0)))
            {
                return;
            }
            // For example, a package a.b with id 7, title Mail and detail Hi forms the key
            // a.b|7|Mail|Hi.
            String postedKey = packageName + "|" + id + "|" + title + "|" + detailText;
            if (recentlyPostedIds.containsKey(postedKey)) {
                // this notification was already handled within the last day, leave.
                return;
            }
            // record it and continue processing.
            recentlyPostedIds.put(postedKey, System.currentTimeMillis());

            // An empty title is sent as No Title and a blank detail as empty, so the job's
            // non-empty checks pass; the detail is trimmed once more before sending.
            NotificationJobService.enqueueAdd(this, packageName, (title.length() <= 0) ? "No Title" : title, (detailText.trim().length() <= 0) ? "empty" : detailText.trim());
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Removals are ignored, so dismissing a notification leaves the stored history unchanged.
     */
    @Override
    public final void onNotificationRemoved(StatusBarNotification sbn)
    {
    }
}
