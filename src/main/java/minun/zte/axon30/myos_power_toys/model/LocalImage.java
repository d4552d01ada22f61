/*
 * Represents an image shown in a widget as a UUID, a content Uri and three placement values:
 * centerX, centerY and radius. For backups, the image bytes go into a zip entry under images/ with
 * the metadata as JSON, and restoring them registers a new private file in the database. A lighter
 * JSON form, without the Uri, is kept for the image widget list; parseLocalImage resolves the Uri
 * from the database by UUID. Rendering decodes the raw bitmap from the Uri, optionally cached in a
 * BitmapPool, and draws it onto a new bitmap of the requested size.
 */
package minun.zte.axon30.myos_power_toys.model;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import minun.zte.axon30.myos_power_toys.PowerToysDatabase;
import minun.zte.axon30.myos_power_toys.provider.ResourceProvider;
import minun.zte.axon30.myos_power_toys.utility.BitmapApi;
import minun.zte.axon30.myos_power_toys.utility.BitmapPool;
import minun.zte.axon30.myos_power_toys.utility.StreamApi;
import minun.zte.axon30.myos_power_toys.utility.ZipApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static minun.zte.axon30.myos_power_toys.PowerToysLogger.L;

public class LocalImage {
    /**
     * Writes the bytes at the image Uri into the zip and returns the metadata that loadFromZipFile
     * reads back, linked through the contentFile key; returns null only if building the JSON
     * fails, while stream errors propagate.
     */
    public static JSONObject saveIntoZipFile(Context context, LocalImage image, ZipOutputStream zipOutputStream) throws IOException {
            try {
                Uri imageUri = image.getUri();
                ContentResolver resolver = context.getContentResolver();
                InputStream bitmapInputStream = resolver.openInputStream(imageUri);
                // Locale.ROOT keeps the lowercasing independent of the device locale, e.g. a
                // Turkish locale would otherwise change how "I" is lowercased.
                String fileName = "images/" + image.getUuid().toString().toLowerCase(Locale.ROOT) + ".png";
                ZipApi.addZipEntry(zipOutputStream, fileName, bitmapInputStream);
                JSONObject imageJSONObject = new JSONObject();
                imageJSONObject.put("uuid", image.getUuid().toString());
                imageJSONObject.put("contentFile", fileName);
                imageJSONObject.put("centerX", image.getCenterX());
                imageJSONObject.put("centerY", image.getCenterY());
                imageJSONObject.put("radius", image.getRadius());
                return imageJSONObject;
            } catch (JSONException e) {
                L.error("Failed to save widget image into zip file");
                L.error(e);
                return null;
            }
    }

    /**
     * Copies the named entry into app-private storage, registers it in the database and returns
     * the rebuilt image; returns null if the entry is missing or a JSON key is absent or mistyped,
     * while a malformed uuid string throws from UUID.fromString.
     */
    public static LocalImage loadFromZipFile(Context context, ZipFile zipFile, JSONObject jsonObject) throws IOException {
        try {
            UUID imageUuid = UUID.fromString(jsonObject.getString("uuid"));
            float centerX = (float) jsonObject.getDouble("centerX");
            float centerY = (float) jsonObject.getDouble("centerY");
            float imageRadius = (float) jsonObject.getDouble("radius");
            String imageContentFile = jsonObject.getString("contentFile");
            ZipEntry zipEntry = zipFile.getEntry(imageContentFile);
            if (zipEntry != null){
                InputStream inputStream = zipFile.getInputStream(zipEntry);
                // The File is used only to drop the directory part, e.g. "images/abc.png" becomes
                // "abc.png".
                File file = new File(imageContentFile);
                String fileName = file.getName();
                FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                StreamApi.pipeStream(inputStream, outputStream);
                // Rebuilt from getFilesDir so it names the same file openFileOutput just wrote,
                // which the provider can then map to a Uri.
                File privateFile = new File(context.getFilesDir() + "/" + fileName);
                String authority = "minun.zte.axon30.myos_power_toys.provider.ResourceProvider";
                Uri newUri = ResourceProvider.getUriForFile(context, authority, privateFile);
                PowerToysDatabase database = PowerToysDatabase.getInstance(context);
                // The archive holds only one file per image, so the restored file's Uri fills both
                // Uri arguments.
                database.saveLocalImage(imageUuid, newUri, newUri);
                return new LocalImage(imageUuid, newUri, centerX, centerY, imageRadius);
            } else {
                L.error("Failed to get background content file");
            }
        } catch (JSONException e) {
            L.error("Failed to retrieve shortcut widget background");
            L.error(e);
        }
        return null;
    }

