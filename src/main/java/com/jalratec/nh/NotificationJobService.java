/*
 * Runs short JobScheduler jobs whose extras carry an action string and a notification's fields.
 * The listener calls enqueueAdd to schedule an add job. onStartJob drops the notification if its
 * package is excluded or a stored regex filter for that package matches the title or text.
 * Otherwise it stores the notification, broadcasts a widget update and, if the show_recent
 * preference is on, reposts a summary notification. Purge jobs trim the database according to the
 * purge_type preference, while show and hide jobs post or cancel the summary, and each job
 * finishes synchronously inside onStartJob.
 */
package com.jalratec.nh;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;

import androidx.core.app.NotificationCompat;

import com.jalratec.nh.activities.NotificationActivity;
import com.jalratec.nh.widget.NotificationWidget;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Pattern;

import model.FilterEntry;
import model.NotificationEntry;

public class NotificationJobService extends JobService
{
    /**
     * One StyleSpan instance is reused for the heading of every inbox line.
     */
    private final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

    /**
     * Wraps scheduleJob with the add action; onStartJob compares against the same action string.
     */
    public static void enqueueAdd(final Context context, final String packageName, final String title, final String text)
    {
        scheduleJob(context, "com.jalratec.nhfree.action.add", packageName, title, text);
    }

    /**
     * The four strings go into a PersistableBundle under the keys action, no_package, no_title and
     * no_text, which onStartJob reads back; null values are stored as they are.
     */
    public static void scheduleJob(final Context context, final String action, final String packageName, final String title, final String text)
    {
        final ComponentName componentName = new ComponentName(context, NotificationJobService.class);
        // The string is the value of Context.JOB_SCHEDULER_SERVICE.
        final JobScheduler jobScheduler = (JobScheduler)context.getSystemService("jobscheduler");
        // Each job takes the first id from 10235 up that no scheduled job holds, so scheduling
        // again never replaces a job that has not run yet. It runs between 1 and 3 seconds later.
        int jobId = 10235;
        // For example, if jobs 10235 and 10236 are both pending, the new job gets id 10237.
        while (jobScheduler.getPendingJob(jobId) != null) {
            jobId++;
        }
        final JobInfo.Builder builder = new JobInfo.Builder(jobId, componentName).setMinimumLatency(1000L).setOverrideDeadline(3000L);
        final PersistableBundle extras = new PersistableBundle();
        extras.putString("action", action);
        extras.putString("no_package", packageName);
        extras.putString("no_title", title);
        extras.putString("no_text", text);
        builder.setExtras(extras);
        jobScheduler.schedule(builder.build());
    }

