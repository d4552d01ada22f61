/*
 * Imports, stores, exports and draws home-screen shortcut widgets, each made of an optional
 * background image, a foreground drawn only over a background, and an app to launch.
 * Configurations go to the database as JSON that refers to images by id, go into zip packages with
 * the images and the app icon embedded, and are cached per widget id in memory.
 * updateShortcutWidgets keeps only ids bound to ShortcutWidgetProvider, and each update takes a
 * new per-widget version before asking the shared bitmap pool for an image keyed by widget id and
 * pixel size. Both pool callbacks compare that version, so only the latest request pushes
 * RemoteViews with a click broadcast to ShortcutWidgetInteractionReceiver.
 */
package minun.zte.axon30.myos_power_toys.shortcut_widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import minun.zte.axon30.myos_power_toys.PowerToysDatabase;
import minun.zte.axon30.myos_power_toys.PowerToysLogger;
import minun.zte.axon30.myos_power_toys.R;
import minun.zte.axon30.myos_power_toys.model.LocalImage;
import minun.zte.axon30.myos_power_toys.model.WidgetConfiguration;
import minun.zte.axon30.myos_power_toys.model.WidgetLaunchable;
import minun.zte.axon30.myos_power_toys.model.WidgetLayoutInfo;
import minun.zte.axon30.myos_power_toys.utility.BitmapPool;
import minun.zte.axon30.myos_power_toys.utility.ZipApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance state; all work is done by static methods that keep their state in the static
 * maps and pool below.
 */
public class ShortcutWidgetService extends Service {
    /**
     * Action set on each widget's click broadcast, which carries the widget id as an extra.
     */
    public static final String ACTION_OPEN_LAUNCHABLE
            = "minun.zte.axon30.myos_power_toys.shortcut_widget.OPEN_LAUNCHABLE";

    /**
     * Shared by all widgets; its cache keys hold the widget id and the pixel size, so a resized
     * widget uses a different key.
     */
    private static final BitmapPool bitmapPool;
    /**
     * Per-widget configuration cache, filled lazily from the database. It is a ConcurrentHashMap,
     * since renders on the pool's threads read and fill it while the main thread saves.
     */
    private static final Map<Integer, ShortcutWidgetConfiguration> shortcutWidgetConfigurationMap;
    /**
     * Counts update requests per widget id. It is a plain HashMap, so every read and write goes
     * through a block synchronized on the map itself.
     */
    private static final Map<Integer, Integer> shortcutWidgetUpdateVersionMap;

    static {
        bitmapPool = new BitmapPool();
        shortcutWidgetConfigurationMap = new ConcurrentHashMap<>();
        shortcutWidgetUpdateVersionMap = new HashMap<>();
    }