    /**
     * Uses the key "id", which parseLocalImage reads; no Uri or image bytes are stored, so the
     * image must already be registered in the database to be parsed back.
     */
    public static JSONObject getImageWidgetJSONObject(LocalImage image) {
        try {
            JSONObject object = new JSONObject();
            object.put("id", image.getUuid().toString());
            object.put("centerX", image.getCenterX());
            object.put("centerY", image.getCenterY());
            object.put("radius", image.getRadius());
            return object;
        } catch (JSONException e) {
            L.error("Failed to save image list for image widget");
            L.error(e);
            return null;
        }
    }

    /**
     * On a JSONException the array built so far is returned rather than null.
     */
    public static JSONArray getImageWidgetListJSONArray(List<LocalImage> imageList) {
        JSONArray array = new JSONArray();
        try {
            for (int idx=0;idx<imageList.size();idx++) {
                array.put(idx, getImageWidgetJSONObject(imageList.get(idx)));
            }
        } catch (JSONException e) {
            L.error("Failed to save image list for image widget");
            L.error(e);
        }
        return array;
    }

    /**
     * The Uri comes from the database lookup by UUID, not from the JSON; returns null when a key
     * is missing or not a number.
     */
    public static LocalImage parseLocalImage(Context context, JSONObject object) {
        try {
            UUID imageUuid = UUID.fromString(object.getString("id"));
            float centerX = (float) object.getDouble("centerX");
            float centerY = (float) object.getDouble("centerY");
            float imageRadius = (float) object.getDouble("radius");
            Uri uri = PowerToysDatabase.getInstance(context).getLocalImageUri(imageUuid);
            return new LocalImage(imageUuid, uri, centerX, centerY, imageRadius);
        } catch (JSONException e) {
            L.error("Failed to retrieve image from JSON object");
            return null;
        }
    }

    public LocalImage(UUID uuid, Uri uri, float centerX, float centerY, float radius) {
        this.uuid = uuid;
        this.uri = uri;
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
    }

    /**
     * With a null widgetUuid it crops originalUri to the given rectangle, saves it under a fresh
     * UUID as image_<uuid>.png and records both Uris; otherwise it reuses the existing file,
     * ignoring originalUri and the crop rectangle and leaving the database untouched.
     */
    public static LocalImage saveLocalImage(Context context, UUID widgetUuid, Uri originalUri, float left, float top, float right, float bottom, float centerX, float centerY, float radius) throws FileNotFoundException {
        Uri outputUri;
        UUID imageUuid = widgetUuid;
        if (imageUuid == null) {
            Bitmap bitmap = BitmapApi.getCroppedImage(context, originalUri,
                    left, top, right, bottom);
            imageUuid = UUID.randomUUID();
            outputUri = ResourceProvider.saveBitmap(context, "image_" + imageUuid.toString() + ".png", bitmap);
            PowerToysDatabase.getInstance(context).saveLocalImage(imageUuid, originalUri, outputUri);
        } else {
            // Look up the stored file under its current and older naming schemes
            String authority = "minun.zte.axon30.myos_power_toys.provider.ResourceProvider";
            String fileName = "image_" + widgetUuid + ".png";
            File file = new File(context.getFilesDir() + "/" + fileName);
            if (!file.exists()) {
                fileName = "image_widget_" + widgetUuid + ".png";
                file = new File(context.getFilesDir() + "/" + fileName);
            }
            // If none of the three files exists, the last candidate name is still used to build
            // the Uri.
            if (!file.exists()) {
                fileName = widgetUuid + ".png";
                file = new File(context.getFilesDir() + "/" + fileName);
            }
            outputUri = ResourceProvider.getUriForFile(context, authority, file);
        }
        return new LocalImage(imageUuid, outputUri, centerX, centerY, radius);
    }

