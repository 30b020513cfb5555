package sk.welvelio.test1;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlertsTest extends Launched {
    @Before
    public void start() throws Exception {
        Site.tap(screen, app.getString(R.string.menu));
        Site.tap(screen, app.getString(R.string.alerts));
    }

    private List<Integer> pendingJobs() {
        return app.getSystemService(JobScheduler.class).getAllPendingJobs().stream()
                .map(JobInfo::getId).filter(id -> id != 0x4a2).sorted().collect(Collectors.toList());
    }

    private void grantNotifications() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test
    public void enablingSchedulesTheCheckAndDisablingCancelsIt() {
        grantNotifications();
        Site.tap(screen, app.getString(R.string.alerts_enable));
        assertEquals(List.of(931, 932), pendingJobs());
        assertNotNull(Site.find(screen, app.getString(R.string.alerts_on)));
        Site.tap(screen, app.getString(R.string.alerts_disable));
        assertEquals(List.of(), pendingJobs());
        assertNotNull(Site.find(screen, app.getString(R.string.alerts_off)));
    }

    @Test
    public void enablingWithoutPermissionAsksForIt() {
        Site.tap(screen, app.getString(R.string.alerts_enable));
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(app).getLastRequestedPermission().requestedPermissions);
        assertEquals(List.of(), pendingJobs());
        grantNotifications();
        app.onRequestPermissionsResult(2, new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {0});
        assertEquals(List.of(931, 932), pendingJobs());
    }

    private List<Notification> runJob() throws Exception {
        CourseAlertJob job = Robolectric.buildService(CourseAlertJob.class).create().get();
        assertTrue(job.onStartJob(Site.job(931)));
        Site.until(() -> shadowOf(job).getIsJobFinished());
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void jobNotifiesOncePerAnnouncementAndTheNoticeOpensTheTerm() throws Exception {
        grantNotifications();
        Site.tap(screen, app.getString(R.string.alerts_enable));
        List<Notification> first = runJob();
        assertEquals(1, first.size());
        String term = Site.date(60) + " o 16:00";
        assertTrue(first.get(0).extras.getString(Notification.EXTRA_TEXT).contains(term));

        app.getSystemService(NotificationManager.class).cancelAll();
        assertEquals(0, runJob().size());

        Site.set("site.properties", "term", Site.date(70) + " o 9:00");
        List<Notification> changed = runJob();
        assertEquals(1, changed.size());
        assertTrue(changed.get(0).extras.getString(Notification.EXTRA_TEXT).contains(Site.date(70)));

        MainActivity opened = Robolectric.buildActivity(MainActivity.class,
                shadowOf(changed.get(0).contentIntent).getSavedIntent()).setup().get();
        View shown = opened.getWindow().getDecorView();
        assertNotNull(Site.find(shown, opened.getString(R.string.term_and_calendar)));
        assertNotNull(Site.find(shown, Site.date(70) + " o 9:00"));
    }
}
