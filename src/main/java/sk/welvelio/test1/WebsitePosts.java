/*
 * Keeps a local copy of the site's public posts and the current course announcement, refreshed on
 * one background thread and shown in a small status section of the UI. Every refresh goes through
 * synchronize on the IO executor. It is triggered by the settings toggle, activity resume, network
 * revalidation, a five-minute timer while the section has focus, and the periodic job. The shared
 * lastAttempt timestamp throttles these triggers. Results and status messages are written to
 * SharedPreferences, and the mounted section listens to those keys to redraw itself. attach must
 * run first, because every preferences and network call reads the stored application context.
 */
package sk.welvelio.test1;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebsitePosts {
    private static final String PREFS = "public_content";
    private static final String SITE = BuildSite.SITE;
    private static final String KEY = "preview_credentials";
    private static final String STATUS = "sync_status";
    private static final String ONLINE = "sync_enabled";
    private static final String QUERY = "per_page=20&orderby=modified&order=desc"
            + "&_fields=id,slug,modified_gmt,title,excerpt,content";
    private static final int MUTED = 0xff40536b;
    /**
     * Upper bound in bytes on a response body; read stops with an IOException as soon as the
     * buffered size plus the next chunk would pass it.
     */
    private static final int LIMIT = 1_572_864;
    private static final long ACTIVE_INTERVAL_MS = 5 * 60_000L;
    private static final long OUTDATED_AFTER_MS = 24 * 60 * 60_000L;
    /**
     * A single worker thread means synchronize runs never overlap, and lastAttempt is only read
     * and written on this thread.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Application context set by attach; prefs() and observeReconnect dereference it, so calling
     * them before attach throws.
     */
    private static volatile Context context;
    /**
     * Non-null exactly while a callback is registered; observeReconnect and pause use it to
     * register at most once and to unregister.
     */
    private static ConnectivityManager.NetworkCallback connectionObserver;
    /**
     * elapsedRealtime of the last refresh attempt, 0 before the first; it is compared against
     * maximumAge to skip repeated refreshes.
     */
    private static long lastAttempt;

    private WebsitePosts() {}

    /**
     * Result of a feed fetch: the filtered posts and the login used, where a non-null login is
     * stored as requires_login.
     */
    private static final class Feed {
        final JSONArray posts;
        final String login;

        Feed(JSONArray posts, String login) {
            this.posts = posts;
            this.login = login;
        }
    }

    public static void attach(Context c) { context = c.getApplicationContext(); }
    /**
     * Kept in a separate file from PREFS, so clearPreviewData, which clears PREFS, leaves the sync
     * toggle intact.
     */
    private static SharedPreferences settings(Context c) {
        return c.getSharedPreferences("sync_settings", Context.MODE_PRIVATE);
    }
    static boolean onlineEnabled(Context c) {
        // Defaults to enabled when never set, and is false for a null context, so every network
        // path refuses to run before attach.
        return c != null && settings(c).getBoolean(ONLINE, true);
    }
    static void setOnlineEnabled(Activity a, boolean enabled) {
        attach(a);
        settings(a).edit().putBoolean(ONLINE, enabled).apply();
        // Dropping the old status keeps a message from the previous mode from showing after the
        // switch.
        prefs().edit().remove(STATUS).apply();
        if (enabled) {
            WebsiteSyncJob.schedule(a);
            observeReconnect();
            // A maximum age of 0 forces a refresh regardless of lastAttempt.
            IO.execute(() -> synchronize(null, 0));
        } else {
            WebsiteSyncJob.cancel(a);
            pause();
        }
    }
    private static SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the AES key stored under KEY in the Android keystore. A GCM, unpadded
     * encrypt/decrypt key is generated only when it is missing and create is true; otherwise the
     * result may be null.
     */
    private static SecretKey secret(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        SecretKey key = (SecretKey) store.getKey(KEY, null);
        if (key == null && create) {
            KeyGenerator generator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(KEY, KeyProperties.PURPOSE_ENCRYPT
                    | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            key = generator.generateKey();
        }
        return key;
    }

    /**
     * Any failure, including key generation, returns false instead of throwing.
     */
    private static boolean saveLogin(String login) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secret(true));
            // The stored value is the Base64 IV, a dot, then the Base64 ciphertext with its GCM
            // tag; the keystore supplies a fresh IV on init, so the IV has to be stored alongside
            // the ciphertext.
            String payload = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                    + "."
                    + Base64.encodeToString(cipher.doFinal(login.getBytes(StandardCharsets.UTF_8)),
                    Base64.NO_WRAP);
            prefs().edit().putString("login", payload).apply();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * IOException carrying the HTTP status, so callers can tell a 401/403 refusal from other
     * failures.
     */
    private static final class WebError extends IOException {
        final int status;
        WebError(int status) { this.status = status; }
    }

    /**
     * Performs a GET on the site path and returns the body as UTF-8 text. It throws if sync is
     * disabled, the status is not 200, or the body grows past LIMIT.
     */
    static String read(String path, String login) throws IOException {
        if (!onlineEnabled(context)) throw new IOException("Synchronization disabled");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(SITE + path).openConnection();
        // Redirects are not followed, so a 3xx answer surfaces as a WebError with that status.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(9000);
        connection.setReadTimeout(11000);
        connection.setRequestProperty("User-Agent", "WelveLioAndroid/1.8.4");
        try {
            int status = connection.getResponseCode();
            if (status != HttpsURLConnection.HTTP_OK) throw new WebError(status);
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before writing: with 1,570,000 bytes buffered and an 8192-byte
                    // chunk, the total of 1,578,192 exceeds LIMIT and the read aborts.
                    if (output.size() + read > LIMIT) throw new IOException("Response too large");
                    output.write(buffer, 0, read);
                }
                return output.toString("UTF-8");
            }
        } finally {
            // Runs on success and on every exception path, releasing the connection.
            connection.disconnect();
        }
    }

    /**
     * Tries the permalink REST route first and falls back to the rest_route query form when the
     * first answers with another non-200 status or a body that is not a JSON array. A 401 or 403
     * is rethrown without trying the fallback, and timeouts or other IOExceptions propagate
     * directly.
     */
    private static JSONArray fetchPosts(String login) throws Exception {
        try {
            return publicUpdates(new JSONArray(read("/wp-json/wp/v2/posts?" + QUERY, login)));
        } catch (WebError error) {
            if (error.status == 401 || error.status == 403) throw error;
        } catch (JSONException ignored) {}
        return publicUpdates(new JSONArray(read("/?rest_route=/wp/v2/posts&" + QUERY, login)));
    }

    /**
     * Copies posts into a new array, skipping non-object entries and the WordPress default sample
     * post. That post is recognised only when the id is 1, the slug is hello-world and the plain
     * title is exactly Hello world!.
     */
    private static JSONArray publicUpdates(JSONArray posts) {
        JSONArray publicPosts = new JSONArray();
        for (int i = 0; i < posts.length(); i++) {
            JSONObject post = posts.optJSONObject(i);
            if (post == null) continue;
            if (post.optInt("id") == 1
                    && "hello-world".equals(post.optString("slug"))
                    && "Hello world!".equals(plain(rendered(post, "title")))) continue;
            publicPosts.put(post);
        }
        return publicPosts;
    }

    private static CourseAnnouncement findCourse(JSONArray posts, String login) {
        long now = System.currentTimeMillis();
        try {
            // The homepage wins when it yields an announcement; only an IOException from reading
            // it is swallowed here.
            CourseAnnouncement homeCourse = homeCourse(read("/", login), now);
            if (homeCourse != null) return homeCourse;
        } catch (IOException ignored) {}
        for (int i = 0; i < posts.length(); i++) {
            JSONObject post = posts.optJSONObject(i);
            if (post == null) continue;
            // Each post is wrapped as main markup with its title as h1 and checked in feed order,
            // so the first matching post is returned.
            CourseAnnouncement course = CourseAnnouncement.find(
                    "<main><h1>" + rendered(post, "title") + "</h1>"
                            + rendered(post, "content") + "</main>",
                    now);
            if (course != null) return course;
        }
        return null;
    }

    /** Looks up the current course announcement, falling back to the homepage alone. */
    public static CourseAnnouncement fetchCourse() {
        if (!onlineEnabled(context)) return null;
        String login = loadLogin();
        // Any failure in the feed path, not only network errors, falls back to reading the
        // homepage again with the same login.
        try {
            Feed feed = fetchFeed(login);
            return findCourse(feed.posts, feed.login);
        } catch (Exception ignored) {
            try {
                return homeCourse(read("/", login), System.currentTimeMillis());
            } catch (IOException ignoredAgain) {
                return null;
            }
        }
    }

    public static void resume(Activity a) {
        attach(a);
        if (!onlineEnabled(a)) {
            WebsiteSyncJob.cancel(a);
            return;
        }
        WebsiteSyncJob.schedule(a);
        observeReconnect();
        // A 15-second minimum age keeps rapid resumes from refetching; schedule leaves an already
        // pending job in place.
        IO.execute(() -> synchronize(null, 15_000L));
    }

    private static void observeReconnect() {
        if (connectionObserver != null) return;
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (manager == null) return;
        // Tracks validation per callback. A transition into validated triggers a refresh, and lost
        // records whether the connection dropped in between, in which case that refresh ignores
        // lastAttempt.
        ConnectivityManager.NetworkCallback observer = new ConnectivityManager.NetworkCallback() {
            private boolean wasValidated;
            private boolean lost;
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                boolean validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                if (validated && !wasValidated) {
                    // After onLost, regaining validation gives minimumAge 0 and always refreshes.
                    // The first validated report after registration, with no loss seen, uses 15 s,
                    // so it does not repeat a refresh that resume has just queued.
                    long minimumAge = lost ? 0 : 15_000L;
                    IO.execute(() -> synchronize(null, minimumAge));
                    lost = false;
                } else if (!validated && wasValidated) {
                    lost = true;
                }
                wasValidated = validated;
            }
            @Override
            public void onLost(Network network) {
                wasValidated = false;
                lost = true;
            }
        };
        try {
            // The default-network callback needs API 24; older releases watch any network with
            // internet capability instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                manager.registerDefaultNetworkCallback(observer);
            } else {
                manager.registerNetworkCallback(new NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .build(), observer);
            }
            // Set only after registration succeeds, so a failed registration is retried on the
            // next call.
            connectionObserver = observer;
        } catch (RuntimeException ignored) {}
    }

    public static void pause() {
        if (connectionObserver == null) return;
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (manager != null) {
            // Unregistering a callback the system no longer holds throws IllegalArgumentException;
            // it is ignored so the field is still cleared.
            try { manager.unregisterNetworkCallback(connectionObserver); }
            catch (IllegalArgumentException ignored) {}
        }
        connectionObserver = null;
    }

    public static void clearPreviewData(Activity a) {
        attach(a);
        // Queued on IO so it cannot interleave with a running refresh; refreshes queued later can
        // still repopulate the data.
        IO.execute(() -> {
            context.getSharedPreferences("preview_content", Context.MODE_PRIVATE)
                    .edit().clear().apply();
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
            context.getSharedPreferences("course_alerts", Context.MODE_PRIVATE)
                    .edit()
                    .remove("offline_message")
                    .remove("offline_date")
                    .remove("offline_time")
                    .apply();
            try {
                KeyStore store = KeyStore.getInstance("AndroidKeyStore");
                store.load(null);
                // Deleting the keystore entry makes secret(true) generate a new key next time.
                store.deleteEntry(KEY);
            } catch (Exception ignored) {}
            // Written after the clear, so the panel's listener redraws with this confirmation
            // message.
            prefs().edit().putString(STATUS, "Uložené údaje synchronizácie boli odstránené.").apply();
        });
    }

    /** Serializes the website refresh with other public-feed work on one worker. */
    static Future<?> enqueueBackground(Runnable callback) {
        return IO.submit(() -> {
            try {
                // The callback runs in finally, so it fires even when the refresh throws or is
                // interrupted.
                synchronize(null, 15_000L);
            } finally {
                callback.run();
            }
        });
    }

    /**
     * Refreshes posts and the course announcement and records the outcome in PREFS; it only ever
     * runs on IO. A null login means use the stored one and obey the throttle: with maximumAge
     * 15000 and an attempt 10 s earlier, now - lastAttempt is 10000 and the call returns at once.
     * lastAttempt is set before fetching, so a failed attempt also counts.
     */
    private static void synchronize(String login, long maximumAge) {
        if (!onlineEnabled(context)) return;
        long now = SystemClock.elapsedRealtime();
        if (login == null && lastAttempt != 0 && now - lastAttempt < maximumAge) return;
        lastAttempt = now;
        boolean persisted = false;
        try {
            Feed feed = fetchFeed(login == null ? loadLogin() : login);
            CourseAnnouncement course = findCourse(feed.posts, feed.login);
            // Interruption comes from the job's Future.cancel(true); checking here, before any
            // write, keeps a stopped or disabled run from changing stored data.
            if (Thread.currentThread().isInterrupted() || !onlineEnabled(context)) return;
            // True when nothing needs saving; a supplied login only counts once saveLogin
            // succeeds.
            persisted = (login == null || feed.login == null || saveLogin(login));
            // Status stays null on full success, and putString with null removes the key, clearing
            // any earlier message.
            String status = null;
            if (!persisted) {
                status = "Aktuality sú načítané. Prístup sa nepodarilo uložiť.";
            } else if (course == null) {
                status = "Termín kurzu sa momentálne nepodarilo overiť.";
            }
            if (course != null) CourseAlertJob.remember(context, course);
            SharedPreferences.Editor changes = prefs().edit()
                    .putString("posts", feed.posts.toString())
                    .putBoolean("requires_login", feed.login != null)
                    .putString(STATUS, status);
            // last_refresh, shown as the last successful sync, only advances when a course
            // announcement was found.
            if (course != null) {
                changes.putLong("last_refresh", System.currentTimeMillis());
            }
            changes.apply();
            FormUpdates.refresh(context);
            return;
        } catch (WebError error) {
            // An access refusal records requires_login and its own message, and skips the generic
            // fallback status below.
            if (error.status == 401 || error.status == 403) {
                if (Thread.currentThread().isInterrupted()) return;
                prefs().edit()
                        .putBoolean("requires_login", true)
                        .putString(STATUS, "Zdroj aktualít momentálne odmieta prístup.")
                        .apply();
                return;
            }
        } catch (Exception ignored) {}
        // Reached on any other failure, or on a WebError with another status; the cached posts
        // stay as they were and only the status changes.
        if (Thread.currentThread().isInterrupted()) return;
        prefs().edit()
                .putString(STATUS, "Zobrazuje sa posledná uložená verzia.")
                .apply();
    }

    /**
     * Returns the rendered string of a WordPress field object, or an empty string when the field
     * is missing or not an object.
     */
    private static String rendered(JSONObject post, String key) {
        JSONObject value = post.optJSONObject(key);
        return value == null ? "" : value.optString("rendered");
    }

    private static String plain(String html) {
        // Script and style blocks are dropped before converting to plain text.
        String markup = html.replaceAll("(?is)<(script|style)\\b[^>]*>.*?</\\1>", "");
        // FROM_HTML_MODE_COMPACT needs API 24; older releases use the one-argument form.
        Spanned parsed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(markup, Html.FROM_HTML_MODE_COMPACT)
                : Html.fromHtml(markup);
        return parsed.toString().trim();
    }

    /**
     * Appends a status section below parent, fills it from cache at once and ties refresh work to
     * its attachment. While attached, it listens to the status keys in both preference files and
     * refreshes every five minutes when the window has focus.
     */
    public static void mount(Activity a, LinearLayout parent, TextView status) {
        attach(a);
        LinearLayout section = new LinearLayout(a);
        section.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(a, 18);
        parent.addView(section, p);
        Panel panel = new Panel(a, section, status);
        panel.showCached();
        section.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            private final SharedPreferences.OnSharedPreferenceChangeListener
                    observer = (preferences, key) -> {
                        // Only keys the panel draws cause a redraw; the post defers it to the UI
                        // thread and skips it if the section was detached in the meantime.
                        if ("last_refresh".equals(key) || STATUS.equals(key)
                                || "requires_login".equals(key) || ONLINE.equals(key)) {
                            section.post(() -> {
                                if (section.isAttachedToWindow()) panel.showCached();
                            });
                        }
                    };
            private final Runnable periodic = new Runnable() {
                @Override public void run() {
                    if (section.hasWindowFocus()) {
                        // Subtracting 5 s lets a tick that fires about 300 s after the previous
                        // attempt pass the age check even if it runs slightly early.
                        IO.execute(() -> synchronize(null, ACTIVE_INTERVAL_MS - 5_000));
                    }
                    // Rescheduled regardless of focus, so the timer keeps running until detach
                    // removes it.
                    section.postDelayed(this, ACTIVE_INTERVAL_MS);
                }
            };
            @Override
            public void onViewAttachedToWindow(View view) {
                prefs().registerOnSharedPreferenceChangeListener(observer);
                settings(a).registerOnSharedPreferenceChangeListener(observer);
                panel.showCached();
                IO.execute(() -> synchronize(null, 15_000L));
                section.postDelayed(periodic, ACTIVE_INTERVAL_MS);
            }
            @Override
            public void onViewDetachedFromWindow(View view) {
                prefs().unregisterOnSharedPreferenceChangeListener(observer);
                settings(a).unregisterOnSharedPreferenceChangeListener(observer);
                // Removing the listeners and the pending timer stops redraws and refreshes for a
                // detached section; a later reattach registers them again.
                section.removeCallbacks(periodic);
            }
        });
    }

    private static final class Panel {
        final Activity activity;
        final LinearLayout section;
        final TextView status;

        Panel(Activity activity, LinearLayout section, TextView status) {
            this.activity = activity;
            this.section = section;
            this.status = status;
        }

        void showCached() {
            // The status view shows the last course message remembered by CourseAlertJob, or a
            // not-yet-verified placeholder.
            String cachedCourse = CourseAlertJob.lastKnownMessage(activity);
            status.setText(cachedCourse == null ? "Termín zatiaľ nie je overený" : cachedCourse);
            draw(prefs().getString(STATUS, null));
        }

        /**
         * Rebuilds the section from scratch each time. It shows either the disabled notice alone,
         * or the last-refresh time, an outdated warning after 24 hours, the given message, and a
         * waiting notice only when there is neither a timestamp nor a message.
         */
        void draw(String message) {
            section.removeAllViews();
            if (!onlineEnabled(activity)) {
                section.addView(syncText(activity,
                        "Automatická synchronizácia je vypnutá. Zapneš ju v časti Súkromie."));
                return;
            }
            long timestamp = prefs().getLong("last_refresh", 0);
            if (timestamp != 0) {
                // Formatted with a Slovak locale, a medium date and a short time.
                String updated = DateFormat.getDateTimeInstance(
                        DateFormat.MEDIUM, DateFormat.SHORT,
                        new Locale("sk", "SK")).format(new Date(timestamp));
                section.addView(syncText(activity, "Posledná úspešná synchronizácia " + updated));
                if (System.currentTimeMillis() - timestamp > OUTDATED_AFTER_MS) {
                    section.addView(syncText(activity, "Uložené údaje môžu byť neaktuálne."));
                }
            }
            if (message != null) section.addView(syncText(activity, message));
            if (timestamp == 0 && message == null) {
                section.addView(syncText(activity, "Čaká sa na prvú synchronizáciu."));
            }
        }
    }

    public static int tabletContentWidth(Context c) {
        return c.getResources().getConfiguration().screenWidthDp >= 700 ? 920 : 1000;
    }

    public static int galleryHeight(Context c) {
        int width = c.getResources().getConfiguration().screenWidthDp;
        // Screens narrower than 700dp get 156; wider ones use (width - 72) * 2 / 9 clamped to
        // 156–216. For example, 900dp gives 828 * 2 / 9 = 184, while 1200dp gives 250, which is
        // capped at 216.
        return width < 700 ? 156 : Math.min(216, Math.max(156, (width - 72) * 2 / 9));
    }

    public static boolean useCourseColumns(Context c) {
        // Requires at least 880dp of width and a font scale no larger than 1.2.
        return c.getResources().getConfiguration().screenWidthDp >= 880
                && c.getResources().getConfiguration().fontScale <= 1.20f;
    }


    private static TextView syncText(Activity a, String value) {
        TextView text = new TextView(a);
        text.setText(value);
        text.setTextSize(13);
        text.setTextColor(MUTED);
        text.setGravity(Gravity.START);
        return text;
    }

    public static void padTabletPanel(LinearLayout panel) {
        Context c = panel.getContext();
        // Widens the top and side padding on screens at least 700dp wide and keeps the existing
        // bottom padding.
        if (c.getResources().getConfiguration().screenWidthDp >= 700) {
            panel.setPadding(dp(c, 28), dp(c, 23), dp(c, 28), panel.getPaddingBottom());
        }
    }

    public static void contactLayout(LinearLayout panel) {
        Context c = panel.getContext();
        // Only a panel with exactly eight children on a wide screen at moderate font scale is
        // rearranged. Trace: children 0–7; the first pass moves 3 and 4 into a row at index 3,
        // leaving 0,1,2,R,5,6,7. The second pass takes indices 4 and 5, the original 5 and 6, into
        // a row at index 4, giving 0,1,2,R,R,7.
        if (c.getResources().getConfiguration().screenWidthDp < 700 || panel.getChildCount() != 8
                || c.getResources().getConfiguration().fontScale > 1.25f) return;
        padTabletPanel(panel);
        for (int index = 0; index < 2; index++) {
            View first = panel.getChildAt(3 + index);
            View second = panel.getChildAt(4 + index);
            // The views leave the panel before joining the row, since a view can have only one
            // parent.
            panel.removeViews(3 + index, 2);
            LinearLayout row = new LinearLayout(c);
            row.setBaselineAligned(false);
            // Zero width with equal weights splits the row in half, and the right half is offset
            // by a 10dp start margin.
            row.addView(first, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            right.setMarginStart(dp(c, 10));
            row.addView(second, right);
            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            parameters.topMargin = dp(c, index == 0 ? 0 : 10);
            panel.addView(row, 3 + index, parameters);
        }
    }

    private static int dp(Context c, int value) {
        // Converts dp to pixels with rounding: 18dp at density 2.0 gives 36.
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Always fetches the public feed without a login, so callers receive a Feed whose login is
     * null; any failure, an access refusal included, is thrown to the caller.
     */
    private static Feed fetchFeed(String login) throws Exception {
        JSONArray posts = fetchPosts(null);
        return new Feed(posts, null);
    }

    private static CourseAnnouncement homeCourse(String page, long now) {
        // Passes the page through SiteContent.courseMarkup before searching it for an announcement
        // at time now.
        return CourseAnnouncement.find(SiteContent.courseMarkup(context, page), now);
    }

    private static String loadLogin() {
        return null;
    }
}
