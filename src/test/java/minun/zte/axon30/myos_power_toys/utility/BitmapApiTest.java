/*
 * Checks BitmapApi's two loaders on images written to the cache. getCroppedImage cuts given
 * fractions off the edges of a source. getLimitedImage scales an image down so its longer side is
 * at most 2048 and turns it by its EXIF orientation.
 */
package minun.zte.axon30.myos_power_toys.utility;

import static minun.zte.axon30.myos_power_toys.Host.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BitmapApiTest {
    @Test
    public void cropCutsTheGivenFractionsAndCapsTheLongerSide() throws Exception {
        // Fractions 0.25 and 0.25 leave 200*(1-0.5)=100 of the width, and 0.1 and 0.3 leave
        // 100*(1-0.4)=60 of the height.
        Bitmap cropped = BitmapApi.getCroppedImage(app(), writeImage("wide.png", 200, 100, RED, BLUE), 0.25f, 0.1f, 0.25f, 0.3f);
        assertEquals(100, cropped.getWidth());
        assertEquals(60, cropped.getHeight());
        assertEquals(RED, cropped.getPixel(40, 30));
        // The colour change between x=40 and x=60 shows the cut keeps the middle of the source.
        assertEquals(BLUE, cropped.getPixel(60, 30));

        Bitmap capped = BitmapApi.getLimitedImage(app(), writeImage("large.png", 3000, 1500, RED, BLUE));
        // 3000x1500 scaled by 2048/3000 gives 2048x1024, so the aspect ratio is kept.
        assertEquals(2048, capped.getWidth());
        assertEquals(1024, capped.getHeight());
    }

    @Test
    public void exifRotationIsApplied() throws Exception {
        Bitmap source = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        source.eraseColor(RED);
        File file = new File(app().getCacheDir(), "rotated.jpg");
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            source.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        // saveAttributes writes the ROTATE_90 tag into the JPEG file, so the 200x100 image must
        // load back as 100x200.
        exif.saveAttributes();

        Bitmap rotated = BitmapApi.getLimitedImage(app(), Uri.fromFile(file));
        assertEquals(100, rotated.getWidth());
        assertEquals(200, rotated.getHeight());
    }
}
