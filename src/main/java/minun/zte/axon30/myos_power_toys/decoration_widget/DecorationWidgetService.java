/*
 * Manages home-screen widgets that each show one image. It parses and loads widget configurations
 * from the database, saves presets and per-widget settings, imports from and exports to zip
 * packages, and renders bitmaps. A static cache maps widget ids to configurations. getImageBitmap
 * and updateDecorationWidget fill it on demand, and saveDecorationWidgetConfiguration overwrites
 * an entry and then triggers a redraw. Redraws pass through updateDecorationWidgets, which keeps
 * only ids the AppWidgetManager reports for DecorationWidgetProvider. The image then loads
 * asynchronously, and a per-widget version counter discards callbacks that a later update has
 * superseded.
 */
package minun.zte.axon30.myos_power_toys.decoration_widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import minun.zte.axon30.myos_power_toys.PowerToysDatabase;
import minun.zte.axon30.myos_power_toys.PowerToysLogger;
import minun.zte.axon30.myos_power_toys.R;
import minun.zte.axon30.myos_power_toys.model.LocalImage;
import minun.zte.axon30.myos_power_toys.model.WidgetConfiguration;
import minun.zte.axon30.myos_power_toys.model.WidgetLayoutInfo;
import minun.zte.axon30.myos_power_toys.utility.BitmapPool;
import minun.zte.axon30.myos_power_toys.utility.ZipApi;

import org.json.JSONException;
import org.json.JSONObject;

public class DecorationWidgetService extends Service {
    /**
     * One pool shared by every widget redraw; each load callback in updateDecorationWidget returns
     * its bitmap here once it is used or discarded.
     */
    private static final BitmapPool bitmapPool = new BitmapPool();
    /**
     * Cache keyed by app widget id. The first getImageBitmap overload may store null for an id
     * with no decoration configuration, so the next lookup for that id misses and reads the
     * database again.
     */
    private static final Map<Integer, DecorationWidgetConfiguration> decorationWidgetConfigurationMap = new HashMap<>();
    /**
     * Counts redraw requests per widget id. It is touched only inside blocks synchronized on the
     * map itself.
     */
    private static final Map<Integer, Integer> decorationWidgetUpdateVersionMap = new HashMap<>();

    /**
     * Even when the JSON fails to parse, a configuration is still returned with a null image,
     * which updateDecorationWidget later skips without drawing.
     */
    public static DecorationWidgetConfiguration parseDecorationWidgetConfiguration(Context context, int appWidgetId, boolean hidden, String configuration) {
        LocalImage image = null;
        try {
            image = LocalImage.parseLocalImage(context, new JSONObject(configuration));
        } catch (JSONException e) {
            PowerToysLogger.L.error("Failed to retrieve decoration widget[" + appWidgetId + "]");
            PowerToysLogger.L.error(e);
        }

        return new DecorationWidgetConfiguration(appWidgetId, image, hidden);
    }

    /**
     * Returns null both when nothing is stored for the id and when the stored configuration is of
     * another widget type, because instanceof is false for null.
     */
    public static DecorationWidgetConfiguration loadDecorationWidget(Context context, int appWidgetId) {
        WidgetConfiguration config = PowerToysDatabase.getInstance(context).loadWidget(context, appWidgetId);

        if (config instanceof DecorationWidgetConfiguration) {
            return (DecorationWidgetConfiguration)config;
        }

        return null;
    }

    /**
     * If the image yields no JSON object, no preset is written and the call does nothing.
     */
    public static void saveDecorationWidgetPreset(Context context, UUID uuid, boolean hidden, LocalImage image) {
        JSONObject jsonObject = LocalImage.getImageWidgetJSONObject(image);
        if (jsonObject == null) {
            return;
        }

        PowerToysDatabase.getInstance(context).savePreset(uuid, hidden ,"decoration", jsonObject.toString());
    }

    /**
     * Imports one widget description from a package. A missing or non-"decoration" type, or an id
     * that is not a valid UUID, returns null before anything is saved. The returned configuration
     * carries id -1 because it is not yet attached to a placed widget.
     */
    public static DecorationWidgetConfiguration loadWidgetFromZipFile(Context context, ZipFile zipFile, JSONObject jsonObject) throws IOException {
        Object type = null;
        try {
            type = jsonObject.get("type");
        } catch (JSONException e) {
            PowerToysLogger.L.error("Failed to read widget package");
            PowerToysLogger.L.error(e);
            return null;
        }

        // Comparing from the literal side handles a type value that is not a String without a
        // cast.
        if (!"decoration".equals(type)) {
            return null;
        }

        UUID uuid;
        try {
            uuid = UUID.fromString(jsonObject.getString("id"));
        } catch (JSONException | IllegalArgumentException e) {
            PowerToysLogger.L.error("Failed to read widget package id");
            PowerToysLogger.L.error(e);
            return null;
        }

        LocalImage image = null;
        try {
            image = LocalImage.loadFromZipFile(context, zipFile, jsonObject.getJSONObject("image"));
        } catch (JSONException e) {
            PowerToysLogger.L.error("Failed to read widget package image");
            PowerToysLogger.L.error(e);
        }

        saveDecorationWidgetPreset(context, uuid, false, image);

        return new DecorationWidgetConfiguration(-1, image, false);
    }