    /**
     * Reads one widget descriptor of an imported package. Returns null when the type is not
     * "shortcut", when the id is missing or not a UUID, or when the launchable cannot be read; an
     * image that fails to load is only logged and stays null. On success it saves a visible preset
     * under the package UUID and returns a configuration with widget id -1.
     */
    public static ShortcutWidgetConfiguration loadWidgetFromZipFile(
            Context context, ZipFile zipFile, JSONObject jsonObject
    ) throws IOException {
        try {
            // get throws JSONException when "type" is absent, so a descriptor without a type is
            // treated as unreadable.
            if (!"shortcut".equals(jsonObject.get("type"))) {
                return null;
            }
        } catch (JSONException e) {
            PowerToysLogger.L.error("Failed to read widget package");
            PowerToysLogger.L.error(e);
            return null;
        }
        final UUID uuid;
        try {
            uuid = UUID.fromString(jsonObject.getString("id"));
        } catch (JSONException | IllegalArgumentException e) {
            PowerToysLogger.L.error("Failed to read widget package id");
            PowerToysLogger.L.error(e);
            return null;
        }
        WidgetLaunchable launchable = null;
        if (jsonObject.has("launchable")) {
            try {
                JSONObject launchableJsonObject = jsonObject.getJSONObject("launchable");
                String packageName = launchableJsonObject.getString("packageName");

                // Only packageName is read back; the launchable is looked up in the database, so
                // the className and label written on export are not used here.
                launchable = PowerToysDatabase.getInstance(context)
                        .getLaunchable(context, packageName);
            } catch (JSONException e) {
                PowerToysLogger.L.error("Failed to retrieve shortcut widget launchable info");
                PowerToysLogger.L.error(e);
                return null;
            }
        }
        LocalImage foregroundImage = null;
        if (jsonObject.has("foreground")) {
            try {
                JSONObject foregroundImageJSONObject = jsonObject.getJSONObject("foreground");
                foregroundImage = LocalImage.loadFromZipFile(context, zipFile, foregroundImageJSONObject);
            } catch (JSONException e) {
                PowerToysLogger.L.error("Failed to retrieve shortcut widget foreground");
                PowerToysLogger.L.error(e);
            }
        }
        LocalImage backgroundImage = null;
        if (jsonObject.has("background")) {
            try {
                JSONObject backgroundImageJSONObject = jsonObject.getJSONObject("background");
                backgroundImage = LocalImage.loadFromZipFile(context, zipFile, backgroundImageJSONObject);
            } catch (JSONException e) {
                PowerToysLogger.L.error("Failed to retrieve shortcut widget background");
                PowerToysLogger.L.error(e);
            }
        }
        // A foreground is only drawn on top of a background, so drop it when there is none
        if (foregroundImage != null && backgroundImage == null) {
            foregroundImage = null;
        }
        // The preset is saved even when it has no images or no launchable.
        saveShortcutWidgetPreset(context, uuid, false, backgroundImage, foregroundImage, launchable);
        return new ShortcutWidgetConfiguration(
                -1, backgroundImage, foregroundImage, launchable, false
        );
    }

    /**
     * Writes each image through LocalImage.saveIntoZipFile, the launchable icon as a 256 by 256
     * PNG under icons/<packageName>.png, and last the descriptor under widgets/<id>.json. The id
     * is lowercased with Locale.ROOT so the entry name matches the "id" field inside, which
     * loadWidgetFromZipFile parses with UUID.fromString.
     */
    public static void serializeToZipOutputStream(
            Context context,
            UUID uuid,
            ShortcutWidgetConfiguration configuration,
            ZipOutputStream zipOutputStream
    ) throws IOException, JSONException {
        String idString = uuid.toString().toLowerCase(Locale.ROOT);
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("id", idString);
        jsonObject.put("type", "shortcut");

        LocalImage backgroundImage = configuration.getBackgroundImage();
        if (backgroundImage != null) {
            jsonObject.put("background", LocalImage.saveIntoZipFile(
                    context, backgroundImage, zipOutputStream
            ));
        }
        LocalImage foregroundImage = configuration.getForegroundImage();
        if (foregroundImage != null) {
            jsonObject.put("foreground", LocalImage.saveIntoZipFile(
                    context, foregroundImage, zipOutputStream
            ));
        }
        WidgetLaunchable launchable = configuration.getLaunchable();
        if (launchable != null) {
            // newDrawable builds a separate drawable from the icon's constant state, so the zip
            // rendering works on its own instance rather than on the one getIcon returned.
            Drawable drawable = launchable.getIcon(context).getConstantState().newDrawable();
            String iconEntryPath = "icons/" + launchable.getPackageName() + ".png";
            ZipApi.addZipEntry(zipOutputStream, iconEntryPath, drawable, 256, 256);

            JSONObject launchableJsonObject = new JSONObject();

            launchableJsonObject.put("packageName", launchable.getPackageName());
            launchableJsonObject.put("className", launchable.getClassName());
            launchableJsonObject.put("label", launchable.getLabel());

            // With no default branch, any other shortcut type leaves "shortcutType" out of the
            // launchable object.
            switch (launchable.getShortcutType()) {
                case ACTIVITY:
                    launchableJsonObject.put("shortcutType", "activity");
                    break;
                case SHORTCUT:
                    launchableJsonObject.put("shortcutType", "shortcut");
                    break;
            }
            jsonObject.put("launchable", launchableJsonObject);
        }

        // The descriptor is written after the images and icon, using UTF-8 bytes of the JSON text.
        byte[] jsonBytes = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
        ByteArrayInputStream jsonInputStream = new ByteArrayInputStream(jsonBytes);

        ZipApi.addZipEntry(
                zipOutputStream, "widgets/" + idString + ".json", jsonInputStream
        );
    }

