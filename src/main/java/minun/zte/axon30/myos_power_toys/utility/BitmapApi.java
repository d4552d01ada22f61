/*
 * Loads an image from a content URI, turns it upright from its EXIF orientation, crops it by
 * fractional margins and scales it so neither side exceeds 2048 pixels, drawing the result into a
 * new ARGB_8888 bitmap. getLimitedImage is the no-margin case of getCroppedImage. getCroppedImage
 * opens the URI twice: once for EXIF and once for the pixels through decodeStream.
 * createInputStream encodes a bitmap as PNG in memory so stream-based writers can consume it.
 */
package minun.zte.axon30.myos_power_toys.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import minun.zte.axon30.myos_power_toys.PowerToysLogger;

public class BitmapApi {
    /**
     * Upper bound, in pixels, on each side of the bitmap getCroppedImage returns.
     */
    private static final int MAX_BITMAP_SIZE = 2048;
    public static InputStream createInputStream(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect. The whole encoded image is held
        // in memory.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] followingImageData = baos.toByteArray();
        return new ByteArrayInputStream(followingImageData);
    }
    /**
     * Decodes the stream as BitmapFactory.decodeStream does, then closes it.
     */
    public static Bitmap decodeStream(InputStream inputStream) {
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        // The stream is closed even when decoding fails and yields null. A close failure is only
        // logged, and the decoded bitmap is still returned.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException closeException) {
                PowerToysLogger.L.error(closeException);
            }
        }
        return bitmap;
    }
    /**
     * The four percents are fractions of the upright image's width and height trimmed from each
     * side, so 0.25 removes a quarter. Each axis must keep at least one pixel, because a target
     * side of zero or less makes Bitmap.createBitmap throw. Opening either stream can throw
     * FileNotFoundException to the caller.
     */
    public static Bitmap getCroppedImage(
            Context context,
            Uri uri,
            float percentLeft, float percentTop, float percentRight, float percentBottom
    ) throws FileNotFoundException {
        // Read exif information
        int exifRotate = 0;
        {
            InputStream exifStream = context.getContentResolver().openInputStream(uri);
            // ExifInterface consumes this stream, so it is closed here and the pixels come from a
            // second stream opened below. A failed EXIF read is logged and leaves the rotation at
            // 0, so the image is used as stored.
            try (exifStream) {
                ExifInterface exif = new ExifInterface(exifStream);
                final int exifOrientation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL
                );


                // Only the three pure rotations are mapped; any other orientation value, mirrored
                // ones included, leaves exifRotate at 0.
                switch (exifOrientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90: exifRotate = 90; break;
                    case ExifInterface.ORIENTATION_ROTATE_180: exifRotate = 180; break;
                    case ExifInterface.ORIENTATION_ROTATE_270: exifRotate = 270; break;
                }
            } catch (IOException exifReadException) {
                PowerToysLogger.L.error("Failed to retrieve exif from image");
                PowerToysLogger.L.error(exifReadException);
            }
        }
        Bitmap originalImage = decodeStream(context.getContentResolver().openInputStream(uri));
        if (exifRotate != 0) {
            PowerToysLogger.L.info("Correct image orientation with rotation " + exifRotate + " degrees from exif");
            Matrix rotateMatrix = new Matrix();
            rotateMatrix.postRotate(exifRotate);
            // Filtering smooths the rotated pixels, and the unrotated original is recycled right
            // after to free its memory.
            Bitmap rotateCorrectedImage = Bitmap.createBitmap(originalImage, 0, 0, originalImage.getWidth(), originalImage.getHeight(), rotateMatrix, true);
            originalImage.recycle();
            originalImage = rotateCorrectedImage;
        }
        // The drawable scales the whole image into the bounds set below, with filtering for smooth
        // downscaling.
        BitmapDrawable imageDrawable = new BitmapDrawable(context.getResources(), originalImage);
        imageDrawable.setAntiAlias(true);
        imageDrawable.setFilterBitmap(true);
        int originalWidth = imageDrawable.getIntrinsicWidth();
        int originalHeight = imageDrawable.getIntrinsicHeight();
        float sourceWidth = originalWidth;
        float sourceHeight = originalHeight;
        int targetWidth = Math.round(sourceWidth * (1 - percentLeft - percentRight));
        int targetHeight = Math.round(sourceHeight * (1 - percentTop - percentBottom));
        float ratioWidth = 1;
        float ratioHeight = 1;
        // Example: a 4000x3000 image with percentLeft and percentRight of 0.25 gives a 2000x3000
        // target. Height is the longer side, so ratio = 2048/3000 ≈ 0.6827 and the target becomes
        // 1365x2048. Both axes share the ratio, which keeps the aspect.
        if (targetWidth > MAX_BITMAP_SIZE || targetHeight > MAX_BITMAP_SIZE) {
            if (targetHeight > targetWidth) {
                ratioHeight = MAX_BITMAP_SIZE / (float) targetHeight;
                ratioWidth = ratioHeight;
                targetWidth = Math.round(targetWidth * ratioWidth);
                targetHeight = MAX_BITMAP_SIZE;
            } else {
                ratioWidth = MAX_BITMAP_SIZE / (float) targetWidth;
                ratioHeight = ratioWidth;
                targetHeight = Math.round(targetHeight * ratioHeight);
                targetWidth = MAX_BITMAP_SIZE;
            }
        }
        // The full image is drawn at that ratio and shifted so the crop's top-left corner sits at
        // the canvas origin; the canvas clips the rest. In the example, the drawing is 2731x2048
        // with left offset round(-0.25 * 2731) = -683, so drawing columns 683 to 2048 fill the
        // 1365-wide target.
        int drawingWidth = Math.round(sourceWidth * ratioWidth);
        int drawingHeight = Math.round(sourceHeight * ratioHeight);
        int drawingBaseLeft = Math.round(-percentLeft * drawingWidth);
        int drawingBaseTop = Math.round(-percentTop * drawingHeight);
        Bitmap targetBitmap = Bitmap.createBitmap(
                targetWidth,
                targetHeight,
                Bitmap.Config.ARGB_8888
        );
        Canvas targetCanvas = new Canvas(targetBitmap);
        imageDrawable.setBounds(
                drawingBaseLeft,
                drawingBaseTop,
                drawingBaseLeft + drawingWidth,
                drawingBaseTop + drawingHeight
        );
        imageDrawable.draw(targetCanvas);
        return targetBitmap;
    }
    /**
     * Same pipeline with zero margins: only the EXIF correction and the 2048-pixel cap apply.
     */
    public static Bitmap getLimitedImage(Context context, Uri imageUri) throws FileNotFoundException {
        return getCroppedImage(context, imageUri, 0, 0, 0, 0);
    }
}
