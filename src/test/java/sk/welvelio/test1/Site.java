/*
 * Test helper: starts the website's stand-in (stubs/) once per JVM on a free port, points the app
 * at it before the app's classes load, and before each test gives it a fresh copy of stubs/site
 * whose course term lies ahead of today. It also waits for the app's background work and finds
 * views by their text.
 */
package sk.welvelio.test1;

import android.app.job.JobParameters;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import stubs.SiteStub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

final class Site {
    static final File FOLDER = new File("target/site-test");
    private static final File WORK = new File("target/stub-test");

    private Site() {}

    /** Starts the stand-in unless this JVM already has; call before any app class is used. */
    static synchronized void start() throws Exception {
        if (System.getProperty("sk.welvelio.test1.site") != null) return;
        FOLDER.mkdirs();
        SiteStub stub = new SiteStub(0, FOLDER, WORK);
        System.setProperty("javax.net.ssl.trustStore", SiteStub.trustStore(WORK).getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("sk.welvelio.test1.site", stub.address());
    }

    /** Waits for the app's queued work, then copies stubs/site afresh and lifts the throttles. */
    static void reset() throws Exception {
        start();
        drain();
        try (Stream<Path> files = Files.walk(Paths.get("stubs/site"))) {
            for (Path source : (Iterable<Path>) files::iterator) {
                Path target = FOLDER.toPath().resolve(Paths.get("stubs/site").relativize(source));
                if (Files.isDirectory(source)) Files.createDirectories(target);
                else Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        set("site.properties", "term", date(60) + " o 16:00");
        set("posts/12-novy-kurz.properties", "content",
                "<p>Otvárame nový kurz skupiny B – začiatok " + date(90) + " o 17:00.</p>");
        field(WebsitePosts.class, "lastAttempt").setLong(null, 0);
        field(FormUpdates.class, "lastAttempt").setLong(null, -30 * 60_000L);
    }

    /** Day.month.year, the given number of days from now, in the school's time zone. */
    static String date(int days) {
        SimpleDateFormat format = new SimpleDateFormat("d. M. yyyy");
        format.setTimeZone(TimeZone.getTimeZone("Europe/Bratislava"));
        return format.format(new Date(System.currentTimeMillis() + days * 86_400_000L));
    }

    /** Changes one value of a data file of the stand-in; an empty value removes it. */
    static void set(String file, String key, String value) throws Exception {
        Properties data = new Properties();
        File path = new File(FOLDER, file);
        try (Reader input = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            data.load(input);
        }
        if (value.isEmpty()) data.remove(key);
        else data.setProperty(key, value);
        try (Writer output = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
            data.store(output, null);
        }
    }

    /** Waits until the website worker has run everything queued so far. */
    static void drain() throws Exception {
        ((ExecutorService) field(WebsitePosts.class, "IO").get(null)).submit(() -> {}).get();
    }

    /** The parameters that the job scheduler hands a job service with this id. */
    static JobParameters job(int id) {
        return new JobParameters(null, null, id, null, null, null, 0, false, false, false, null, null, null);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void until(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The first view whose text or description contains the given text, or null. */
    static View find(View view, String text) {
        CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (shown != null && shown.toString().contains(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view that shows the text, or the nearest clickable view around it. */
    static void tap(View root, String text) {
        View view = find(root, text);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
