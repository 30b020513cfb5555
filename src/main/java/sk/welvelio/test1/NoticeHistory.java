/*
 * Remembers which course announcements were already notified, by their key, in the preferences
 * that CourseAlertJob hands in, so the same announcement found again posts nothing.
 */
package sk.welvelio.test1;

import android.content.SharedPreferences;

final class NoticeHistory {
    private static final String PREFIX = "sent_";

    private NoticeHistory() {}

    static boolean hasSent(final SharedPreferences preferences, final String key) {
        return preferences.getBoolean(PREFIX + key, false);
    }

    static void recordSent(final SharedPreferences preferences, final String key) {
        preferences.edit().putBoolean(PREFIX + key, true).apply();
    }
}
