/*
 * Application subclass that installs a crash handler at startup and holds process-wide static
 * state: an enabled flag, a per-package cache of display names and icons, and a lazily filled list
 * of ignored packages. getAppInfo resolves a package to an AppInfo once. It takes the name and
 * icon from bundled resources for three dummy package names and from PackageManager for any other
 * name. Later calls for the same name return the cached object. The cache is a plain static
 * HashMap shared by every caller, and nothing in this class removes entries from it.
 */
package com.jalratec.nh;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import app.monitor.CrashHandler;
import model.AppInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class CommonApp extends Application
{
    public static boolean enabled = true;
    /**
     * Keyed by the package name passed to getAppInfo, with AppInfo values; getAppInfo recreates it
     * if it has been set to null.
     */
    public static HashMap appInfoCache = new HashMap();
    /**
     * Null means not yet loaded; NotificationJobService fills it from the database's exclude list
     * on its first add job and reuses it after that.
     */
    public static ArrayList ignoredPackages = null;

    public static AppInfo getAppInfo(Context context, String packageName)
    {
        if (CommonApp.appInfoCache == null)
            CommonApp.appInfoCache = new HashMap();
        // A cache hit returns the same AppInfo instance every time, so all callers share one
        // object per package name.
        if (CommonApp.appInfoCache.containsKey(packageName))
            return (AppInfo) CommonApp.appInfoCache.get(packageName);

        String appName;
        Drawable icon ;

        AppInfo appInfo = new AppInfo();

        // The three dummy names are matched case-insensitively and never reach PackageManager;
        // each gets a localized name string and a bundled icon.
        if (packageName.equalsIgnoreCase("com.jalratec.dummy.ussd"))
        {
            appName = context.getString(R.string.ussd_messages);
            icon = context.getResources().getDrawable(R.drawable.ussd);
        }
        else if (packageName.equalsIgnoreCase("com.jalratec.dummy.zero"))
        {
            appName = context.getString(R.string.zeroclass_messages);
            icon = context.getResources().getDrawable(R.drawable.zero);
        }
        else if (packageName.equalsIgnoreCase("com.jalratec.dummy.dialog"))
        {
            appName = context.getString(R.string.dialog_message);
            icon = context.getResources().getDrawable(R.drawable.dialog);
        }
        else
        {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = null;
            // If the package is not installed, ai stays null and the displayed name falls back to
            // the package name itself.
            try
            {
                ai = pm.getApplicationInfo(packageName, 0);
                pm.getApplicationLabel(ai);
            }
            catch (final PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
                ai = null;
            }
            icon = null;
            // The icon lookup is separate from the label lookup, so a missing package leaves icon
            // null here and the notfound drawable is used below.
            try
            {
                icon = pm.getApplicationIcon(packageName);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
            }
            // The label may be styled text, so it is turned into a plain String.
            appName = ((ai != null) ? pm.getApplicationLabel(ai) : packageName).toString();
        }

        // On every branch a null icon is replaced by the notfound drawable, so the stored AppInfo
        // always carries an icon.
        if (icon == null)
            icon = context.getResources().getDrawable(R.drawable.notfound);
        appInfo.setName(appName == null ? "N/A" : appName);
        appInfo.setIcon(icon);
        // Failed lookups are cached as well, so a later call for the same package returns the
        // fallback name and icon without querying PackageManager again.
        CommonApp.appInfoCache.put(packageName, appInfo);
        return appInfo;
    }
    
    @Override
    public final void onCreate()
    {
        super.onCreate();
        // Set before any other work in the process, so an uncaught exception on any thread goes to
        // CrashHandler; it gets the application context rather than a shorter-lived one.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));
    }
}
