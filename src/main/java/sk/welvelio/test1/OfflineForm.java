/*
 * Ships the bundled application form as a PDF, either drawn as a bitmap of its first page or
 * copied into a document the user picked. Both paths stream the same bytes through copyAsset,
 * which reads them from FormUpdates.open rather than opening the ASSET path itself. preview needs
 * a real file because PdfRenderer works on a seekable ParcelFileDescriptor. So it copies the form
 * into a temporary cache file first, renders from that file, and deletes it afterwards.
 */
package sk.welvelio.test1;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class OfflineForm {
    static final String DOCUMENT_NAME = "Prihlaska_Sample_School.pdf";

    private static final String ASSET = "forms/" + DOCUMENT_NAME;
    private static final int PREVIEW_WIDTH = 1800;

    private OfflineForm() {
    }

    static Bitmap preview(Context context) throws IOException {
        File file = File.createTempFile("prihlaska-", ".pdf", context.getCacheDir());
        try {
            try (OutputStream output = new FileOutputStream(file)) {
                copyAsset(context, output);
            }
            // The descriptor, renderer and page close in reverse order when this block ends. All
            // three are closed before the finally block deletes the temporary file.
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
                    file,
                    ParcelFileDescriptor.MODE_READ_ONLY
            );
                 PdfRenderer renderer = new PdfRenderer(descriptor);
                 PdfRenderer.Page page = renderer.openPage(0)) {
                // Keeps the page's aspect ratio at a fixed width. For example, a 595 by 842 point
                // page gives 842 / 595 * 1800 ≈ 2547.2, which rounds to 2547 pixels high.
                int height = Math.round((float) page.getHeight() / page.getWidth() * PREVIEW_WIDTH);
                Bitmap bitmap = Bitmap.createBitmap(PREVIEW_WIDTH, height, Bitmap.Config.ARGB_8888);
                // A new ARGB bitmap is transparent, so without a white fill, page areas the PDF
                // leaves unpainted would show through.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                return bitmap;
            }
        } finally {
            // Runs whether rendering succeeds or throws, so a failed preview leaves no temporary
            // file behind.
            file.delete();
        }
    }

    static void save(Context context, Uri destination) throws IOException {
        // Mode "wt" truncates the target, so saving over a longer existing document leaves no
        // trailing bytes from it.
        try (OutputStream output = context.getContentResolver().openOutputStream(destination, "wt")) {
            // openOutputStream may return null instead of throwing; turning that into an
            // IOException gives the caller the same failure path as a write error.
            if (output == null) {
                throw new IOException("No output stream for the selected document");
            }
            copyAsset(context, output);
        }
    }

    /**
     * The caller owns the output stream and must close it; only the input is closed here.
     */
    static void copyAsset(Context context, OutputStream output) throws IOException {
        try (InputStream input = FormUpdates.open(context)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        }
    }
}
