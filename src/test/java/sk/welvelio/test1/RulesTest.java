package sk.welvelio.test1;

import org.junit.Test;

import java.util.GregorianCalendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: announcements, calendar starts and the form link. */
public class RulesTest {
    /** 10 June 2026, 12:00 in Bratislava. */
    private static final long NOW = time("Europe/Bratislava", 2026, 6, 10, 12, 0);

    private static long time(String zone, int year, int month, int day, int hour, int minute) {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone(zone));
        calendar.clear();
        calendar.set(year, month - 1, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    private static String key(String main) {
        CourseAnnouncement course = CourseAnnouncement.find("<body><main>" + main + "</main></body>", NOW);
        return course == null ? null : course.key;
    }

    @Test
    public void announcementsGiveDatedTimedAndMonthOnlyKeys() {
        assertEquals("2026-07-14T16:00", key("<p>Najbližší kurz začína <b>14. 7. 2026</b> o 16.00</p>"));
        assertEquals("2026-09-03", key("<li>Nový kurz skupiny B: 3. septembra 2026</li>"));
        assertEquals("2026-10-00", key("<h2>Otvárame kurz – október 2026</h2>"));
        assertEquals("2026-06-10", key("<p>Termín kurzu: 10.6.2026</p>"));
        assertEquals("2026-08-01", key("<p>Termín kurzu 1. 8. 2026 o 25:10</p>"));
    }

    @Test
    public void announcementsSkipPastWrongAndUnrelatedBlocks() {
        assertEquals("2026-08-20", key("<p>Nový kurz 9. 6. 2026</p><p>Ďalší kurz začína 20. 8. 2026</p>"));
        assertNull(key("<p>Kurz prvej pomoci 20. 8. 2026</p>"));
        assertNull(key("<p>Otvárame 20. 8. 2026</p>"));
        assertNull(key("<p>Nový kurz 31. 6. 2026</p>"));
        assertNull(key("<p>Nový kurz 0. 8. 2026</p>"));
        assertNull(key("<p>Nový kurz máj 2026</p>"));
        assertNull(key("<p>Nový kurz 20. 8. 2026 " + "x".repeat(230) + "</p>"));
        assertNull(CourseAnnouncement.find("<p>Nový kurz 20. 8. 2026</p>", NOW));
    }

    @Test
    public void calendarStartsFromTimedDatedAndMonthOnlyKeys() {
        CourseCalendar timed = CourseCalendar.fromKey("2026-07-14T16:00", NOW);
        assertEquals(time("Europe/Bratislava", 2026, 7, 14, 16, 0), timed.start);
        assertFalse(timed.allDay);
        CourseCalendar dated = CourseCalendar.fromKey("2026-07-14", NOW);
        assertEquals(time("UTC", 2026, 7, 14, 0, 0), dated.start);
        assertTrue(dated.allDay);
        CourseCalendar later = CourseCalendar.fromKey("2026-10-00", NOW);
        assertEquals(time("UTC", 2026, 10, 1, 0, 0), later.start);
        assertTrue(later.approximate);
        assertEquals(time("UTC", 2026, 6, 10, 0, 0), CourseCalendar.fromKey("2026-06-00", NOW).start);
        assertTrue(CourseCalendar.fromKey("2026-06-10", NOW).allDay);
    }

    @Test
    public void calendarDropsPastMalformedAndImpossibleKeys() {
        assertNull(CourseCalendar.fromKey("2026-05-00", NOW));
        assertNull(CourseCalendar.fromKey("2026-06-09", NOW));
        assertNull(CourseCalendar.fromKey("2026-06-10T09:00", NOW));
        assertNull(CourseCalendar.fromKey("2026-09-31", NOW));
        assertNull(CourseCalendar.fromKey("14. 7. 2026", NOW));
        assertNull(CourseCalendar.fromKey(null, NOW));
    }

    private static String link(String href) {
        return SiteContent.safePdf("<p><a href=\"" + href + "\">Prihláška</a></p>");
    }

    @Test
    public void formLinkMustBeAnUploadOnTheSite() {
        String upload = SiteContent.BASE + "/wp-content/uploads/2027/01/new.pdf";
        assertEquals(upload, link("/wp-content/uploads/2027/01/new.pdf"));
        assertEquals(upload, link(upload));
        assertEquals(upload, SiteContent.safePdf("<a href='https://other.example/wp-content/uploads/x.pdf'>"
                + "<a href=\"/wp-content/uploads/2027/01/new.pdf\">"));
        for (String refused : new String[] {
                "https://other.example/wp-content/uploads/a.pdf",
                "http:" + SiteContent.BASE.substring(6) + "/wp-content/uploads/a.pdf",
                "/wp-content/uploads/a.pdf?x=.pdf",
                "/wp-content/themes/a.pdf",
                "/wp-content/uploads/%2e%2e/a.pdf",
                "/wp-content/uploads/..%2fsecret.pdf"}) {
            assertEquals(refused, SiteContent.PDF, link(refused));
        }
    }
}
