package sk.welvelio.test1;

import android.content.Intent;
import android.provider.CalendarContract;

import org.junit.Before;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class TermTest extends Launched {
    @Before
    public void start() throws Exception {
        Site.drain();
        Site.set("site.properties", "term", Site.date(45) + " o 8:30");
        Site.tap(screen, "Plánovaný kurz skupiny B");
    }

    @Test
    public void refreshShowsTheSiteTermAndAddsItToTheCalendar() throws Exception {
        Site.tap(screen, app.getString(R.string.refresh_term));
        assertNotNull(Site.find(screen, app.getString(R.string.checking_term)));
        Site.until(() -> Site.find(screen, app.getString(R.string.term_checked)) != null);
        assertNotNull(Site.find(screen, Site.date(45) + " o 8:30"));

        Site.tap(screen, app.getString(R.string.add_calendar));
        Intent insert = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        SimpleDateFormat format = new SimpleDateFormat("d. M. yyyy H:mm");
        format.setTimeZone(TimeZone.getTimeZone("Europe/Bratislava"));
        assertEquals(format.parse(Site.date(45) + " 8:30").getTime(),
                insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertFalse(insert.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true));
    }

    @Test
    public void refreshWithSyncOffFailsAndKeepsTheLastTerm() throws Exception {
        String known = app.lastKnownTerm();
        app.getSharedPreferences("sync_settings", 0).edit().putBoolean("sync_enabled", false).commit();
        Site.tap(screen, app.getString(R.string.refresh_term));
        Site.until(() -> Site.find(screen, app.getString(R.string.term_check_failed)) != null);
        assertNotNull(Site.find(screen, known));
        assertNull(Site.find(screen, Site.date(45)));
    }
}