    /**
     * Without a pool it decodes on every call; with one the decoded bitmap is cached under
     * "local_image:<uuid>", which has no query part and so never matches a sized id from
     * getBitmapId.
     */
    public Bitmap getRawBitmapSync(Context context, BitmapPool bitmapPool) {
        if (bitmapPool == null) {
            try {
                InputStream inputStream = context.getContentResolver().openInputStream(uri);
                return BitmapApi.decodeStream(inputStream);
            } catch (FileNotFoundException e) {
                L.error("Failed to retrieve image[" + uri.toString() + "]");
                L.error(e);
                return null;
            }
        }
        return bitmapPool.getBitmapSync("local_image:" + uuid.toString(),
                (bitmapId, bitmapSubmitter) -> {
                    Bitmap bitmap;
                    try {
                        InputStream inputStream = context.getContentResolver().openInputStream(uri);
                        bitmap = BitmapApi.decodeStream(inputStream);
                    } catch (FileNotFoundException e) {
                        L.error("Failed to retrieve image[" + uri.toString() + "]");
                        L.error(e);
                        bitmap = null;
                    }
                    // A null bitmap is still submitted when the file can't be opened, so the pool
                    // always receives a result for this id.
                    bitmapSubmitter.submitBitmap(bitmapId, bitmap);
                });
    }

    /**
     * Every input that changes the rendered output is part of the id, so sized renders are cached
     * separately; the parameter radius is the corner radius, while this.radius is the image's own
     * scale value.
     */
    public String getBitmapId(int width, int height, Mode mode, int radius) {
        return "local_image:"+uuid.toString()+"?centerX="+centerX+"&centerY="+centerY+"" +
                "&radius="+this.radius+"&width="+width+"&height="+height+"&mode="+mode.toString()+"" +
                "&cornerRadius="+radius;
    }

    /**
     * Asynchronous variant: the loader renders from the pooled raw bitmap, and the pool delivers
     * the result to bitmapSubmitter.
     */
    public void getBitmap(Context context, BitmapPool bitmapPool, int width, int height, Mode mode, int radius, BitmapPool.BitmapSubmitter bitmapSubmitter) {
        bitmapPool.getBitmap(getBitmapId(width, height, mode, radius), (bitmapId, poolSubmitter) ->
                poolSubmitter.submitBitmap(bitmapId, getBitmapSync(context, getRawBitmapSync(context, bitmapPool), centerX, centerY, this.radius, width, height, mode, radius)),
                bitmapSubmitter);
    }

    /**
     * A null pool renders without any caching, both for the raw decode and for the sized result.
     */
    public Bitmap getBitmapSync(Context context, BitmapPool bitmapPool, int width, int height, Mode mode, int radius) {
        if (bitmapPool == null) {
            return getBitmapSync(context, getRawBitmapSync(context, bitmapPool), centerX, centerY, this.radius, width, height, mode, radius);
        }
        return bitmapPool.getBitmapSync(getBitmapId(width, height, mode, radius), (bitmapId, bitmapSubmitter) ->
                bitmapSubmitter.submitBitmap(bitmapId, getBitmapSync(context, getRawBitmapSync(context, bitmapPool), centerX, centerY, this.radius, width, height, mode, radius)));
    }

    public Bitmap getBitmapSync(Context context, int width, int height, Mode mode, int radius) {
        return getBitmapSync(context, getRawBitmapSync(context, null), centerX, centerY, this.radius, width, height, mode, radius);
    }

    public static Bitmap getBitmapSync(Context context, Bitmap bitmap, float centerX, float centerY, float radius, int width, int height, Mode mode, int cornerRadius) {
        Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        return getBitmapSync(drawable, centerX, centerY, radius, width, height, mode, cornerRadius);
    }

