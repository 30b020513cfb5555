/*
 * Serves one read-only PDF form through a single content URI so other apps can open it. openFile
 * uses the file from FormUpdates.updatedFile when it exists, and otherwise a copy of the bundled
 * asset that sharedFile writes once into the cache directory. query returns the display-name and
 * size columns that receiving apps read. Insert, update and delete are refused.
 */
package sk.welvelio.test1;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class FormShareProvider extends ContentProvider {
    static final Uri FORM_URI = Uri.parse(
            "content://sk.welvelio.sync3.forms/Application_Form.pdf");

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode)
            throws FileNotFoundException {
        // Any other URI, or any mode except plain r, gets FileNotFoundException, so callers can't
        // write to or truncate the file.
        if (!FORM_URI.equals(uri) || !"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(servedFile(), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(final Uri uri) {
        return FORM_URI.equals(uri) ? "application/pdf" : null;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        if (!FORM_URI.equals(uri)) return null;
        // With no projection both openable columns are returned; other requested columns get null,
        // so the row stays as wide as the columns.
        final String[] columns = projection != null ? projection
                : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        final MatrixCursor cursor = new MatrixCursor(columns);
        final MatrixCursor.RowBuilder row = cursor.newRow();
        for (final String column : columns) {
            if (OpenableColumns.DISPLAY_NAME.equals(column))
                row.add("Application_Form.pdf");
            else if (OpenableColumns.SIZE.equals(column)) {
                try {
                    // The size is that of the file openFile serves; if the bundled copy can't be
                    // created, the size is null and the query still succeeds.
                    row.add(servedFile().length());
                } catch (final FileNotFoundException missingAsset) {
                    row.add(null);
                }
            } else row.add(null);
        }
        return cursor;
    }

    /**
     * The downloaded form when it exists, else the cached copy of the bundled form, which is
     * created if needed.
     */
    private File servedFile() throws FileNotFoundException {
        final File downloaded = FormUpdates.updatedFile(getContext());
        return downloaded.isFile() ? downloaded : sharedFile();
    }

    /**
     * Synchronized so two opens at once can't both write the cache file. The asset is copied into
     * a temp file and then renamed, so a failed copy never leaves a partial file under the cached
     * name; the finally removes the temp file, which no longer exists after a successful rename.
     */
    private synchronized File sharedFile() throws FileNotFoundException {
        final Context context = getContext();
        final File cached = new File(context.getCacheDir(), "autoskola-form-v184.pdf");
        if (cached.isFile()) return cached;
        File temporary = null;
        try {
            temporary = File.createTempFile("autoskola-form-", ".tmp", context.getCacheDir());
            try (OutputStream output = new FileOutputStream(temporary)) {
                OfflineForm.copyAsset(context, output);
            }
            if (!temporary.renameTo(cached)) throw new IOException("Failed to prepare the PDF");
            return cached;
        } catch (final IOException unavailable) {
            final FileNotFoundException error =
                    new FileNotFoundException("Unable to open the bundled PDF");
            error.initCause(unavailable);
            // The IOException is wrapped because openFile can only throw FileNotFoundException.
            throw error;
        } finally {
            if (temporary != null) temporary.delete();
        }
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        // The provider is read-only, so all write operations throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(final Uri uri, final ContentValues values,
                      final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
