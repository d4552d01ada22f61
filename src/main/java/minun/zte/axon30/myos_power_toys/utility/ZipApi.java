/*
 * Writes zip entries either from a stream or from a Drawable rendered at a given size and encoded
 * as PNG; the Drawable variant hands its encoded bytes to the stream variant.
 */
package minun.zte.axon30.myos_power_toys.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipApi {
    public static void addZipEntry(
            ZipOutputStream targetZipStream,
            String entryPath,
            Drawable drawable,
            int width,
            int height
    ) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds go on a new drawable built from the constant state, so the caller's drawable
        // keeps its own bounds.
        Drawable newDrawable = drawable.getConstantState().newDrawable();
        newDrawable.setBounds(0, 0, width, height);
        newDrawable.draw(canvas);
        addZipEntry(targetZipStream, entryPath, BitmapApi.createInputStream(bitmap));
        // The bitmap can be recycled once the entry is written, because the stream holds encoded
        // PNG bytes rather than the bitmap.
        bitmap.recycle();
    }
    public static void addZipEntry(
            ZipOutputStream targetZipStream,
            String entryPath,
            InputStream entryInputStream
    ) throws IOException {
        // Starting an entry closes any entry still open. The input stream is read to its end but
        // left open for the caller.
        targetZipStream.putNextEntry(new ZipEntry(entryPath));
        byte[] scrap = new byte[4096];
        int read;
        while (true) {
            read = entryInputStream.read(scrap);
            if (read == -1) break;
            targetZipStream.write(scrap, 0, read);
        }
        targetZipStream.closeEntry();
    }
}
