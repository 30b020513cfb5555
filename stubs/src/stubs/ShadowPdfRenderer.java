/*
 * Stand-in for Android's PDF renderer, which Robolectric runs without its native PDF library: a
 * Robolectric shadow of PdfRenderer and PdfRenderer.Page (loaded through robolectric.properties).
 * It reads the file behind the descriptor, refuses what is not a PDF with an IOException, counts
 * the page objects and takes each page's size from its MediaBox (or the first one in the file).
 * render paints nothing: the caller's own fill is all the page shows.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![a-zA-Z])");
    private static final Pattern BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

    @RealObject private PdfRenderer real;
    private ParcelFileDescriptor input;
    private final List<int[]> sizes = new ArrayList<>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        String text = new String(read(input), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) throw new IOException("file not in PDF format or corrupted");
        int[] fallback = size(text);
        for (String object : text.split("endobj")) {
            if (!PAGE.matcher(object).find()) continue;
            int[] own = size(object);
            sizes.add(own != null ? own : fallback != null ? fallback : new int[] {612, 792});
        }
    }

    private static byte[] read(ParcelFileDescriptor input) throws IOException {
        FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.allocate(8192);
        for (long position = 0; channel.read(buffer, position) > 0; position += buffer.position(), buffer.clear()) {
            bytes.write(buffer.array(), 0, buffer.position());
        }
        return bytes.toByteArray();
    }

    private static int[] size(String text) {
        Matcher box = BOX.matcher(text);
        if (!box.find()) return null;
        return new int[] {
                Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
                Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))};
    }

    @Implementation
    protected int getPageCount() {
        return sizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= sizes.size()) throw new IllegalArgumentException("Invalid page index");
        return Shadow.newInstance(PdfRenderer.Page.class, new Class<?>[] {PdfRenderer.class, int.class},
                new Object[] {real, index});
    }

    @Implementation
    protected void close() {
        try {
            input.close();
        } catch (IOException ignored) {
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private int[] size;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            ShadowPdfRenderer document = Shadow.extract(renderer);
            this.size = document.sizes.get(index);
            this.index = index;
        }

        @Implementation
        protected int getIndex() { return index; }

        @Implementation
        protected int getWidth() { return size[0]; }

        @Implementation
        protected int getHeight() { return size[1]; }

        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) {
        }

        @Implementation
        protected void close() {
        }
    }
}