    /**
     * A cache miss loads from the database and caches the result, even when that result is null.
     */
    public static Bitmap getImageBitmap(Context context, BitmapPool bitmapPool, int appWidgetId, int index, int targetWidth, int targetHeight, int cornerRadius) {
        DecorationWidgetConfiguration config = decorationWidgetConfigurationMap.get(appWidgetId);
        if (config == null) {
            config = loadDecorationWidget(context, appWidgetId);
            decorationWidgetConfigurationMap.put(appWidgetId, config);
        }

        return getImageBitmap(context, bitmapPool, config, index, targetWidth, targetHeight, cornerRadius);
    }

    /**
     * Always returns a new targetWidth by targetHeight ARGB bitmap. When there is no configuration
     * or no image, that bitmap is plain white with the requested corners.
     */
    public static Bitmap getImageBitmap(Context context, BitmapPool bitmapPool, DecorationWidgetConfiguration config, int index, int targetWidth, int targetHeight, int cornerRadius) {
        LocalImage image = config != null ? config.getImage() : null;

        Bitmap resultImage = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(resultImage);

        // The clip is set before any drawing, so both the white fill and the image get rounded
        // corners. A radius of 0 or less leaves the corners square.
        if (cornerRadius > 0) {
            Path clipPath = new Path();
            clipPath.addRoundRect(new RectF(0, 0, targetWidth, targetHeight), cornerRadius,cornerRadius, Path.Direction.CW);
            canvas.clipPath(clipPath);
        }

        Paint fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xFFFFFFFF);
        canvas.drawRect(0, 0, targetWidth, targetHeight, fillPaint);

        if (image != null) {
            // The image is fetched scaled to COVER the target, and the drawable bounds then span
            // the whole bitmap.
            Bitmap srcImage = image.getBitmapSync(context, bitmapPool, targetWidth, targetHeight, LocalImage.Mode.COVER, 0);
            Drawable drawable = new BitmapDrawable(context.getResources(), srcImage);
            drawable.setFilterBitmap(true);
            drawable.setBounds(0, 0, targetWidth, targetHeight);
            drawable.draw(canvas);
        }

