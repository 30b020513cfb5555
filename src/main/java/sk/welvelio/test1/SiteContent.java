/*
 * Reads the school's website HTML with regular expressions, all matched inside the first main
 * element. courseMarkup caches the hero title and three course descriptions as plain text in
 * shared preferences, then shrinks the page to a single line naming the next course term. bindHero
 * and courseDescription read that cache back, with fixed fallback texts. safePdf and formUrl pick
 * an application-form link from the site, but accept it only after strict URL checks and otherwise
 * return the fixed PDF address. The remaining public methods add buttons that open site pages in a
 * browser.
 */
package sk.welvelio.test1;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SiteContent {
    static final String BASE = BuildSite.SITE;
    static final String PDF = BASE
            + "/wp-content/uploads/2026/12/Prihlaska_Sample_School.pdf";

    /**
     * The match is lazy, so it captures up to the first closing main tag. DOTALL lets the capture
     * span line breaks.
     */
    static final Pattern MAIN = Pattern.compile("(?is)<main\\b[^>]*>(.*?)</main>");
    /**
     * Captures the plain text, at most 120 characters, of the strong element that follows either
     * course phrase. A strong element with nested tags does not match, because the capture
     * excludes the less-than sign.
     */
    static final Pattern TERM = Pattern.compile(
            "(?isu)(?:plánovaný\\s+kurz(?:\\s+skupiny\\s+B)?|najbližší\\s+kurz)"
                    + "\\s*<strong\\b[^>]*>([^<]{1,120})</strong>"
    );
    static final Pattern TITLE = Pattern.compile(
            "(?is)<h1\\b[^>]*\\bid=\"intro-title\"[^>]*>(.*?)</h1>"
    );
    static final Pattern PDF_LINK = Pattern.compile(
            "(?i)<a\\b[^>]*\\bhref=[\"']([^\"']+\\.pdf)[\"']"
    );
    private static final String[] COURSE_KEYS = {"course-b", "conditioning", "refresher"};
    private static final String[] COURSE_NAMES = {
            "Kurz skupiny B",
            "Kondičné jazdy",
            "Doškoľovací kurz"
    };
    /**
     * Each pattern reads the first paragraph of the template with id service-N, where N is the
     * array index. Index N lines up with COURSE_KEYS[N] and COURSE_NAMES[N], so the three arrays
     * must stay in the same order.
     */
    private static final Pattern[] COURSE_DESCRIPTIONS = new Pattern[3];

    static {
        for (int index = 0; index < COURSE_DESCRIPTIONS.length; index++) {
            COURSE_DESCRIPTIONS[index] = Pattern.compile(
                    "(?is)<template\\b[^>]*\\bid=\"service-" + index
                            + "\"[^>]*>\\s*<p\\b[^>]*>(.*?)</p>"
            );
        }
    }

    private SiteContent() {
    }

    /**
     * Returns group 1 of the first match only, or null when nothing matches.
     */
    static String group(Pattern pattern, String markup) {
        Matcher matcher = pattern.matcher(markup);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Checks every PDF link in order and returns the first one that resolves to an https URL on
     * the site's host and port. It must have no credentials, query or fragment, and its raw path must
     * sit under /wp-content/uploads/. For example, href "/wp-content/uploads/a.pdf" resolves
     * against BASE and is accepted, while "…/a.pdf?x=1" is skipped. Percent-encoded dots and
     * slashes are refused because the raw path is checked, so encoded traversal cannot get past
     * the /../ test.
     */
    static String safePdf(String markup) {
        Matcher matcher = PDF_LINK.matcher(markup);
        while (matcher.find()) {
            try {
                URI base = URI.create(BASE);
                URI url = base.resolve(matcher.group(1)).normalize();
                String path = url.getRawPath();
                if ("https".equals(url.getScheme())
                        && base.getHost().equalsIgnoreCase(url.getHost())
                        && url.getPort() == base.getPort()
                        && url.getRawUserInfo() == null
                        && url.getRawQuery() == null
                        && url.getRawFragment() == null
                        && path != null
                        && path.matches("/wp-content/uploads/[a-zA-Z0-9_./%~-]+\\.pdf")
                        && !path.contains("/../")
                        && !path.toLowerCase(Locale.ROOT).contains("%2e")
                        && !path.toLowerCase(Locale.ROOT).contains("%2f")) {
                    return url.toString();
                }
            } catch (IllegalArgumentException ignored) {
                // Try the next PDF link and use the default form URL if none are safe.
            }
        }
        return PDF;
    }

    static String formUrl() {
        try {
            // A failed download falls back to the fixed PDF address; safePdf gives the same
            // fallback when the page has no acceptable link.
            return safePdf(WebsitePosts.read(FormUpdates.PATH, null));
        } catch (IOException error) {
            return PDF;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("public_site_text", Context.MODE_PRIVATE);
    }

    /**
     * Returns the source unchanged when there is no main element or no term match. A null context
     * skips caching but still condenses the term.
     */
    static String courseMarkup(Context context, String source) {
        String section = group(MAIN, source);
        if (section == null) {
            return source;
        }
        if (context != null) {
            SharedPreferences.Editor editor = prefs(context).edit();
            put(editor, "hero", group(TITLE, section), 100);
            for (int index = 0; index < COURSE_KEYS.length; index++) {
                put(editor, COURSE_KEYS[index], group(COURSE_DESCRIPTIONS[index], section), 650);
            }
            // apply writes asynchronously, and a value that fails put's checks leaves the
            // previously cached text in place.
            editor.apply();
        }
        String term = group(TERM, section);
        return term == null ? source : "<main><p>Najbližší kurz " + term + "</p></main>";
    }

    private static void put(SharedPreferences.Editor editor, String key, String markup, int limit) {
        // Rejects oversized markup before HTML parsing: with limit 650, raw markup over 1950
        // characters is never parsed. The text that remains after collapsing whitespace must then
        // be non-empty and at most the limit.
        if (markup == null || markup.length() > limit * 3) {
            return;
        }
        String value = Html.fromHtml(markup).toString().replaceAll("\\s+", " ").trim();
        if (!value.isEmpty() && value.length() <= limit) {
            editor.putString(key, value);
        }
    }

    /**
     * The listener is held in a field of the attach listener, which the view keeps. That keeps it
     * reachable while registered, since SharedPreferences does not hold its listeners strongly.
     * Registering only while the view is attached, and reading again on attach, means a detached
     * view never updates and still picks up changes made while it was detached.
     */
    public static void bindHero(TextView view) {
        SharedPreferences store = prefs(view.getContext());
        view.setText(store.getString("hero", "Začnite jazdiť s istotou."));
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            private final SharedPreferences.OnSharedPreferenceChangeListener observer =
                    (sharedPreferences, key) -> {
                        if ("hero".equals(key)) {
                            // Posting defers the text change through the view's message queue
                            // instead of applying it inside the preference callback.
                            view.post(() -> view.setText(
                                    store.getString("hero", "Začnite jazdiť s istotou.")
                            ));
                        }
                    };

            @Override
            public void onViewAttachedToWindow(View attached) {
                store.registerOnSharedPreferenceChangeListener(observer);
                view.setText(store.getString("hero", "Začnite jazdiť s istotou."));
            }

            @Override
            public void onViewDetachedFromWindow(View detached) {
                store.unregisterOnSharedPreferenceChangeListener(observer);
            }
        });
    }

    /**
     * Looks up by exact display name; any other name, or a course with no cached text yet, returns
     * the fallback.
     */
    public static String courseDescription(Context context, String name, String fallback) {
        for (int index = 0; index < COURSE_NAMES.length; index++) {
            if (COURSE_NAMES[index].equals(name)) {
                return prefs(context).getString(COURSE_KEYS[index], fallback);
            }
        }
        return fallback;
    }

    public static void contactLink(LinearLayout column) {
        link(column, "Napísať otázku", "/#formular");
    }

    public static void courseLinks(LinearLayout column) {
        link(column, "Kurzy na webe", "/#kurzy");
        link(column, "Fotografie a výcvik", "/#vycvik");
    }

    public static void schoolPrivacyLink(LinearLayout column) {
        link(column, "Aktuálne zásady autoškoly na webe", "/ochrana-osobnych-udajov/");
    }

    public static void footerLinks(LinearLayout column) {
        link(column, "Prevádzkovateľ autoškoly", "/prevadzkovatel/");
        link(column, "Cookies na webovej stránke",
                "/zasady-pouzivania-suborov-cookie/");
    }

    /**
     * Each call adds a full-width button that opens BASE plus the path. If no app can handle the
     * link, a short toast appears instead of a crash.
     */
    private static void link(LinearLayout column, String label, String path) {
        Context context = column.getContext();
        Button button = new Button(context);
        button.setAllCaps(false);
        button.setText(label);
        button.setOnClickListener(view -> {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BASE + path)));
            } catch (ActivityNotFoundException error) {
                Toast.makeText(
                        context,
                        "Odkaz sa nepodarilo otvoriť.",
                        Toast.LENGTH_SHORT
                ).show();
            }
        });
        column.addView(button, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
    }
}