    /**
     * Builds the database form of a configuration: images are stored by UUID with their center and
     * radius rather than embedded, and parseShortcutWidgetConfiguration reads the same keys back.
     * Returns null on JSONException, and both callers then skip the save.
     */
    public static JSONObject getShortcutWidgetJSONObject(
            LocalImage backgroundImage,
            LocalImage foregroundImage,
            WidgetLaunchable launchable
    ) {
        JSONObject jsonObject = new JSONObject();

        try {
            if (backgroundImage != null) {
                JSONObject backgroundJsonObject = new JSONObject();

                backgroundJsonObject.put("id", backgroundImage.getUuid().toString());
                backgroundJsonObject.put("centerX", backgroundImage.getCenterX());
                backgroundJsonObject.put("centerY", backgroundImage.getCenterY());
                backgroundJsonObject.put("radius", backgroundImage.getRadius());

                jsonObject.put("background", backgroundJsonObject);
            }
            if (foregroundImage != null) {
                JSONObject foregroundJsonObject = new JSONObject();

                foregroundJsonObject.put("id", foregroundImage.getUuid().toString());
                foregroundJsonObject.put("centerX", foregroundImage.getCenterX());
                foregroundJsonObject.put("centerY", foregroundImage.getCenterY());
                foregroundJsonObject.put("radius", foregroundImage.getRadius());

                jsonObject.put("foreground", foregroundJsonObject);
            }
            if (launchable != null) {
                JSONObject launchableJsonObject = new JSONObject();

                // Only the ACTIVITY case writes fields; it stores the type, packageName and
                // className.
                switch (launchable.getShortcutType()) {
                    case ACTIVITY:
                        launchableJsonObject.put("type", "activity");

                        launchableJsonObject.put("packageName", launchable.getPackageName());
                        launchableJsonObject.put("className", launchable.getClassName());
                        break;
                }
                jsonObject.put("launchable", launchableJsonObject);
            }
        } catch (JSONException e) {
            PowerToysLogger.L.error("Failed to save shortcut widget");
            PowerToysLogger.L.error(e);
            return null;
        }
        return jsonObject;
    }

    /**
     * Every key is optional. A JSONException stops parsing at the failing key, but the parts read
     * before it are kept and a configuration is still returned; for example, a good background
     * followed by a broken launchable yields a widget with a background and no launchable.
     */
    public static ShortcutWidgetConfiguration parseShortcutWidgetConfiguration(
            Context context,
            int appWidgetId,
            boolean hidden,
            String configuration
    ) {
        LocalImage backgroundImage = null;
        LocalImage foregroundImage = null;
        WidgetLaunchable launchable = null;

        try {
            JSONObject configJsonObject = new JSONObject(configuration);

            if (configJsonObject.has("background")) {
                backgroundImage = LocalImage.parseLocalImage(
                        context,
                        configJsonObject.getJSONObject("background")
                );
            }
            if (configJsonObject.has("foreground")) {
                foregroundImage = LocalImage.parseLocalImage(
                        context,
                        configJsonObject.getJSONObject("foreground")
                );
            }
            if (configJsonObject.has("launchable")) {
                JSONObject jsonObject = configJsonObject.getJSONObject("launchable");
                String packageName = jsonObject.getString("packageName");

                launchable = PowerToysDatabase.getInstance(context)
                        .getLaunchable(context, packageName);
            }
        } catch (JSONException e) {
            PowerToysLogger.L.error("Failed to retrieve shortcut widget[" + appWidgetId + "]");
            PowerToysLogger.L.error(e);
        }
        return new ShortcutWidgetConfiguration(
                appWidgetId, backgroundImage, foregroundImage, launchable, hidden
        );
    }