    private static Bitmap getBitmapSync(Drawable drawable, float centerX, float centerY, float radius, int width, int height, Mode mode, int cornerRadius) {
        Bitmap base = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(base);
        if (cornerRadius > 0) {
            Path roundRect = new Path();
            RectF roundRectF = new RectF(0, 0, width, height);
            roundRect.addRoundRect(roundRectF, cornerRadius, cornerRadius, Path.Direction.CW);
            canvas.clipPath(roundRect);
        }
        // A fresh drawable from the constant state is used so that setBounds and setFilterBitmap
        // leave the caller's drawable unchanged.
        Drawable drawableToDraw = drawable.getConstantState().newDrawable();
        drawableToDraw.setFilterBitmap(true);
        int left = 0, top = 0, right = width, bottom = height;
        float bitmapRatio = drawableToDraw.getIntrinsicWidth() * 1.0f / drawableToDraw.getIntrinsicHeight();
        float widgetRatio = width * 1.0f / height;
        switch (mode) {
            case CONTAIN:
                // Fits the whole image inside the widget; e.g. a 2:1 image in a 300x300 widget
                // gets right=300 and bottom=round(300/2)=150.
                if (bitmapRatio > widgetRatio) {
                    bottom = Math.round(width / bitmapRatio);
                    right = width;
                } else {
                    bottom = height;
                    right = Math.round(height * bitmapRatio);
                }
                // A radius of 1 or more leaves the size unchanged; below 1 it shrinks the image,
                // e.g. 300x150 at radius 0.1 becomes 30x15.
                if (radius < 1) {
                    // Scaled-down images are kept at a minimum visible size
                    int minimumCellSize = 150;
                    int minimumSize = Math.min(Math.min(minimumCellSize, width), height);
                    float unscaledRight = right;
                    float unscaledBottom = bottom;
                    right = Math.round(unscaledRight * radius);
                    bottom = Math.round(unscaledBottom * radius);
                    // The area is compared against a sixth of minimumSize squared, using integer
                    // division: for 300x300, minimumSize is 150 and the threshold is 3750, so
                    // 30x15=450 is enlarged to 150 wide and round(150/300*150)=75 high.
                    if (right * bottom < minimumSize * minimumSize / 6) {
                        if (right > bottom) {
                            bottom = Math.round(unscaledBottom * 1.0f / unscaledRight * minimumSize);
                            right = minimumSize;
                        } else {
                            right = Math.round(unscaledRight * 1.0f / unscaledBottom * minimumSize);
                            bottom = minimumSize;
                        }
                    }
                }
                // centerX and centerY, as fractions from 0 to 1, share out the free space: 0 puts
                // the image at the left or top, 0.5 centers it and 1 puts it at the right or
                // bottom; e.g. (300-150)*0.5 gives left=75.
                left = Math.round((width - right) * centerX);
                top = Math.round((height - bottom) * centerY);
                break;
            // Fills the whole widget and crops the overflow; the chosen center point of the image
            // is placed at the widget center, then clamped between width-right and 0 so no empty
            // edge shows. E.g. in a 100x100 widget, a 2:1 image is 200 wide; centerX 0.5 gives
            // left=50-100=-50, centerX 0 gives 50, clamped to 0, and centerX 1 gives -150, clamped
            // to -100.
            case COVER:
                if (bitmapRatio > widgetRatio) {
                    right = Math.round(bottom * bitmapRatio);
                    left = Math.round(width * 1.0f * 0.5f - right * centerX);
                    int edgeLeft = width - right;
                    if (left < edgeLeft) {
                        left = edgeLeft;
                    }
                    if (left > 0) {
                        left = 0;
                    }
                } else {
                    bottom = Math.round(right / bitmapRatio);
                    top = Math.round(height * 1.0f * 0.5f - bottom * centerY);
                    int edgeTop = height - bottom;
                    if (top < edgeTop) {
                        top = edgeTop;
                    }
                    if (top > 0) {
                        top = 0;
                    }
                }
                break;
        }
        // At this point right and bottom hold the drawn size rather than edges, so the offsets are
        // added to get the bounds.
        drawableToDraw.setBounds(left, top, right + left, bottom + top);
        // If drawing fails, the error is logged and the possibly empty base bitmap is still
        // returned.
        try {
            drawableToDraw.draw(canvas);
        } catch (Exception e) {
            L.error("Failed to draw drawable");
            L.error(e);
        }
        return base;
    }

    public UUID getUuid() {
        return uuid;
    }

    public Uri getUri() {
        return uri;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public float getRadius() {
        return radius;
    }

    private final UUID uuid;

    private final Uri uri;

    /**
     * centerX and centerY are placement fractions; radius is a scale factor applied in CONTAIN
     * mode only when below 1, not a corner radius.
     */
    private final float centerX, centerY, radius;

    /**
     * CONTAIN keeps the whole image visible inside the widget; COVER fills the widget and crops
     * the overflow.
     */
    public enum Mode {CONTAIN, COVER}
}
