/*
 * Runs a home-screen widget that cycles through a list of local images and rebuilds the widget's
 * views whenever the shown image or the cell size changes. Image lists are loaded from the
 * database into a static per-widget cache and drawn into rounded bitmaps from a shared pool. The
 * views are pushed as RemoteViews, with the previous image underneath and the new one in a subview
 * that alternates between two layouts. Updates come from a periodic JobScheduler job, screen-on
 * broadcasts, saved configurations and callers passing a button-click flag; a per-widget version
 * number discards renders that a newer update has replaced. Widget presets are also written to and
 * read from zip packages as a JSON descriptor plus image entries.
 */
package minun.zte.axon30.myos_power_toys.image_widget;

import static minun.zte.axon30.myos_power_toys.PowerToysLogger.L;

import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.view.Display;
import android.widget.RemoteViews;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import minun.zte.axon30.myos_power_toys.PowerToysDatabase;
import minun.zte.axon30.myos_power_toys.R;
import minun.zte.axon30.myos_power_toys.model.LocalImage;
import minun.zte.axon30.myos_power_toys.model.WidgetConfiguration;
import minun.zte.axon30.myos_power_toys.model.WidgetLayoutInfo;
import minun.zte.axon30.myos_power_toys.utility.BitmapPool;
import minun.zte.axon30.myos_power_toys.utility.ZipApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageWidgetService extends JobService {
    // Periodic update every 20 minutes with a 5 minute flex window
    public static final int LATENCY = 20 * 60000;
    public static final int MAX_DELAY = 5 * 60000;
    /**
     * The same id is used to schedule, look up and cancel the periodic job, so all three refer to
     * one job.
     */
    public static final int JOB_ID = 105;

    /**
     * Set on the click intent of each rendered widget, paired with an extra that carries the
     * widget id.
     */
    public static final String ACTION_CHANGE_IMAGE = "minun.zte.axon30.myos_power_toys.image_widget.CHANGE_IMAGE";

    /**
     * One pool is shared by every widget; bitmaps rendered for an update are returned to it once
     * the views are pushed or the render is discarded.
     */
    private static final BitmapPool bitmapPool = new BitmapPool();
    /**
     * Cache of parsed configurations keyed by widget id, filled lazily from the database and
     * replaced whenever a configuration is saved.
     */
    private static final Map<Integer, ImageWidgetConfiguration> imageWidgetConfigurationMap = new HashMap<>();
    /**
     * Per-widget rotation and size state, created on first use and kept for the life of the
     * process.
     */
    private static final Map<Integer, ImageWidgetAnimationState> imageWidgetAnimationStates = new HashMap<>();
    /**
     * Latest update number per widget, always accessed while holding this map's lock because it is
     * read inside the pool callbacks.
     */
    private static final Map<Integer, Integer> imageWidgetUpdateVersionMap = new HashMap<>();

    /**
     * Set at most once per process, so screen broadcasts are only registered once.
     */
    private static LockScreenReceiver lockScreenReceiver;

    /**
     * Entries that parse to null are skipped. Malformed JSON is logged and keeps only the images
     * parsed before the failure. For example, if the second of three entries is not an object,
     * getJSONObject throws and the result holds just the first image.
     */
    public static ImageWidgetConfiguration parseImageWidgetConfiguration(Context context, int appWidgetId, boolean isHidden, String serializedWidgetData) {
        List<LocalImage> imageList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(serializedWidgetData);
            for (int i = 0; i < jsonArray.length(); i++) {
                LocalImage localImage = LocalImage.parseLocalImage(context, jsonArray.getJSONObject(i));
                if (localImage != null) {
                    imageList.add(localImage);
                }
            }
        } catch (JSONException ex) {
            L.error("Failed to retrieve image widget[" + appWidgetId + "]");
            L.error(ex);
        }
        return new ImageWidgetConfiguration(appWidgetId, imageList, isHidden);
    }

    /**
     * A null result from the database also fails the instanceof check, so this returns null both
     * for a missing widget and for a widget of another type.
     */
    public static ImageWidgetConfiguration loadImageWidget(Context context, int appWidgetId) {
        WidgetConfiguration result = PowerToysDatabase.getInstance(context).loadWidget(context, appWidgetId);
        if (result instanceof ImageWidgetConfiguration) {
            return (ImageWidgetConfiguration) result;
        } else {
            return null;
        }
    }

    /**
     * Presets are stored under the type "image", the same tag that configurations and zip
     * descriptors use.
     */
    public static void saveImageWidgetPreset(Context c, UUID presetUUID, boolean isHidden, List<LocalImage> imageList) {
        JSONArray jsonArray = LocalImage.getImageWidgetListJSONArray(imageList);
        PowerToysDatabase.getInstance(c).savePreset(presetUUID, isHidden, "image", jsonArray.toString());
    }

    /**
     * Returns null when the descriptor's type is not "image" or its id is missing or not a UUID. A
     * missing imageList gives an empty list, and a bad entry skips only that image. As a side
     * effect, the package is saved as a visible preset before the configuration is returned.
     */
    public static ImageWidgetConfiguration loadWidgetFromZipFile(Context context, ZipFile zipFile, JSONObject json) throws IOException {
        boolean isImageWidget;
        try {
            isImageWidget = "image".equals(json.get("type"));
        } catch (JSONException ex) {
            L.error("Failed to read widget package");
            L.error(ex);
            return null;
        }
        if (!isImageWidget) {
            return null;
        }
        UUID imagePresetUUID = null;
        try {
            imagePresetUUID = UUID.fromString(json.getString("id"));
        } catch (JSONException | IllegalArgumentException ex) {
            L.error("Failed to read widget package id");
            L.error(ex);
            return null;
        }
        JSONArray imageArray = null;
        List<LocalImage> imageList = new ArrayList<>();
        try {
            imageArray = json.getJSONArray("imageList");
        } catch (JSONException ex) {
            L.error("Failed to read widget package id");
            L.error(ex);
        }
        if (imageArray != null) {
            for (int i = 0; i < imageArray.length(); i++) {
                try {
                    LocalImage localImage = LocalImage.loadFromZipFile(context, zipFile, imageArray.getJSONObject(i));
                    if (localImage != null) {
                        imageList.add(localImage);
                    }
                } catch (JSONException ex) {
                    L.error("Failed to read widget package id");
                    L.error(ex);
                }
            }
        }
        ImageWidgetService.saveImageWidgetPreset(context, imagePresetUUID, false, imageList);
        // Id -1 marks a configuration that is not bound to any placed widget.
        return new ImageWidgetConfiguration(-1, imageList, false);
    }

    /**
     * Resolves the configuration through the cache, loading and caching it on a miss, then renders
     * through the overload below.
     */
    public static Bitmap getImageBitmap(Context context, BitmapPool bitmapPool, int appWidgetId, int currentIndex, int targetWidth, int targetHeight, int radius) {
        ImageWidgetConfiguration imageWidgetConfiguration = imageWidgetConfigurationMap.get(appWidgetId);
        if (imageWidgetConfiguration == null) {
            imageWidgetConfiguration = loadImageWidget(context, appWidgetId);
            imageWidgetConfigurationMap.put(appWidgetId, imageWidgetConfiguration);
        }
        return getImageBitmap(context, bitmapPool, imageWidgetConfiguration, currentIndex, targetWidth, targetHeight, radius);
    }

    /**
     * Always returns a new bitmap of exactly the target size. With no configuration or no image at
     * the index, the result is plain white; otherwise the image is drawn over the white in COVER
     * mode and scaled to fill the bounds.
     */
    public static Bitmap getImageBitmap(Context context, BitmapPool bitmapPool, ImageWidgetConfiguration imageWidgetConfiguration, int currentIndex, int targetWidth, int targetHeight, int radius) {
        LocalImage localImage = imageWidgetConfiguration != null ? imageWidgetConfiguration.getImage(currentIndex) : null;
        Bitmap bitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The clip has to be set before any drawing so that both the white fill and the image get
        // the rounded corners; a radius of zero leaves square corners.
        if (radius > 0) {
            Path path = new Path();
            RectF rectF = new RectF(0, 0, targetWidth, targetHeight);
            path.addRoundRect(rectF, radius, radius, Path.Direction.CW);
            canvas.clipPath(path);
        }
        // Draw white background
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffffff);
        canvas.drawRect(0, 0, targetWidth, targetHeight, paint);

        if (localImage != null) {
            Bitmap imageBitmap = localImage.getBitmapSync(context, bitmapPool, targetWidth, targetHeight, LocalImage.Mode.COVER, 0);
            Drawable drawable = new BitmapDrawable(context.getResources(), imageBitmap);
            drawable.setFilterBitmap(true);
            drawable.setBounds(0, 0, targetWidth, targetHeight);
            drawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * Widgets are only flagged hidden in the database, not removed, and their cached configuration
     * and animation state stay in memory.
     */
    public static void deleteImageWidgets(Context context, int[] appWidgetIds) {
        for (int appWidgetId: appWidgetIds) {
            PowerToysDatabase.getInstance(context).updateWidgetHiddenState(appWidgetId, true);
        }
    }

    /**
     * Increments under the lock and returns the new value: the first call for a widget gives 1,
     * the next gives 2. Any render still holding an older number then sees that it is stale.
     */
    private static int createUpdateVersion(int appWidgetId) {
        synchronized (imageWidgetUpdateVersionMap) {
            Integer updateVersion = imageWidgetUpdateVersionMap.get(appWidgetId);
            if (updateVersion == null) {
                updateVersion = 1;
            } else {
                updateVersion += 1;
            }
            imageWidgetUpdateVersionMap.put(appWidgetId, updateVersion);
            return updateVersion;
        }
    }

    /**
     * Treats a widget with no entry as version 1, the same value the first createUpdateVersion
     * call would store.
     */
    private static int getUpdateVersion(int appWidgetId) {
        synchronized (imageWidgetUpdateVersionMap) {
            Integer updateVersion = imageWidgetUpdateVersionMap.get(appWidgetId);
            if (updateVersion == null) {
                updateVersion = 1;
            }
            return updateVersion;
        }
    }

    /**
     * A null id array means update every widget currently placed for the provider. Ids the system
     * no longer reports for this provider are ignored, and nothing happens when no widget is
     * placed.
     */
    public static void updateImageWidgets(Context context, int[] appWidgetIds, boolean isButtonClick) {
        int[] systemWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, ImageWidgetProvider.class));
        if (systemWidgetIds == null || systemWidgetIds.length <= 0) {
            return;
        }

        Set<Integer> systemWidgetIdSet = new HashSet<>();
        for (int systemWidgetId: systemWidgetIds) {
            systemWidgetIdSet.add(systemWidgetId);
        }

        if (appWidgetIds == null) {
            appWidgetIds = systemWidgetIds;
        }

        // Make sure it is a registered system widget
        for (int appWidgetId: appWidgetIds) {
            if (systemWidgetIdSet.contains(appWidgetId)) {
                updateImageWidget(context, appWidgetId, isButtonClick);
            }
        }
    }

    /**
     * Resolves the layout, animation state and configuration, picks the image for the current time
     * slot, and returns early when neither the image nor the pixel size changed. Otherwise it
     * bumps the version and renders asynchronously through the pool.
     */
    private static void updateImageWidget(Context context, int appWidgetId, boolean isButtonClick) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        WidgetLayoutInfo widgetLayoutInfo = PowerToysDatabase.getInstance(context).getWidgetLayoutInfo(context, appWidgetId);
        ImageWidgetAnimationState imageWidgetAnimationState = imageWidgetAnimationStates.get(appWidgetId);
        if (imageWidgetAnimationState == null) {
            imageWidgetAnimationState = new ImageWidgetAnimationState();
            imageWidgetAnimationStates.put(appWidgetId, imageWidgetAnimationState);
        }
        final ImageWidgetAnimationState animationState = imageWidgetAnimationState;
        ImageWidgetConfiguration imageWidgetConfiguration = imageWidgetConfigurationMap.get(appWidgetId);
        if (imageWidgetConfiguration == null) {
            imageWidgetConfiguration = loadImageWidget(context, appWidgetId);
            if (imageWidgetConfiguration != null) {
                imageWidgetConfigurationMap.put(appWidgetId, imageWidgetConfiguration);
            }
        }

        // Widgets without a stored image configuration are left untouched.
        if (imageWidgetConfiguration == null) {
            return;
        }

        // Pick the image for the current time slot
        int currentTimeIndex = animationState.getCurrentTimeIndex(isButtonClick);
        List<LocalImage> imageList = imageWidgetConfiguration.getImageList();
        int nextIndex;
        if (imageList != null && !imageList.isEmpty()) {
            // The slot counter wraps over the list: with 3 images, slot 7 gives index 1. An empty
            // or null list always gives index 0.
            nextIndex = currentTimeIndex % imageList.size();
        } else {
            nextIndex = 0;
        }
        // Index of the image shown before this update, rendered as the bottom layer of the
        // transition.
        int currentIndex = animationState.getCurrentIndex();

        // Check if image or size changed
        int actualWidth = Math.round(widgetLayoutInfo.getCellWidth() * widgetLayoutInfo.getDensity());
        int actualHeight = Math.round(widgetLayoutInfo.getCellHeight() * widgetLayoutInfo.getDensity());
        int actualRadius = Math.round(widgetLayoutInfo.getRadius() * widgetLayoutInfo.getDensity());
        if (currentIndex == nextIndex && !animationState.isDirty(actualWidth, actualHeight)) {
            return;
        }

        // Generate transition screen
        int updateVersion = createUpdateVersion(appWidgetId);
        L.info("Update image widget[" + appWidgetId + "]");
        // State is recorded before the asynchronous render, so a later call compares against the
        // new index and size even while this render is pending.
        animationState.setCurrentIndex(nextIndex);
        animationState.clearDirtyMark(actualWidth, actualHeight);

        Bitmap[] animateBitmaps = new Bitmap[2];
        // The first callback renders the previous and next images and stores both in the shared
        // array; it submits null straight away if a newer update has already started.
        bitmapPool.getBitmaps((bitmapTag, bitmapSubmitter) -> {
            if (getUpdateVersion(appWidgetId) != updateVersion) {
                bitmapSubmitter.submitBitmap(bitmapTag, null);
                return;
            }
            Bitmap currentBitmap = getImageBitmap(context, bitmapPool, appWidgetId, currentIndex, actualWidth, actualHeight, actualRadius);
            Bitmap nextBitmap = getImageBitmap(context, bitmapPool, appWidgetId, nextIndex, actualWidth, actualHeight, actualRadius);
            animateBitmaps[0] = currentBitmap;
            animateBitmaps[1] = nextBitmap;
            // Only the next image is submitted; the previous one travels to the second callback
            // through the array.
            bitmapSubmitter.submitBitmap(bitmapTag, nextBitmap);
        }, (bitmapTag, bitmap) -> {
            // A newer update exists, so nothing is pushed and any rendered bitmaps go back to the
            // pool.
            if (getUpdateVersion(appWidgetId) != updateVersion) {
                if (animateBitmaps[0] != null) {
                    bitmapPool.releaseBitmap(animateBitmaps[0]);
                }
                if (animateBitmaps[1] != null) {
                    bitmapPool.releaseBitmap(animateBitmaps[1]);
                }
                return;
            }
            RemoteViews rootView = new RemoteViews(context.getPackageName(), R.layout.image_widget);
            RemoteViews subView;
            // Each update adds the other of the two subview layouts, so consecutive updates never
            // add the same layout twice in a row.
            if (animationState.animationSubviewId == 1) {
                subView = new RemoteViews(context.getPackageName(), R.layout.image_widget_2);
                animationState.animationSubviewId = 2;
            } else {
                subView = new RemoteViews(context.getPackageName(), R.layout.image_widget_1);
                animationState.animationSubviewId = 1;
            }
            // The previous image goes on the root view beneath the container, and the new subview
            // is added on top of it.
            rootView.setImageViewBitmap(R.id.image_widget_image_last_view, animateBitmaps[0]);
            rootView.removeAllViews(R.id.image_widget_container);
            rootView.addView(R.id.image_widget_container, subView);
            subView.setImageViewBitmap(R.id.image_widget_image_view, animateBitmaps[1]);
            Intent intent = new Intent(context, ImageWidgetInteractionReceiver.class);
            intent.setAction(ACTION_CHANGE_IMAGE);
            intent.putExtra("minun.zte.axon30.myos_power_toys.image_widget.APP_WIDGET_ID", appWidgetId);
            // Using the widget id as the request code gives each widget its own pending broadcast,
            // since the intents differ only in their extras.
            subView.setOnClickPendingIntent(
                    R.id.image_widget_image_view,
                    PendingIntent.getBroadcast(
                            context,
                            appWidgetId,
                            intent,
                            0));
            appWidgetManager.updateAppWidget(appWidgetId, rootView);
            // Both bitmaps are returned to the pool only after the views have been pushed to the
            // widget manager.
            if (animateBitmaps[0] != null) {
                bitmapPool.releaseBitmap(animateBitmaps[0]);
            }
            if (animateBitmaps[1] != null) {
                bitmapPool.releaseBitmap(animateBitmaps[1]);
            }
        });
    }

    /**
     * Only the job is cancelled; the screen receiver stays registered.
     */
    public static void stopUpdateSchedule(Context context) {
        L.info("Stop widget update scheduler");
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.cancel(JOB_ID);
    }

    /**
     * Schedules only when at least one widget is placed.
     */
    public static void scheduleUpdateImageWidgets(Context context) {
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, ImageWidgetProvider.class));
        if (appWidgetIds == null || appWidgetIds.length == 0) {
            return;
        }

        rescheduleUpdateImageWidgets(context);
    }

    /**
     * Registered on the application context so the receiver does not depend on the lifetime of the
     * caller's context.
     */
    private static void listenForLockScreenReceiver(Context context) {
        if (lockScreenReceiver != null) {
             return;
        }

        lockScreenReceiver = new LockScreenReceiver(context);
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        context.getApplicationContext().registerReceiver(lockScreenReceiver, intentFilter);
    }

    /**
     * The receiver is registered on every call, which does nothing after the first. An already
     * pending job is kept as it is, so repeated calls do not restart its period.
     */
    private static void rescheduleUpdateImageWidgets(Context context) {
        listenForLockScreenReceiver(context);
        final JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler.getPendingJob(JOB_ID) != null) {
            return;
        }

        ComponentName jobService = new ComponentName(context.getPackageName(), ImageWidgetService.class.getName());
        JobInfo jobInfo = new JobInfo.Builder(JOB_ID, jobService)
                .setPeriodic(LATENCY, MAX_DELAY)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE)
                .setRequiresCharging(false)
                .setRequiresDeviceIdle(false)
                .build();
        jobScheduler.schedule(jobInfo);
    }

    /**
     * Order matters: the cache and the database are updated first, then the state is marked dirty
     * so that the refresh below renders even when the image index and size are unchanged.
     */
    public static void saveImageWidgetConfiguration(Context c, int appWidgetId, boolean isHidden, List<LocalImage> imageList) {
        imageWidgetConfigurationMap.put(appWidgetId, new ImageWidgetConfiguration(appWidgetId, imageList, isHidden));

        JSONArray jsonArray = LocalImage.getImageWidgetListJSONArray(imageList);
        PowerToysDatabase.getInstance(c).saveWidgetConfiguration(appWidgetId, isHidden, "image", jsonArray.toString());

        ImageWidgetAnimationState imageWidgetAnimationState = imageWidgetAnimationStates.get(appWidgetId);
        if (imageWidgetAnimationState == null) {
            imageWidgetAnimationState = new ImageWidgetAnimationState();
            imageWidgetAnimationStates.put(appWidgetId, imageWidgetAnimationState);
        }
        imageWidgetAnimationState.markDirty();

        // Force a refresh
        updateImageWidgets(c, new int[] {appWidgetId}, false);
    }

    /**
     * Widget updates are started synchronously and their rendering continues in the pool, so the
     * job is reported finished here and returns false.
     */
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        int[] appWidgetIds = AppWidgetManager.getInstance(this).getAppWidgetIds(new ComponentName(this, ImageWidgetProvider.class));
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            updateImageWidgets(this, appWidgetIds, false);
        }
        jobFinished(jobParameters, true);
        return false;
    }

    /**
     * If the process is killed, the system is not asked to restart this service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the scheduler to retry the job if it is stopped early.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return true;
    }

    /**
     * Writes each image as images/<lowercase uuid>.png and then a widgets/<lowercase uuid>.json
     * descriptor. The descriptor holds the type, id and imageList fields that
     * loadWidgetFromZipFile reads back, with each entry pointing at its image entry through
     * contentFile.
     */
    public static void serializeToZipOutputStream(Context context, UUID uuid, ImageWidgetConfiguration widgetConfiguration, ZipOutputStream zos) throws IOException, JSONException {
        String uuidString = uuid.toString().toLowerCase(Locale.ROOT);
        JSONObject imagePresetJson = new JSONObject();
        imagePresetJson.put("id", uuidString);
        imagePresetJson.put("type", "image");

        JSONArray jsonImageList = new JSONArray();
        for (LocalImage localImage: widgetConfiguration.getImageList()) {
            Uri localImageURI = localImage.getUri();
            InputStream imageInputStream = context.getContentResolver().openInputStream(localImageURI);
            String imageFileName = "images/" + localImage.getUuid().toString().toLowerCase(Locale.ROOT) + ".png";
            ZipApi.addZipEntry(zos, imageFileName, imageInputStream);
            JSONObject json = new JSONObject();
            json.put("uuid", localImage.getUuid().toString());
            json.put("contentFile", imageFileName);
            json.put("centerX", localImage.getCenterX());
            json.put("centerY", localImage.getCenterY());
            json.put("radius", localImage.getRadius());
            jsonImageList.put(json);
        }
        imagePresetJson.put("imageList", jsonImageList);

        byte[] imagePresetJsonBytes = imagePresetJson.toString().getBytes(StandardCharsets.UTF_8);
        InputStream imagePresetJsonInputStream = new ByteArrayInputStream(imagePresetJsonBytes);
        // The descriptor is added last, after all the image entries it refers to.
        ZipApi.addZipEntry(zos, "widgets/" + uuidString + ".json", imagePresetJsonInputStream);
    }

    /**
     * Tracks whether the default display is on and refreshes every widget when it goes from off to
     * on, so images that became due while the screen was off appear at once.
     */
    private static class LockScreenReceiver extends BroadcastReceiver {
        private boolean displayOn;

        public LockScreenReceiver(Context context) {
            DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
            if (display == null) {
                L.error("Failed to get default display");
            } else {
                // If the display cannot be read, displayOn keeps its default of false, so the next
                // broadcast with the display on triggers a refresh.
                this.displayOn = display.getState() == Display.STATE_ON;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
            if (display == null) {
                L.error("Failed to get default display");
            } else {
                // Screen-on and user-present broadcasts can both arrive while the display is on;
                // only the first one after an off state refreshes, because displayOn is already
                // true for the later ones. Scheduling is still requested each time, and a job that
                // is already pending is left as it is.
                if (display.getState() == Display.STATE_ON) {
                    if (!this.displayOn) {
                        updateImageWidgets(context, null, false);
                    }
                    this.displayOn = true;
                    scheduleUpdateImageWidgets(context);
                } else {
                    if (this.displayOn) {
                        this.displayOn = false;
                    }
                }
            }
        }
    }

    /**
     * Holds one widget's rotation slot, displayed index, alternating subview and last rendered
     * size. The dirty flag and the size together decide whether an update has to render.
     */
    public static class ImageWidgetAnimationState {
        /**
         * Ten minutes between automatic image changes; the slot only advances when an update
         * actually checks it.
         */
        public static final int INTERVAL = 10 * 60000;

        /**
         * The layout last added to the container, 1 or 2, flipped on every push.
         */
        private int animationSubviewId = 1;
        private int currentTimeIndex = 0;
        private int currentIndex = 0;
        /**
         * The first automatic change is due ten minutes after this state is created.
         */
        private Date nextChangeTime = new Date(new Date().getTime() + INTERVAL);
        private int lastWidth = 0;
        private int lastHeight = 0;
        /**
         * Starts dirty so the first update for a widget always renders.
         */
        private boolean dirty = true;

        /**
         * Adds at most one step per call, whatever the time that has passed: a check made 35
         * minutes after the last change still advances by one. The next deadline is then measured
         * from the current time.
         */
        public int getCurrentTimeIndex(boolean skip) {
            if (skip || new Date().getTime() >= nextChangeTime.getTime()) {
                currentTimeIndex += 1;
                nextChangeTime = new Date(new Date().getTime() + INTERVAL);
            }
            return currentTimeIndex;
        }

        public int getCurrentIndex() {
            return currentIndex;
        }

        public void setCurrentIndex(int nextIndex) {
            this.currentIndex = nextIndex;
        }

        /**
         * True after markDirty or when the pixel size differs from the last rendered size, for
         * example after the widget is resized.
         */
        public boolean isDirty(int actualWidth, int actualHeight) {
            return dirty || lastWidth != actualWidth || lastHeight != actualHeight;
        }

        public void markDirty() {
            dirty = true;
        }

        /**
         * Records the size being rendered so that a later call with the same size and index can
         * skip the update.
         */
        public void clearDirtyMark(int actualWidth, int actualHeight) {
            lastWidth = actualWidth;
            lastHeight = actualHeight;
            dirty = false;
        }
    }
}