    /**
     * Reads from the database on every call without using the cache; returns null when nothing is
     * stored or the stored widget is of another type.
     */
    public static ShortcutWidgetConfiguration loadShortcutWidget(Context context, int appWidgetId) {
        WidgetConfiguration configuration = PowerToysDatabase.getInstance(context)
                .loadWidget(context, appWidgetId);

        if (configuration instanceof ShortcutWidgetConfiguration) {
            return (ShortcutWidgetConfiguration) configuration;
        }
        return null;
    }

    public static void saveShortcutWidgetPreset(
            Context context,
            UUID uuid,
            boolean hidden,
            LocalImage backgroundImage,
            LocalImage foregroundImage,
            WidgetLaunchable launchable
    ) {
        JSONObject jsonObject = getShortcutWidgetJSONObject(
                backgroundImage, foregroundImage, launchable
        );
        if (jsonObject == null) {
            return;
        }
        PowerToysDatabase.getInstance(context).savePreset(
                uuid, hidden, "shortcut", jsonObject.toString()
        );
    }

    /**
     * Looks in the cache first, and on a miss loads from the database and caches the result only
     * when it is non-null, so a missing widget is looked up again on each call. A null
     * configuration still renders the plain white tile.
     */
    public static Bitmap getImageBitmap(
            Context context, BitmapPool bitmapPool, int appWidgetId, int width, int height, int radius
    ) {
        ShortcutWidgetConfiguration configuration = shortcutWidgetConfigurationMap.get(appWidgetId);
        if (configuration == null) {
            configuration = loadShortcutWidget(context, appWidgetId);

            if (configuration != null) {
                shortcutWidgetConfigurationMap.put(appWidgetId, configuration);
            }
        }
        return getImageBitmap(context, bitmapPool, configuration, width, height, radius);
    }

