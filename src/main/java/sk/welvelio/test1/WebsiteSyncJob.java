/*
 * Registers a persisted job that runs every 15 minutes whenever any network is available. When
 * started, the job hands the refresh to WebsitePosts' worker queue. It is finished on the main
 * thread once the queued work calls back, unless the system stopped it first.
 */
package sk.welvelio.test1;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Periodic persisted job that refreshes the website content. */
public final class WebsiteSyncJob extends JobService {
    private static final int JOB_ID = 0x4a2;
    /**
     * Completion callbacks are posted here, so current and work only change on the main thread,
     * where onStartJob and onStopJob also run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private JobParameters current;
    private Future<?> work;

    static void cancel(Context context) {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler != null) scheduler.cancel(JOB_ID);
    }

    static void schedule(Context c) {
        JobScheduler scheduler = c.getSystemService(JobScheduler.class);
        if (scheduler == null) return;
        for (JobInfo pending : scheduler.getAllPendingJobs()) {
            // Keep an already pending job instead of rescheduling it.
            if (pending.getId() == JOB_ID) return;
        }
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(c, WebsiteSyncJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .setPeriodic(TimeUnit.MINUTES.toMillis(15))
                .build();
        scheduler.schedule(job);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        WebsitePosts.attach(this);
        current = params;
        work = WebsitePosts.enqueueBackground(() -> handler.post(() -> {
            // A job that was already stopped, or replaced by newer parameters, must not be
            // finished again.
            if (current != params) return;
            current = null;
            work = null;
            jobFinished(params, false);
        }));
        // True tells the system the work continues after this returns; jobFinished ends it.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (current == params) {
            current = null;
            if (work != null) {
                // Interrupts the worker, so synchronize stops before writing; the finally callback
                // still runs but is ignored because current no longer matches.
                work.cancel(true);
                work = null;
            }
        }
        // True asks the system to reschedule the stopped run.
        return true;
    }
}
