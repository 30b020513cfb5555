package sk.welvelio.test1;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SyncTest extends Launched {
    @Test
    public void syncFillsTheStatusPanelAndTheJobRefreshesInTheBackground() throws Exception {
        Site.drain();
        Site.until(() -> Site.find(screen, "Posledná úspešná synchronizácia") != null);
        assertNull(Site.find(screen, "Zobrazuje sa posledná uložená verzia."));
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().stream()
                .map(JobInfo::getId).anyMatch(id -> id == 0x4a2));

        Site.reset();
        Site.set("site.properties", "hero", "Nový termín kurzu je na webe.");
        WebsiteSyncJob job = Robolectric.buildService(WebsiteSyncJob.class).create().get();
        assertTrue(job.onStartJob(Site.job(0x4a2)));
        Site.until(() -> shadowOf(job).getIsJobFinished());
        Site.until(() -> Site.find(screen, "Nový termín kurzu je na webe.") != null);
    }

    @Test
    public void failingSiteKeepsTheCachedPostsAndShowsTheLastSavedVersion() throws Exception {
        Site.until(() -> Site.find(screen, "Posledná úspešná synchronizácia") != null);
        String posts = app.getSharedPreferences("public_content", 0).getString("posts", null);
        assertTrue(posts.contains("novy-kurz"));
        Site.reset();
        new File(Site.FOLDER, "site.properties").delete();
        WebsitePosts.setOnlineEnabled(app, true);
        Site.until(() -> Site.find(screen, "Zobrazuje sa posledná uložená verzia.") != null);
        assertNotNull(Site.find(screen, "Posledná úspešná synchronizácia"));
        assertEquals(posts, app.getSharedPreferences("public_content", 0).getString("posts", null));
    }

    @Test
    public void postsComeFromTheRestRouteWithoutPermalinks() throws Exception {
        Site.drain();
        Site.set("site.properties", "permalinks", "false");
        Site.set("site.properties", "term", "");
        CourseAnnouncement course = WebsitePosts.fetchCourse();
        assertEquals("Otvárame nový kurz skupiny B – začiatok " + Site.date(90) + " o 17:00.", course.message);
    }
}
