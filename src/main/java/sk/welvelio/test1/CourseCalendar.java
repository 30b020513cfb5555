/*
 * Turns a course key back into a calendar start, or null when the key is malformed or already
 * past. A key with a time gives a timed start at that moment in Bratislava time. A key without a
 * time gives an all-day start at UTC midnight, and day 00 marks an approximate, month-only date.
 */
package sk.welvelio.test1;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CourseCalendar {
    private static final Pattern KEY =
            Pattern.compile("(20\\d{2})-(\\d{2})-(\\d{2})(?:T(\\d{2}):(\\d{2}))?");
    private static final TimeZone BRATISLAVA = TimeZone.getTimeZone("Europe/Bratislava");
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    final long start;
    final boolean allDay;
    final boolean approximate;

    private CourseCalendar(final long start, final boolean allDay, final boolean approximate) {
        this.start = start;
        this.allDay = allDay;
        this.approximate = approximate;
    }

    static CourseCalendar fromKey(final String key, final long now) {
        if (key == null) return null;
        final Matcher match = KEY.matcher(key);
        if (!match.matches()) return null;
        final int year = Integer.parseInt(match.group(1));
        final int month = Integer.parseInt(match.group(2)) - 1;
        int day = Integer.parseInt(match.group(3));
        final boolean approximate = day == 0;
        final boolean allDay = match.group(4) == null || approximate;

        final Calendar today = new GregorianCalendar(BRATISLAVA);
        today.setTimeInMillis(now);
        final int currentYear = today.get(Calendar.YEAR);
        final int currentMonth = today.get(Calendar.MONTH);
        final int currentDay = today.get(Calendar.DAY_OF_MONTH);
        // Earlier months are dropped. In the current month an approximate date moves to today, so
        // a day-00 key read on the 17th starts on the 17th, and an exact day before today is
        // dropped.
        if (year < currentYear || year == currentYear && month < currentMonth) return null;
        if (year == currentYear && month == currentMonth) {
            if (approximate) day = currentDay;
            else if (day < currentDay) return null;
        }

        final int hour = allDay ? 0 : Integer.parseInt(match.group(4));
        final int minute = allDay ? 0 : Integer.parseInt(match.group(5));
        // All-day starts are midnight UTC and timed starts are Bratislava local time; Math.max
        // turns day 00 in a future month into its first day.
        final Calendar date = new GregorianCalendar(allDay ? UTC : BRATISLAVA);
        date.clear();
        date.setLenient(false);
        date.set(year, month, Math.max(1, day), hour, minute);
        try {
            final long start = date.getTimeInMillis();
            // A timed start earlier today has passed and is dropped, but an all-day start today is
            // kept. The non-lenient calendar throws on an impossible date, and the catch turns
            // that into null.
            if (!allDay && start < now) return null;
            return new CourseCalendar(start, allDay, approximate);
        } catch (final IllegalArgumentException ignored) {
            return null;
        }
    }
}
