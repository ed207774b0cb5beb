package com.jalratec.nh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.format.DateFormat;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;

/**
 * The app's date, launch and backup helpers.
 */
public final class Utils {
    /**
     * The date and time in the device's date and time formats, as the lists show it and searches
     * match it.
     */
    public static String formatDate(Date date, Context context) {
        return DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }

    /**
     * Opens the app: its launch intent, or else its app details screen.
     */
    public static void openApp(Activity activity, String packageName) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
        }
        activity.startActivity(intent);
    }

    /**
     * Turns a backup column back into the stored value: an empty column is null, any other is
     * "=" and the URL-encoded value (backup.DatabaseExporter writes them so).
     */
    public static String decodeBackupColumn(String column) {
        try {
            return column.isEmpty() ? null : URLDecoder.decode(column.substring(1), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
