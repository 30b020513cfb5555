/*
 * Finds a dated course announcement in a web page's HTML. find looks only inside the first main
 * element and goes through its paragraph, heading and list-item blocks in order. It strips markup
 * and keeps the first short block that names a course and an opening, with a date that has not
 * passed. The result holds the block text as the message and a key of the form year-month-day,
 * with day 00 when only a month is given, plus an optional Thh:mm time.
 */
package sk.welvelio.test1;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CourseAnnouncement {
    private static final Pattern MAIN = Pattern.compile("(?is)<main\\b[^>]*>(.*?)</main>");
    /**
     * The backreference makes the closing tag match the opening one; a block nested inside a
     * matched block is not matched again on its own.
     */
    private static final Pattern BLOCK = Pattern.compile(
            "(?is)<(p|h[1-6]|li)\\b[^>]*>(.*?)</\\1\\s*>");
    /**
     * Matches any word that starts with kurz, so its inflected forms count too.
     */
    private static final Pattern COURSE = Pattern.compile("(?iu)\\bkurz\\p{L}*\\b");
    private static final Pattern OPENING = Pattern.compile(
            "(?iu)\\b(?:otvárame|otvorenie|nový|nového|najbližší|začiatok|začína|termín)\\b");
    /**
     * Day.month.year with optional spaces after the dots, and a year that starts with 20; the
     * lookbehind stops a longer run of digits from supplying the day.
     */
    private static final Pattern NUMERIC = Pattern.compile(
            "(?<!\\d)(\\d{1,2})\\.\\s*(\\d{1,2})\\.\\s*(20\\d{2})\\b");
    private static final String[] MONTHS = {
            "január", "február", "marec", "apríl", "máj", "jún",
            "júl", "august", "september", "október", "november", "december"
    };
    private static final String[] GENITIVE = {
            "januára", "februára", "marca", "apríla", "mája", "júna",
            "júla", "augusta", "septembra", "októbra", "novembra", "decembra"
    };
    /**
     * A month word with an optional day before it and a year after it; the optional final a
     * accepts both cases of months whose forms differ only by that letter.
     */
    private static final Pattern NAMED = Pattern.compile(
            "(?iu)(?<!\\p{L})(?:(\\d{1,2})\\.\\s*)?"
                    + "(januára?|februára?|marec|marca|apríla?|mája?|júna?|júla?|"
                    + "augusta?|september|septembra|október|októbra|"
                    + "november|novembra|december|decembra)"
                    + "\\s+(20\\d{2})\\b");
    /**
     * A time after the word o, written as hh:mm or hh.mm.
     */
    private static final Pattern TIME = Pattern.compile("(?i)\\bo\\s+(\\d{1,2})[:.](\\d{2})\\b");
    private static final TimeZone SCHOOL_ZONE = TimeZone.getTimeZone("Europe/Bratislava");

    final String key;
    final String message;

    private CourseAnnouncement(final String key, final String message) {
        this.key = key;
        this.message = message;
    }

    /**
     * Returns null when there is no main element or no block qualifies; blocks over 230 characters
     * are skipped.
     */
    static CourseAnnouncement find(final String html, final long now) {
        final Matcher mainMatcher = MAIN.matcher(html);
        if (!mainMatcher.find()) return null;
        final Matcher blocks = BLOCK.matcher(mainMatcher.group(1));
        while (blocks.find()) {
            final String text = plainText(blocks.group(2));
            if (text.length() > 230 || !COURSE.matcher(text).find()
                    || !OPENING.matcher(text).find()) {
                continue;
            }
            final CourseAnnouncement course = dated(text, now);
            if (course != null) return course;
        }
        return null;
    }

    /**
     * br becomes a space before the other tags are dropped, so the words on either side stay
     * apart; only the listed entities are decoded, and runs of whitespace collapse to one space.
     */
    private static String plainText(final String raw) {
        return raw
                .replaceAll("(?i)<br\\s*/?>", " ")
                .replaceAll("<[^>]+>", "")
                .replaceAll("(?i)&(?:nbsp|#160|#xa0);", " ")
                .replaceAll("(?i)&(?:ndash|mdash|#8211|#8212);", "–")
                .replaceAll("[\\s\\u00a0]+", " ")
                .trim();
    }

    /**
     * The numeric form wins when both forms are present. A written day of 0 is rejected, while a
     * named month with no day keeps day 0, which becomes the 00 in the key.
     */
    private static CourseAnnouncement dated(final String text, final long now) {
        int day, month, year;
        Matcher match = NUMERIC.matcher(text);
        if (match.find()) {
            day = Integer.parseInt(match.group(1));
            if (day == 0) return null;
            month = Integer.parseInt(match.group(2));
            year = Integer.parseInt(match.group(3));
        } else {
            match = NAMED.matcher(text);
            if (!match.find()) return null;
            day = match.group(1) == null ? 0 : Integer.parseInt(match.group(1));
            if (match.group(1) != null && day == 0) return null;
            month = monthNumber(match.group(2).toLowerCase(Locale.ROOT));
            year = Integer.parseInt(match.group(3));
        }
        final Calendar end = new GregorianCalendar(SCHOOL_ZONE);
        end.clear();
        // In non-lenient mode an impossible date, such as day 31 in a 30-day month or month 13
        // from the numeric form, throws when the time is computed, and the catch turns that into
        // null.
        end.setLenient(false);
        // A date counts as current until 23:59:59 on that day in school time; Math.max keeps day 0
        // valid until the month's last day is set.
        end.set(year, month - 1, Math.max(1, day), 23, 59, 59);
        try {
            // A month without a day stays current until its last day.
            if (day == 0) end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
            // A past date rejects only this block, and find moves on to the next one.
            if (end.getTimeInMillis() < now) return null;
        } catch (final IllegalArgumentException ignored) {
            return null;
        }
        final StringBuilder key = new StringBuilder(String.format(Locale.ROOT,
                "%04d-%02d-%02d", year, month, day));
        // The time is searched for only after the date match; an out-of-range value such as o
        // 25:10 leaves the key without a time.
        final Matcher time = TIME.matcher(text.substring(match.end()));
        if (time.find()) {
            final int hour = Integer.parseInt(time.group(1));
            final int minute = Integer.parseInt(time.group(2));
            if (hour < 24 && minute < 60)
                key.append(String.format(Locale.ROOT, "T%02d:%02d", hour, minute));
        }
        return new CourseAnnouncement(key.toString(), text);
    }

    /**
     * Lowercased input matches either the nominative or the genitive spelling and gives 1 to 12.
     */
    private static int monthNumber(final String name) {
        for (int i = 0; i < MONTHS.length; i++)
            if (MONTHS[i].equals(name) || GENITIVE[i].equals(name)) return i + 1;
        throw new IllegalArgumentException("Unknown month");
    }
}
