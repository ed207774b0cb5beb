package com.jalratec.nh;

import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.text.SimpleDateFormat;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the phone's part for the tests and the launcher: posts notifications to the app's listener
 * as the system would, runs the jobs the app schedules, and runs AsyncTasks in place.
 */
public final class Host {
    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts each run as a new process would: AsyncTasks run their background part at once, on
     * the calling thread, and the app's process-wide state is cleared.
     */
    public static void start() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        CommonApp.ignoredPackages = null;
        CommonApp.enabled = true;
        CommonApp.appInfoCache = new HashMap();
    }

    public static StatusBarNotification notification(String packageName, int id, Notification.Builder builder) {
        return new StatusBarNotification(packageName, packageName, id, null, Process.myUid(), 0,
                builder.build(), Process.myUserHandle(), null, System.currentTimeMillis());
    }

    public static StatusBarNotification notification(String packageName, int id, String title, String text) {
        return notification(packageName, id, builder().setContentTitle(title).setContentText(text));
    }

    public static Notification.Builder builder() {
        return new Notification.Builder(app(), "channel").setSmallIcon(android.R.drawable.ic_dialog_info);
    }

    /** Posts to a running listener, then runs the job it schedules. */
    public static void post(NotificationListener listener, StatusBarNotification notification) {
        listener.onNotificationPosted(notification);
        runJobs();
    }

    /** Runs each pending job once on the app's job service, as the scheduler would. */
    public static void runJobs() {
        JobScheduler scheduler = app().getSystemService(JobScheduler.class);
        NotificationJobService service = Robolectric.setupService(NotificationJobService.class);
        for (JobInfo job : new ArrayList<>(scheduler.getAllPendingJobs())) {
            scheduler.cancel(job.getId());
            service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                    false, false, false, null, null, null));
        }
        idle();
    }

    /** A menu item as a context menu hands it over, for the row at this position. */
    public static MenuItem contextItem(int id, int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }

    /** Installs a package with this label, installer and flags. */
    public static void install(String packageName, String label, String installer, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app().getPackageManager()).installPackage(info);
        if (installer != null) {
            app().getPackageManager().setInstallerPackageName(packageName, installer);
        }
    }

    /** Dates as the store keeps them. */
    public static final SimpleDateFormat STORED = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /** Presses a dialog's button, then lets the app react. */
    public static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to ten seconds for work on other threads, running the main looper meanwhile. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }
}