    /**
     * Builds an inbox-style notification from up to five entries returned by
     * getRecentNotifications. The collapsed text is the first entry's title and text, or the
     * no_recent_notification string when no entries exist.
     */
    public final void postHistoryNotification(Context context)
    {
        DatabaseHelper dataSource = new DatabaseHelper(context);
        final ArrayList recent = dataSource.getRecentNotifications(5);
        String text = context.getString(R.string.no_recent_notification);
        if (recent.size() > 0) {
            NotificationEntry notificationEntry =
                    (NotificationEntry)recent.get(0);
            text = notificationEntry.getTitle() + " " + ((NotificationEntry) recent.get(0)).getText();
        }
        final NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only when missing, so edits to its name or importance here do not
        // affect a channel that already exists.
        if (notificationManager.getNotificationChannel("notification_history_channel_1") == null) {
            NotificationChannel notificationChannel = new NotificationChannel("notification_history_channel_1", "notification_history_channel", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("notification_history_channel");
            notificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "notification_history_channel_1");
        notificationBuilder.setContentTitle(context.getString(R.string.recent_notification));
        notificationBuilder.setContentText(text);
        notificationBuilder.setSmallIcon(R.drawable.icon);
        // Tapping the notification opens NotificationActivity.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, NotificationActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        // Because of setOnlyAlertOnce, reposting under the same id updates the notification
        // silently after the first alert.
        notificationBuilder.setOnlyAlertOnce(true);
        NotificationCompat.InboxStyle inboxStyle =
                new NotificationCompat.InboxStyle(notificationBuilder);
        final Iterator<NotificationEntry> iterator = recent.iterator();
        while (iterator.hasNext()) {
            final NotificationEntry entry = iterator.next();
            final String heading = entry.getTitle();
            final String body = entry.getText();
            SpannableString spannableString;
            // A line reads heading, two spaces, body; for example heading Mail with body Hi gives
            // "Mail  Hi", and characters 0 to 4 (Mail) are bold.
            if (heading != null && heading.length() > 0) {
                spannableString = new SpannableString(String.format("%s  %s", heading, body));
                // Only the heading is made bold.
                spannableString.setSpan(this.boldSpan, 0, heading.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else {
                spannableString = new SpannableString(body);
            }
            inboxStyle.addLine(spannableString);
        }
        inboxStyle.setSummaryText(context.getString(R.string.app_name));
        // The fixed id 8983 means each call replaces the previous summary instead of adding
        // another.
        notificationManager.notify(8983, inboxStyle.build());
    }

    @Override
    public final boolean onStartJob(final JobParameters jobParameters)
    {
        final PersistableBundle extras = jobParameters.getExtras();
        final String action = extras.getString("action");
        // With purge_type 0 (also the default when unset) clearOutdated runs, with 1
        // clearOutnumbered runs, and any other value purges nothing.
        if ("com.jalratec.nhfree.action.purge".equals(action)) {
            final DatabaseHelper dbDataSource = new DatabaseHelper(this);
            final String purgeType = PreferenceManager.getDefaultSharedPreferences(this).getString("purge_type", "0");
            if (purgeType.equalsIgnoreCase("0")) {
                dbDataSource.clearOutdated();
            }
            else if (purgeType.equalsIgnoreCase("1")) {
                dbDataSource.clearOutnumbered();
            }
        }
        else if ("com.jalratec.nhfree.action.add".equals(action)) {
            final String packageName = extras.getString("no_package");
            final String title = extras.getString("no_title");
            final String text = extras.getString("no_text");
            // Add jobs need a package name plus non-empty title and text; the listener substitutes
            // No Title and empty so its own jobs pass this check.
            if (packageName != null && title != null && text != null && title.length() > 0 && text.length() > 0) {
                final DatabaseHelper dbDataSource = new DatabaseHelper(this);
                // The exclude list is read from the database only while the CommonApp field is
                // null, so later exclusions are seen only after that field is reset.
                if (CommonApp.ignoredPackages == null) {
                    CommonApp.ignoredPackages = dbDataSource.getExcludes();
                }
                // An exact, case-sensitive membership test on the package name; a null list lets
                // everything through.
                if (CommonApp.ignoredPackages == null || CommonApp.ignoredPackages.indexOf(packageName) < 0) {
                    boolean ruleMatched = false;
                    // Each filter pattern is a regex tested with find, so it may match anywhere in
                    // the title or text. The first match is counted through countFilterMatch and
                    // ends the loop, and the notification is then not stored.
                    final Iterator iterator = dbDataSource.getFilters(packageName).iterator();
                    while (iterator.hasNext()) {
                        final FilterEntry rule = (FilterEntry) iterator.next();
                        try {
                            final String regex = rule.getPattern();
                            final Pattern pattern = Pattern.compile(regex);
                            if (pattern.matcher(title).find() || pattern.matcher(text).find()) {
                                dbDataSource.countFilterMatch(packageName, regex);
                                ruleMatched = true;
                                break;
                            }
                        }
                        catch (Exception ex) {
                            // A rule that fails is skipped.
                            ex.getLocalizedMessage();
                        }
                    }
                    // Only unmatched notifications are stored, timestamped when the job runs
                    // rather than when the notification was posted.
                    if (!ruleMatched) {
                        final NotificationEntry notificationEntry = new NotificationEntry();
                        notificationEntry.setPackageName(packageName);
                        notificationEntry.setTitle(title);
                        notificationEntry.setText(text);
                        notificationEntry.setDate(new Date());
                        dbDataSource.addNotification(notificationEntry);
                        // Broadcasts an APPWIDGET_UPDATE intent addressed to NotificationWidget,
                        // carrying the ids of all of its placed widgets; with no widgets the id
                        // array is empty.
                        final Intent intent = new Intent(this, NotificationWidget.class);
                        intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
                        final int[] appWidgetIds = AppWidgetManager.getInstance(this.getApplication()).getAppWidgetIds(new ComponentName(this.getApplication(), NotificationWidget.class));
                        intent.putExtra("appWidgetIds", appWidgetIds);
                        this.sendBroadcast(intent);
                        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                        if (defaultSharedPreferences.getBoolean("show_recent", false)) {
                            this.postHistoryNotification(this);
                        }
                    }
                }
            }
        }
        else {
            // show reposts the summary only when show_recent is on, the same check used after an
            // add; hide cancels every notification this app has posted, including the summary.
            if ("com.jalratec.nhfree.action.show".equals(action)) {
                SharedPreferences defaultSharedPreferences2 = PreferenceManager.getDefaultSharedPreferences(this);
                if (defaultSharedPreferences2.getBoolean("show_recent", false)) {
                    this.postHistoryNotification(this);
                }
            }
            else if ("com.jalratec.nhfree.action.hide".equals(action)) {
                ((NotificationManager) this.getSystemService(NOTIFICATION_SERVICE)).cancelAll();
            }
        }
        // All work is done synchronously, so the job is marked finished without a reschedule, and
        // false tells the scheduler nothing is still running.
        this.jobFinished(jobParameters, false);
        return false;
    }

    @Override
    public final boolean onStopJob(JobParameters jobParameters)
    {
        // Returning false means a stopped job is not retried.
        return false;
    }
}