    /**
     * Draws onto a new width by height ARGB bitmap: a rounded clip when radius is positive, a
     * white fill, the background scaled with COVER, then the foreground with CONTAIN. The
     * temporary image bitmaps go back to the pool when one is given and are recycled otherwise,
     * while the caller owns the returned bitmap. Example: 220, 220 and radius 22 give a 220 by 220
     * tile with 22 px corners.
     */
    public static Bitmap getImageBitmap(
            Context context,
            BitmapPool bitmapPool,
            ShortcutWidgetConfiguration configuration,
            int width,
            int height,
            int radius
    ) {
        LocalImage backgroundImage = configuration != null ? configuration.getBackgroundImage() : null;
        LocalImage foregroundImage = configuration != null ? configuration.getForegroundImage() : null;

        Bitmap targetBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas targetCanvas = new Canvas(targetBitmap);
        // A radius of zero or below draws square corners with no clip.
        if (radius > 0) {
            Path clipPath = new Path();
            RectF rect = new RectF(0, 0, width, height);
            clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
            targetCanvas.clipPath(clipPath);
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        // The white fill is the whole image when there is no background and shows through wherever
        // the background is transparent or the CONTAIN foreground leaves a margin.
        targetCanvas.drawRect(0.0f, 0.0f, width, height, paint);

        if (backgroundImage != null) {
            Bitmap backgroundBitmap = backgroundImage.getBitmapSync(
                    context, bitmapPool, width, height, LocalImage.Mode.COVER, 0
            );
            Drawable backgroundDrawable = new BitmapDrawable(
                    context.getResources(), backgroundBitmap
            );
            backgroundDrawable.setFilterBitmap(true);
            backgroundDrawable.setBounds(0, 0, width, height);
            backgroundDrawable.draw(targetCanvas);

            if (bitmapPool != null) {
                bitmapPool.releaseBitmap(backgroundBitmap);
            } else {
                backgroundBitmap.recycle();
            }
            // The foreground is nested inside the background branch, which matches the import rule
            // that drops a foreground without a background.
            if (foregroundImage != null) {
                Bitmap foregroundBitmap = foregroundImage.getBitmapSync(
                        context, bitmapPool, width, height, LocalImage.Mode.CONTAIN, 0
                );
                Drawable foregroundDrawable = new BitmapDrawable(
                        context.getResources(), foregroundBitmap
                );
                foregroundDrawable.setFilterBitmap(true);
                foregroundDrawable.setBounds(0, 0, width, height);
                foregroundDrawable.draw(targetCanvas);

                if (bitmapPool != null) {
                    bitmapPool.releaseBitmap(foregroundBitmap);
                } else {
                    foregroundBitmap.recycle();
                }
            }
        }
        return targetBitmap;
    }

    public static void deleteShortcutWidgets(
            Context context, int[] appWidgetIds
    ) {
        // Deleting only marks each widget hidden in the database; rows and cache entries stay.
        for (int appWidgetId : appWidgetIds) {
            PowerToysDatabase.getInstance(context).updateWidgetHiddenState(
                    appWidgetId, true
            );
        }
    }

    /**
     * Loads the configuration from the database on each click rather than from the cache.
     */
    public static void openShortcut(Context context, int appWidgetId) {
        ShortcutWidgetConfiguration configuration = loadShortcutWidget(context, appWidgetId);
        WidgetLaunchable launchable = configuration.getLaunchable();
        if (launchable == null) {
            return;
        }
        launchable.startShortcut(context, null);
    }

    /**
     * The first call for a widget returns 1, later calls return 2, 3 and so on; each
     * updateShortcutWidget takes a new version, so callbacks from its earlier requests no longer
     * match.
     */
    private static int createUpdateVersion(int appWidgetId) {
        synchronized (shortcutWidgetUpdateVersionMap) {
            Integer version = shortcutWidgetUpdateVersionMap.get(appWidgetId);

            if (version == null) {
                version = 1;
            } else {
                version++;
            }
            shortcutWidgetUpdateVersionMap.put(appWidgetId, version);
            return version;
        }
    }

    /**
     * An unseen widget reports 1, the same value its first createUpdateVersion call would return.
     */
    private static int getUpdateVersion(int appWidgetId) {
        synchronized (shortcutWidgetUpdateVersionMap) {
            Integer version = shortcutWidgetUpdateVersionMap.get(appWidgetId);

            if (version == null) {
                version = 1;
            }
            return version;
        }
    }

    /**
     * Sizes come from the stored layout multiplied by density and rounded; for example, a 80 by 80
     * cell with radius 8 at density 2.75 gives a 220 by 220 bitmap with 22 px corners. A widget
     * with no cached or stored configuration is skipped after its version has been bumped.
     */
    private static void updateShortcutWidget(
            Context context, int appWidgetId
    ) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        PowerToysDatabase database = PowerToysDatabase.getInstance(context);
        WidgetLayoutInfo layoutInfo = database.getWidgetLayoutInfo(context, appWidgetId);
        // Taken before the lookup and render, so any update started later makes this one stale.
        int updateVersion = createUpdateVersion(appWidgetId);
        ShortcutWidgetConfiguration configuration = shortcutWidgetConfigurationMap.get(appWidgetId);
        if (configuration == null) {
            configuration = loadShortcutWidget(context, appWidgetId);

            if (configuration != null) {
                shortcutWidgetConfigurationMap.put(appWidgetId, configuration);
            }
        }
        final ShortcutWidgetConfiguration targetConfiguration = configuration;
        if (targetConfiguration != null) {
            PowerToysLogger.L.info("Updating shortcut widget[" + appWidgetId + "]");
            int width = Math.round(layoutInfo.getCellWidth() * layoutInfo.getDensity());
            int height = Math.round(layoutInfo.getCellHeight() * layoutInfo.getDensity());
            int radius = Math.round(layoutInfo.getRadius() * layoutInfo.getDensity());
            // The key holds only id and size; the radius and the version are not part of it.
            String cacheKey = ("shortcut_widget:" + appWidgetId + "?width=" + width + "&height=" + height);
            // Stale requests (a newer update version exists) submit or drop their bitmap without drawing
            bitmapPool.getBitmap(cacheKey, (requestedCacheKey, bitmapListener) -> {
                if (getUpdateVersion(appWidgetId) != updateVersion) {
                    bitmapListener.submitBitmap(requestedCacheKey, null);
                    return;
                }
                PowerToysLogger.L.info("Creating missing cached bitmap of shortcut widget[" + requestedCacheKey + "]");
                bitmapListener.submitBitmap(
                        requestedCacheKey,
                        getImageBitmap(
                                context, bitmapPool, appWidgetId, width, height, radius
                        )
                );
            }, (loadedCacheKey, bitmap) -> {
                // A stale delivery returns its bitmap to the pool instead of showing it, so an
                // older render never replaces a newer one.
                if (getUpdateVersion(appWidgetId) != updateVersion) {
                    if (bitmap != null) {
                        bitmapPool.releaseBitmap(bitmap);
                    }
                    return;
                }
                RemoteViews remoteViews = new RemoteViews(
                        context.getPackageName(), R.layout.shortcut_widget
                );
                remoteViews.setImageViewBitmap(R.id.shortcut_widget_image, bitmap);

                Intent broadcastIntent = new Intent(context, ShortcutWidgetInteractionReceiver.class);
                broadcastIntent.setAction(ShortcutWidgetService.ACTION_OPEN_LAUNCHABLE);
                // The receiver needs this extra to know which widget was tapped.
                broadcastIntent.putExtra("minun.zte.axon30.myos_power_toys.shortcut_widget.APP_WIDGET_ID", appWidgetId);

                // Using the widget id as request code gives each widget its own PendingIntent;
                // intents that differ only in extras would otherwise match and be reused, and
                // every widget would open the same launchable.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        context,
                        appWidgetId,
                        broadcastIntent,
                        0
                );
                remoteViews.setOnClickPendingIntent(R.id.shortcut_widget_image, pendingIntent);

                appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                // The bitmap is released back to the pool once the RemoteViews have been pushed to
                // the manager.
                if (bitmap != null) {
                    bitmapPool.releaseBitmap(bitmap);
                }
            });
        }
    }

    /**
     * A null id array means every bound widget. Requested ids not currently bound to
     * ShortcutWidgetProvider are skipped; for example, a request for 5 and 9 with 5 and 7 bound
     * updates only 5. It returns early when no widget is bound.
     */
    public static void updateShortcutWidgets(Context context, int[] appWidgetIds) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName componentName = new ComponentName(context, ShortcutWidgetProvider.class);
        int[] validAppWidgetIds = appWidgetManager.getAppWidgetIds(componentName);

        if (validAppWidgetIds == null || validAppWidgetIds.length <= 0) {
            return;
        }
        Set<Integer> appWidgetIdSet = new HashSet<>();

        for (int validAppWidgetId : validAppWidgetIds) {
            appWidgetIdSet.add(validAppWidgetId);
        }
        if (appWidgetIds == null) {
            appWidgetIds = validAppWidgetIds;
        }
        for (int appWidgetId : appWidgetIds) {
            if (!appWidgetIdSet.contains(appWidgetId)) {
                continue;
            }
            updateShortcutWidget(context, appWidgetId);
        }
    }

    /**
     * The cache is written first so the update that follows draws the new configuration without
     * reading the database.
     */
    public static void saveShortcutWidgetConfiguration(
            Context context,
            int appWidgetId,
            boolean hidden,
            LocalImage backgroundImage,
            LocalImage foregroundImage,
            WidgetLaunchable launchable
    ) {
        shortcutWidgetConfigurationMap.put(appWidgetId, new ShortcutWidgetConfiguration(
                appWidgetId, backgroundImage, foregroundImage, launchable, false
        ));
        JSONObject jsonObject = getShortcutWidgetJSONObject(
                backgroundImage, foregroundImage, launchable
        );
        // When the JSON cannot be built the cache already holds the new configuration, but the
        // database and the widget are left unchanged.
        if (jsonObject == null) {
            return;
        }
        PowerToysDatabase.getInstance(context).saveWidgetConfiguration(
                appWidgetId, hidden, "shortcut", jsonObject.toString()
        );
        // Update the widget explicitly
        updateShortcutWidgets(context, new int[] { appWidgetId });
    }

    /**
     * Binding is not offered, so onBind returns null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
