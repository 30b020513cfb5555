package sk.welvelio.test1;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FormsTest extends Launched {
    @Before
    public void start() throws Exception {
        Site.drain();
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream input = app.getContentResolver().openInputStream(uri)) {
            return input.readAllBytes();
        }
    }

    private byte[] asset() throws Exception {
        try (InputStream input = app.getAssets().open("forms/" + OfflineForm.DOCUMENT_NAME)) {
            return input.readAllBytes();
        }
    }

    private long size() {
        try (Cursor row = app.getContentResolver().query(FormShareProvider.FORM_URI,
                new String[] {OpenableColumns.SIZE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            return row.getLong(0);
        }
    }

    @Test
    public void formScreenShowsPreviewSavesAndSharesTheForm() throws Exception {
        FormUpdates.updatedFile(app).delete();
        Site.tap(screen, "Otvoriť prihlášku (PDF)");
        Site.until(() -> Site.find(screen, app.getString(R.string.pdf_preview)) != null);
        ZoomImageView preview = (ZoomImageView) Site.find(screen, app.getString(R.string.pdf_preview));
        Bitmap page = ((BitmapDrawable) preview.getDrawable()).getBitmap();
        assertEquals(Math.round(842f / 595 * 1800), page.getHeight());

        Site.tap(screen, app.getString(R.string.save_pdf));
        Intent create = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals(OfflineForm.DOCUMENT_NAME, create.getStringExtra(Intent.EXTRA_TITLE));
        File chosen = new File(app.getCacheDir(), "chosen.pdf");
        shadowOf(app).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        Site.until(() -> app.getString(R.string.pdf_saved).equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(asset(), Files.readAllBytes(chosen.toPath()));

        Site.tap(screen, app.getString(R.string.share_pdf));
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(asset(), read(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));
    }

    @Test
    public void syncDownloadsTheSiteFormAndServesItInsteadOfTheAsset() throws Exception {
        File downloaded = FormUpdates.updatedFile(app);
        assertTrue(downloaded.isFile());
        byte[] served = Files.readAllBytes(new File(Site.FOLDER, "Prihlaska_Sample_School.pdf").toPath());
        assertArrayEquals(served, Files.readAllBytes(downloaded.toPath()));
        assertArrayEquals(served, read(FormShareProvider.FORM_URI));

        // The size that the provider reports is that of the file it serves, before and after a download.
        downloaded.delete();
        assertEquals(asset().length, size());
        Site.reset();
        FormUpdates.refresh(app);
        assertTrue(downloaded.isFile());
        assertEquals(served.length, size());
        assertEquals(Math.round(792f / 612 * 1800), OfflineForm.preview(app).getHeight());
    }

    @Test
    public void updateKeepsTheSavedFormWhenTheDownloadIsNoPdf() throws Exception {
        File downloaded = FormUpdates.updatedFile(app);
        byte[] kept = Files.readAllBytes(downloaded.toPath());
        for (String body : new String[] {"<html>Prihláška</html>", "%PDF-1.4 no pages here"}) {
            Site.reset();
            Files.write(new File(Site.FOLDER, "bad.pdf").toPath(), body.getBytes("UTF-8"));
            Site.set("site.properties", "form", "bad.pdf");
            FormUpdates.refresh(app);
            assertArrayEquals(kept, Files.readAllBytes(downloaded.toPath()));
            assertEquals(1, app.getFilesDir().list((folder, name) -> name.endsWith(".pdf")).length);
        }
    }
}
