/*
 * Checks where LocalImage.getBitmapSync puts a 400x200 two-colour picture inside a 200x200 widget
 * in CONTAIN and COVER modes. wideImage builds a source whose left half is RED and right half
 * BLUE. render passes it on with a chosen horizontal center and radius and a fixed vertical center
 * of 0.5. Each assertion then reads which colour, or transparency, lands at one widget pixel.
 */
package minun.zte.axon30.myos_power_toys.model;

import static minun.zte.axon30.myos_power_toys.Host.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalImageTest {
    /**
     * A 400x200 image, red on the left and blue on the right.
     */
    private static Bitmap wideImage() {
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(RED);
        // Column 200 is the first blue one, so the colour change sits exactly at the source's
        // midpoint.
        for (int x = 200; x < 400; x++) {
            for (int y = 0; y < 200; y++) {
                bitmap.setPixel(x, y, BLUE);
            }
        }
        return bitmap;
    }

    private static Bitmap render(float centerX, float radius, LocalImage.Mode mode) {
        // The output is always 200x200 and only centerX, radius and mode change between calls.
        return LocalImage.getBitmapSync(app(), wideImage(), centerX, 0.5f, radius, 200, 200, mode, 0);
    }

    @Test
    public void containFitsTheWholeImageAndKeepsAMinimumSize() {
        Bitmap fitted = render(0.5f, 1, LocalImage.Mode.CONTAIN);
        // At radius 1 the whole image is fitted to the 200-pixel width as 200x100 in the middle,
        // so y=40 falls in the empty band above it.
        assertEquals(0, Color.alpha(fitted.getPixel(100, 40)));
        assertEquals(RED, fitted.getPixel(10, 100));
        assertEquals(BLUE, fitted.getPixel(190, 100));
        // A radius of 0.1 would give 20x10; the image is kept at 150 wide instead, here at the left.
        Bitmap small = render(0, 0.1f, LocalImage.Mode.CONTAIN);
        assertEquals(RED, small.getPixel(10, 100));
        assertEquals(BLUE, small.getPixel(140, 100));
        // x=160 lies past the 150-pixel-wide image, so it stays transparent.
        assertEquals(0, Color.alpha(small.getPixel(160, 100)));
    }

    @Test
    public void coverFillsTheWidgetAroundTheCenterWithinTheImage() {
        // Scaled to cover, the image is 400 wide, so only a 200-wide window shows; center 0 pins
        // that window to the left edge and x=190 still maps to red source pixels.
        assertEquals(RED, render(0, 1, LocalImage.Mode.COVER).getPixel(190, 100));
        assertEquals(BLUE, render(1, 1, LocalImage.Mode.COVER).getPixel(10, 100));
        Bitmap centered = render(0.5f, 1, LocalImage.Mode.COVER);
        // The centered window spans source x 100 to 300, so widget x=90 maps to red source x=190
        // and x=110 maps to blue source x=210.
        assertEquals(RED, centered.getPixel(90, 100));
        assertEquals(BLUE, centered.getPixel(110, 190));
    }
}