        return resultImage;
    }

    /**
     * Widgets are only flagged hidden in the database; their stored configuration and cache
     * entries stay.
     */
    public static void deleteDecorationWidgets(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            PowerToysDatabase.getInstance(context).updateWidgetHiddenState(appWidgetId, true);
        }
    }

    /**
     * Returns 1 on the first call for an id, then 2, 3 and so on, so each redraw request gets a
     * number higher than any earlier one.
     */
    private static int createUpdateVersion(int appWidgetId) {
        synchronized (decorationWidgetUpdateVersionMap) {
            Integer version = decorationWidgetUpdateVersionMap.get(appWidgetId);
            if (version == null) {
                version = 1;
            } else {
                version = version + 1;
            }
            decorationWidgetUpdateVersionMap.put(appWidgetId, version);
            return version;
        }
    }

    /**
     * An id that never had a redraw reads as 1. updateDecorationWidget always creates a version
     * before starting a load, so a callback never compares against this default.
     */
    private static int getUpdateVersion(int appWidgetId) {
        synchronized (decorationWidgetUpdateVersionMap) {
            Integer version = decorationWidgetUpdateVersionMap.get(appWidgetId);
            if (version == null) {
                return 1;
            }

            return version;
        }
    }

    /**
     * A null array means every installed decoration widget. Ids not currently installed for
     * DecorationWidgetProvider are skipped, and with no installed widgets the method returns at
     * once.
     */
    public static void updateDecorationWidgets(Context context, int[] appWidgetIds) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, DecorationWidgetProvider.class));
        if (widgetIds == null || widgetIds.length <= 0) {
            return;
        }

        Set<Integer> widgetIdSet = new HashSet<>();
        for (int i : widgetIds) {
            widgetIdSet.add(i);
        }

        if (appWidgetIds == null) {
            appWidgetIds = widgetIds;
        }

        for (int widgetId : appWidgetIds) {
            if (!widgetIdSet.contains(widgetId)) {
                continue;
            }

            updateDecorationWidget(context, widgetId);
        }
    }

    private static void updateDecorationWidget(Context context, int appWidgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // widgetInfo is dereferenced below without a null check, so the database is expected to
        // return layout info for every installed id.
        WidgetLayoutInfo widgetInfo = PowerToysDatabase.getInstance(context).getWidgetLayoutInfo(context, appWidgetId);

        DecorationWidgetConfiguration config = decorationWidgetConfigurationMap.get(appWidgetId);
        if (config == null) {
            config = loadDecorationWidget(context, appWidgetId);
            if (config != null) {
                decorationWidgetConfigurationMap.put(appWidgetId, config);
            }
        }
        if (config == null || config.getImage() == null) {
            return;
        }

        // Converts the cell size to pixels. For example, a 100 by 60 cell at density 2.75 gives
        // 275 by 165.
        int targetWidth = Math.round(widgetInfo.getCellWidth() * widgetInfo.getDensity());
        int targetHeight = Math.round(widgetInfo.getCellHeight() * widgetInfo.getDensity());

        // The counter is bumped before the asynchronous load starts. If loads numbered 1 and 2 are
        // in flight, callback 1 sees current version 2 and drops its bitmap.
        int updateVersion = createUpdateVersion(appWidgetId);

        PowerToysLogger.L.info("Update decoration widget[" + appWidgetId + "]");
        // Rendered with CONTAIN, unlike getImageBitmap which uses COVER. A widget whose image
        // failed to parse in parseDecorationWidgetConfiguration returned above, undrawn.
        config.getImage().getBitmap(context, bitmapPool, targetWidth,targetHeight, LocalImage.Mode.CONTAIN,0, (err, bitmap) -> {
            // A newer update was requested meanwhile; discard this result
            if (getUpdateVersion(appWidgetId) != updateVersion) {
                if (bitmap != null) {
                    bitmapPool.releaseBitmap(bitmap);
                }
                return;
            }

            // A fresh RemoteViews replaces the widget's whole view. The bitmap goes back to the
            // pool right after updateAppWidget is called.
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.decoration_widget);
            remoteViews.setImageViewBitmap(R.id.decoration_widget_image, bitmap);
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

            if (bitmap != null) {
                bitmapPool.releaseBitmap(bitmap);
            }
        });
    }

    /**
     * The cache entry is replaced before the database write, so the redraw triggered at the end
     * uses the new image instead of a stale cached one.
     */
    public static void saveDecorationWidgetConfiguration(Context context, int appWidgetId, boolean hidden, LocalImage image) {
        decorationWidgetConfigurationMap.put(appWidgetId, new DecorationWidgetConfiguration(appWidgetId, image, hidden));

        JSONObject object = LocalImage.getImageWidgetJSONObject(image);

        PowerToysDatabase.getInstance(context).saveWidgetConfiguration(appWidgetId, hidden, "decoration", object.toString());

        // The redraw happens only if this id is currently installed as a decoration widget.
        updateDecorationWidgets(context, new int[]{appWidgetId});
    }

    /**
     * Writes two zip entries: the raw image stream under images/ and a description JSON under
     * widgets/, both named by lowercased UUIDs. The description carries the type, id and image
     * fields that loadWidgetFromZipFile reads back, and the image's "contentFile" points at the
     * first entry's path.
     */
    public static void serializeToZipOutputStream(Context context, UUID uuid, DecorationWidgetConfiguration widgetConfiguration, ZipOutputStream outputStream) throws IOException, JSONException {
        String uuidString = uuid.toString().toLowerCase(Locale.ROOT);
        JSONObject descriptionObject = new JSONObject();
        descriptionObject.put("id", uuidString);
        descriptionObject.put("type","decoration");

        LocalImage image = widgetConfiguration.getImage();
        Uri imageUri = image.getUri();
        InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
        String contentFileName = "images/" + image.getUuid().toString().toLowerCase(Locale.ROOT) + ".png";
        ZipApi.addZipEntry(outputStream, contentFileName, inputStream);

        JSONObject imageJsonObject = new JSONObject();
        // The "uuid" field keeps the image UUID's toString form, while the entry path above uses
        // its lowercased form.
        imageJsonObject.put("uuid", image.getUuid().toString());
        imageJsonObject.put("contentFile", contentFileName);
        imageJsonObject.put("centerX", image.getCenterX());
        imageJsonObject.put("centerY", image.getCenterY());
        imageJsonObject.put("radius", image.getRadius());
        descriptionObject.put("image", imageJsonObject);
        byte[] bytes = descriptionObject.toString().getBytes(StandardCharsets.UTF_8);
        inputStream = new ByteArrayInputStream(bytes);

        ZipApi.addZipEntry(outputStream, "widgets/" + uuidString + ".json", inputStream);
    }

    /**
     * Binding always yields null, so clients use this class through its static methods instead of
     * a bound connection.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
