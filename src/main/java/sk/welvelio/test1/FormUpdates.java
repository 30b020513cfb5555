/*
 * Keeps a downloaded copy of the application form PDF in app-private storage and serves it instead
 * of the bundled asset once one exists. refresh allows at most one attempt per interval, and only
 * when the online setting is on. download sends a conditional request and streams the body into a
 * temp file through copyResponse. It checks that file with validate and only then renames it over
 * the saved copy. lastAttempt is the only shared state and is process-wide.
 */
package sk.welvelio.test1;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

final class FormUpdates {
    static final String PATH = "/?zobrazit-prihlasku=hlavna";
    private static final String ASSET = "forms/" + OfflineForm.DOCUMENT_NAME;
    private static final String FILE = "prihlaska-aplikacia-v184.pdf";
    private static final int MAX_BYTES = 4 * 1024 * 1024;
    /**
     * Thirty minutes, 1,800,000 ms, measured against elapsedRealtime so changes to the wall clock
     * do not affect throttling.
     */
    private static final long INTERVAL = 30 * 60_000L;
    /**
     * Starting at minus one interval makes the first check pass at any uptime: with now at 5,000
     * the difference is 1,805,000, which is not below INTERVAL.
     */
    private static long lastAttempt = -INTERVAL;

    private FormUpdates() {}

    static File updatedFile(Context context) {
        return new File(context.getFilesDir(), FILE);
    }

    /**
     * The caller owns the returned stream and must close it; the saved copy is used only when it
     * is a regular file, otherwise the packaged asset is read.
     */
    static InputStream open(Context context) throws IOException {
        File updated = updatedFile(context);
        return updated.isFile()
                ? new FileInputStream(updated)
                : context.getAssets().open(ASSET);
    }

    static void refresh(Context context) {
        long now = SystemClock.elapsedRealtime();
        if (!WebsitePosts.onlineEnabled(context) || now - lastAttempt < INTERVAL) return;
        // The timestamp is recorded before downloading, so a failed attempt still blocks retries
        // for the full interval.
        lastAttempt = now;
        try {
            download(context);
        } catch (IOException | RuntimeException ignored) {
            // A later attempt can try again without interrupting the application.
        }
    }

    private static void download(Context context) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection)
                new URL(SiteContent.formUrl()).openConnection();
        // Redirects are not followed; a 3xx answer fails the HTTP_OK check below and nothing is
        // saved.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(6_000);
        connection.setRequestProperty("Accept", "application/pdf");
        File temp = null;
        try {
            File output = updatedFile(context);
            // Ask the server only for a copy newer than the saved one.
            if (output.isFile() && output.lastModified() > 0) {
                connection.setIfModifiedSince(output.lastModified());
            }
            // A 304 reply to the conditional request also ends here, leaving the saved copy
            // untouched.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return;
            String type = connection.getContentType();
            if (type == null || !"application/pdf".equals(
                    type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT))) return;
            int length = connection.getContentLength();
            // A length of -1 means unknown and is allowed; copyResponse then enforces the cap
            // while reading.
            if (length == 0 || length > MAX_BYTES) return;
            // The temp file sits in the same directory as the target, which keeps renameTo within
            // one file system.
            temp = File.createTempFile("prihlaska-", ".pdf", context.getFilesDir());
            copyResponse(connection, temp);
            validate(temp);
            if (Thread.currentThread().isInterrupted()) return;
            long remoteTime = connection.getLastModified();
            if (remoteTime > 0) temp.setLastModified(remoteTime);
            else temp.setLastModified(0);
            if (!temp.renameTo(output)) {
                throw new IOException("Unable to replace the application form");
            }
        } finally {
            // No partially downloaded file can replace the last valid one.
            if (temp != null) temp.delete();
            connection.disconnect();
        }
    }

    private static void copyResponse(HttpsURLConnection connection, File output)
            throws IOException {
        try (InputStream input = connection.getInputStream();
             FileOutputStream stream = new FileOutputStream(output)) {
            byte[] buffer = new byte[8_192];
            int total = 0;
            int read;
            long deadline = SystemClock.elapsedRealtime() + 15_000L;
            while ((read = input.read(buffer)) != -1) {
                // total is checked before each write, so at most MAX_BYTES (4,194,304) bytes ever
                // reach the file; the 15-second deadline covers the whole body, while each single
                // read is still bounded by the 6-second read timeout.
                total += read;
                // Deadline, cancellation and the size cap stop a hostile response.
                if (total > MAX_BYTES
                        || SystemClock.elapsedRealtime() > deadline
                        || Thread.currentThread().isInterrupted()) {
                    throw new IOException("Unusable PDF response");
                }
                stream.write(buffer, 0, read);
            }
        }
    }

    private static void validate(File source) throws IOException {
        try (InputStream head = new FileInputStream(source)) {
            // Each of the five header bytes must match exactly; a file shorter than five bytes
            // fails because read returns -1.
            for (char expected : "%PDF-".toCharArray()) {
                if (head.read() != expected) throw new IOException("Invalid PDF header");
            }
        }
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
                source, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer renderer;
        // If the renderer cannot be built, the descriptor is closed here and the error rethrown,
        // since nothing else owns it yet.
        try {
            renderer = new PdfRenderer(descriptor);
        } catch (IOException | RuntimeException e) {
            descriptor.close();
            throw e;
        }
        // The renderer owns the descriptor and closes it.
        try (PdfRenderer opened = renderer) {
            if (opened.getPageCount() < 1) throw new IOException("PDF has no pages");
        }
    }
}
