/*
 * Runs a background job that checks the website for a new course and posts one notification for
 * each course date. Static helpers switch the feature: enable schedules a persisted six-hourly job
 * plus a one-off first run, both needing a network, and then stores the flag, while
 * restoreSchedule re-enables when the periodic job is gone. onStartJob runs the fetch on a worker
 * thread and posts the result back to the main thread. There complete checks that the job is still
 * current, stores the course for offline display, notifies unless that key was already sent, and
 * finishes the job. The running map links each job id to its in-flight check so onStopJob can
 * cancel it.
 */
package sk.welvelio.test1;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public final class CourseAlertJob extends JobService {
    private static final String PREFS = "course_alerts";
    private static final String ENABLED = "enabled";
    private static final String LAST_DATE = "last_date";
    private static final String OFFLINE_MESSAGE = "offline_message";
    private static final String OFFLINE_DATE = "offline_date";
    private static final String OFFLINE_TIME = "offline_time";
    /**
     * The two job ids let onStopJob and disable tell the periodic run from the one-off first run.
     */
    private static final int PERIODIC_JOB = 931;
    private static final int INITIAL_JOB = 932;
    private static final String CHANNEL = "new_courses";
    /**
     * A fixed notification id, also used as the PendingIntent request code, so each new alert
     * replaces the one before.
     */
    private static final int ALERT_ID = 933;
    static final String OPEN_COURSE = "sk.welvelio.test1.NEW_COURSE";
    private static final int MAX_PAGE_BYTES = 1024 * 1024;
    private static final String SCHOOL_URL = BuildSite.SITE + "/";

    /**
     * Two worker threads run the fetches; shutdownNow in onDestroy interrupts any that are still
     * running.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<Integer, Check> running = new HashMap<>();

    private static SharedPreferences preferences(final Context context) {
        return context.getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    static boolean isEnabled(final Context context) {
        return preferences(context).getBoolean(ENABLED, false);
    }

    /**
     * Stores the latest course with the current time so the app can show it offline; apply writes
     * it in the background.
     */
    static void remember(final Context context, final CourseAnnouncement course) {
        preferences(context).edit()
                .putString(OFFLINE_MESSAGE, course.message)
                .putString(OFFLINE_DATE, course.key)
                .putLong(OFFLINE_TIME, System.currentTimeMillis())
                .apply();
    }

    static String lastKnownMessage(final Context context) {
        return preferences(context).getString(OFFLINE_MESSAGE, null);
    }

    /**
     * Returns 0 when nothing has been stored yet.
     */
    static long lastKnownTime(final Context context) {
        return preferences(context).getLong(OFFLINE_TIME, 0);
    }

    static String lastKnownDate(final Context context) {
        return preferences(context).getString(OFFLINE_DATE, null);
    }

    static void createChannel(final Context context) {
        // Channels exist only from API 26; older versions get sound and vibration from the builder
        // defaults in publish.
        if (Build.VERSION.SDK_INT < 26) return;
        final NotificationChannel channel = new NotificationChannel(CHANNEL,
                context.getString(R.string.alert_channel),
                NotificationManager.IMPORTANCE_DEFAULT);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    /**
     * Returns false when the API 33 runtime permission is missing, when notifications are off for
     * the app (API 24+), or when the user set the channel to no importance; a channel not yet
     * created counts as allowed.
     */
    static boolean canNotify(final Context context) {
        if (Build.VERSION.SDK_INT >= 33
                && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        final NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 24 && !manager.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT < 26) return true;
        final NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        return channel == null
                || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Returns false and leaves the flag unchanged when notifications are blocked or the periodic
     * job can't be scheduled. The one-off job gives a first check as soon as a network is present,
     * instead of waiting a whole period; its schedule result is not checked.
     */
    static boolean enable(final Context context) {
        createChannel(context);
        if (!canNotify(context)) return false;
        final JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        final ComponentName service = new ComponentName(context, CourseAlertJob.class);
        final JobInfo periodic = onlineJob(PERIODIC_JOB, service)
                .setPeriodic(TimeUnit.HOURS.toMillis(6))
                .setPersisted(true)
                .build();
        if (scheduler.schedule(periodic) != JobScheduler.RESULT_SUCCESS) return false;
        preferences(context).edit().putBoolean(ENABLED, true).apply();
        scheduler.schedule(onlineJob(INITIAL_JOB, service).build());
        return true;
    }

    /**
     * Does nothing if alerts were never enabled, if notifications are now blocked, or if the
     * periodic job is still pending; otherwise enable schedules both jobs again.
     */
    static void restoreSchedule(final Context context) {
        if (!isEnabled(context) || !canNotify(context)) return;
        final JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        for (final JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getId() == PERIODIC_JOB) return;
        }
        enable(context);
    }

    /**
     * Both jobs wait for a network connection of any type before they start.
     */
    private static JobInfo.Builder onlineJob(final int id, final ComponentName service) {
        return new JobInfo.Builder(id, service)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
    }

    /**
     * The flag is cleared first, so a job already fetching sees it in complete and posts nothing;
     * then both jobs are cancelled and any alert on screen is removed.
     */
    static void disable(final Context context) {
        preferences(context).edit().putBoolean(ENABLED, false).apply();
        final JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        scheduler.cancel(PERIODIC_JOB);
        scheduler.cancel(INITIAL_JOB);
        context.getSystemService(NotificationManager.class).cancel(ALERT_ID);
    }

    @Override
    public boolean onStartJob(final JobParameters parameters) {
        WebsitePosts.attach(this);
        // Returning false tells the scheduler there is no work left, so the job ends at once.
        if (!isEnabled(this) || !canNotify(this)) return false;
        final Check check = new Check(parameters);
        running.put(parameters.getJobId(), check);
        // The fetch runs off the main thread, and its result, which may be null, comes back
        // through the main Handler, so running is only touched on the main thread.
        check.task = executor.submit(() -> {
            final CourseAnnouncement course = fetchAnnouncement();
            main.post(() -> complete(check, course));
        });
        // Returning true keeps the job open until complete calls jobFinished.
        return true;
    }

    private void complete(final Check check, final CourseAnnouncement course) {
        final int id = check.parameters.getJobId();
        // Drops a late result: onStopJob removes the entry, and a new start with the same id
        // replaces it with a different Check.
        if (running.get(id) != check) return;
        running.remove(id);
        // The flag and the permission are checked again because either may have changed during the
        // fetch.
        if (course != null && isEnabled(this) && canNotify(this)) {
            remember(this, course);
            final SharedPreferences preferences = preferences(this);
            // A repeated key, such as the same announcement found on the next run, posts nothing.
            // The key is recorded only after publish succeeds, so after a SecurityException it
            // stays unsent and a later run tries again.
            if (!NoticeHistory.hasSent(preferences, course.key)) {
                try {
                    publish(course);
                    NoticeHistory.recordSent(preferences, course.key);
                } catch (final SecurityException ignored) {
                }
            }
        }
        // Every accepted result ends the job here without asking for a retry, even if nothing was
        // posted.
        jobFinished(check.parameters, false);
    }

    private void publish(final CourseAnnouncement course) {
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the front with this action
        // instead of stacking a new one.
        final Intent intent = new Intent(this, MainActivity.class)
                .setAction(OPEN_COURSE)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT replaces the intent held by an earlier PendingIntent with the same
        // request code, and FLAG_IMMUTABLE stops other apps from changing it.
        final PendingIntent content = PendingIntent.getActivity(this, ALERT_ID, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        final Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this).setDefaults(Notification.DEFAULT_ALL);
        final Notification notification = builder
                .setSmallIcon(R.drawable.ic_alert_status)
                .setContentTitle(getString(R.string.alert_title))
                .setContentText(course.message)
                .setStyle(new Notification.BigTextStyle().bigText(course.message))
                .setContentIntent(content)
                .setAutoCancel(true)
                .build();
        getSystemService(NotificationManager.class).notify(ALERT_ID, notification);
    }

    @Override
    public boolean onStopJob(final JobParameters parameters) {
        // Removing the entry makes complete ignore a result that arrives after the stop;
        // cancel(true) interrupts the fetch thread.
        final Check check = running.remove(parameters.getJobId());
        if (check != null) check.task.cancel(true);
        // Only the one-off job asks to be rescheduled, and only while alerts are enabled; the
        // periodic job waits for its next period.
        return parameters.getJobId() == INITIAL_JOB && isEnabled(this);
    }

    @Override
    public void onDestroy() {
        // With the map empty, complete ignores any results still queued on the Handler.
        running.clear();
        executor.shutdownNow();
        super.onDestroy();
    }

    static CourseAnnouncement fetchAnnouncement() {
        return WebsitePosts.fetchCourse();
    }

    /**
     * Pairs a job's parameters with its fetch Future; complete compares by object identity to
     * decide whether a result is still wanted.
     */
    private static final class Check {
        private final JobParameters parameters;
        private Future<?> task;

        private Check(final JobParameters parameters) {
            this.parameters = parameters;
        }
    }
}
