/*
 * Plays the roles outside the app that the Robolectric tests need. newProcess clears the app's
 * static caches through reflection so each test starts as a fresh process, and recreates
 * ResourceProvider. placeWidget and sendToProvider deliver broadcasts to a provider and then run
 * the main looper, so widgetBitmap can read what the widget shows afterwards. pickImage answers
 * the picker and crop screens that an activity starts, writeImage supplies the picked file, and
 * installApp adds launcher activities that LauncherApps then reports.
 */
package minun.zte.axon30.myos_power_toys;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.function.BooleanSupplier;

import minun.zte.axon30.myos_power_toys.common_ui.CropImageActivity;
import minun.zte.axon30.myos_power_toys.decoration_widget.DecorationWidgetService;
import minun.zte.axon30.myos_power_toys.image_widget.ImageWidgetService;
import minun.zte.axon30.myos_power_toys.provider.ResourceProvider;
import minun.zte.axon30.myos_power_toys.shortcut_widget.ShortcutWidgetService;

/**
 * Does the host's part in the tests: a fresh process, the launcher placing widgets, the image
 * picker and LauncherApps.
 */
public final class Host {
    /**
     * Fully opaque red and blue in ARGB, used as the two halves of images from writeImage.
     */
    public static final int RED = 0xffff0000;
    public static final int BLUE = 0xff0000ff;

    /**
     * Widget ids handed out by placeWidget, counting up from 1 and never reused while this class
     * is loaded.
     */
    private static int nextWidgetId = 1;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Each test runs in a fresh process: the app's process-wide caches start empty and its content
     * provider is created anew.
     */
    public static void newProcess() {
        // Fields are looked up by name through reflection, so renaming any of these static fields
        // in the app breaks every test at this point.
        ReflectionHelpers.setStaticField(PowerToysDatabase.class, "globalInstance", null);
        ReflectionHelpers.setStaticField(ImageWidgetService.class, "lockScreenReceiver", null);
        for (String name : new String[]{"imageWidgetConfigurationMap", "imageWidgetAnimationStates", "imageWidgetUpdateVersionMap"}) {
            ((Map<?, ?>) ReflectionHelpers.getStaticField(ImageWidgetService.class, name)).clear();
        }
        ((Map<?, ?>) ReflectionHelpers.getStaticField(ShortcutWidgetService.class, "shortcutWidgetConfigurationMap")).clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(DecorationWidgetService.class, "decorationWidgetConfigurationMap")).clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Creates the provider from the ProviderInfo that the package manager resolves for the
        // authority, as the system would when the process starts.
        Robolectric.buildContentProvider(ResourceProvider.class)
                .create(app().getPackageManager().resolveContentProvider(ResourceProvider.AUTHORITY, 0));
    }

    /**
     * Places a widget as a launcher does: binds a new id with a size of widthDp x heightDp in
     * portrait, then asks the provider to update it.
     */
    public static int placeWidget(Class<? extends AppWidgetProvider> provider, int widthDp, int heightDp) {
        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        int id = nextWidgetId++;
        shadowOf(manager).bindAppWidgetId(id, new ComponentName(app(), provider));
        Bundle options = new Bundle();
        // Minimum and maximum are set to the same value, so every option the provider might read
        // gives the same size.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp);
        manager.updateAppWidgetOptions(id, options);
        sendToProvider(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        return id;
    }

    /**
     * Delivers a broadcast to that provider alone, as the system does with one addressed to it.
     */
    public static void sendToProvider(Class<? extends AppWidgetProvider> provider, Intent intent) {
        // A new provider object handles each broadcast, as the system creates one per delivery,
        // and the intent is addressed to it before delivery.
        ReflectionHelpers.callConstructor(provider).onReceive(app(), intent.setComponent(new ComponentName(app(), provider)));
        // Runs the work the provider posted to the main looper, so its results can be checked when
        // this returns.
        idle();
    }

    /**
     * The bitmap that the widget's image view shows, or null.
     */
    public static Bitmap widgetBitmap(int widgetId, int imageViewId) {
        View view = shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widgetId);
        ImageView imageView = view == null ? null : view.findViewById(imageViewId);
        // Returns null when the widget has no view, the view has no such image view, or the image
        // view shows something other than a bitmap.
        if (imageView == null || !(imageView.getDrawable() instanceof BitmapDrawable)) {
            return null;
        }
        return ((BitmapDrawable) imageView.getDrawable()).getBitmap();
    }

    /**
     * Writes a PNG whose left half has one colour and right half another, as a picked image.
     */
    public static Uri writeImage(String name, int width, int height, int left, int right) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Columns below width / 2 take the left colour: for width 5, columns 0 and 1 are
                // left and 2 to 4 are right.
                bitmap.setPixel(x, y, x < width / 2 ? left : right);
            }
        }
        File file = new File(app().getCacheDir(), name);
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        }
        // A file: URI pointing into the cache directory, given to the app as the picked image.
        return Uri.fromFile(file);
    }

    /**
     * Answers the activity's image picker with the image, then runs the crop screen that it opens
     * and saves it unchanged.
     */
    public static void pickImage(Activity activity, Uri image) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        // The activity must first start a chooser for its result; the test fails here when it
        // starts anything else.
        assertTrue(Intent.ACTION_CHOOSER.equals(picker.intent.getAction()));
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        // When the activity starts no crop screen after the picker's result, nothing more is
        // needed.
        if (crop == null) {
            return;
        }
        // setup takes the crop activity through create, start and resume, so its menu is ready to
        // click.
        ActivityController<CropImageActivity> cropController = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup();
        shadowOf(cropController.get()).clickMenuItem(R.id.action_save);
        // Hands the crop screen's result code and intent back to the activity as the answer to its
        // crop request.
        shadow.receiveResult(crop.intent, shadowOf(cropController.get()).getResultCode(), shadowOf(cropController.get()).getResultIntent());
        idle();
    }

    /**
     * Runs the main looper until the condition holds, while the app's worker threads go on.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 tries 10 ms apart, about five seconds, running the main looper after each
        // sleep so results posted by worker threads are delivered.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Fails with "timed out" when the condition still does not hold.
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Installs a launcher activity, as LauncherApps reports it.
     */
    public static void installApp(String packageName, String className, String label) {
        ActivityInfo activityInfo = new ActivityInfo();
        activityInfo.packageName = packageName;
        activityInfo.name = className;
        activityInfo.nonLocalizedLabel = label;
        activityInfo.applicationInfo = new ApplicationInfo();
        activityInfo.applicationInfo.packageName = packageName;
        // Wraps the activity for the current user; LauncherActivityInfo is then built from it
        // through reflection.
        LauncherActivityInfoInternal internal = new LauncherActivityInfoInternal(activityInfo, new IncrementalStatesInfo(false, 1f, 0), Process.myUserHandle());
        LauncherActivityInfo info = ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                ClassParameter.from(Context.class, app()), ClassParameter.from(LauncherActivityInfoInternal.class, internal));
        // Registers the activity with the shadow LauncherApps for the current user, so the app
        // finds it when it lists launcher activities.
        shadowOf((LauncherApps) app().getSystemService(Context.LAUNCHER_APPS_SERVICE)).addActivity(Process.myUserHandle(), info);
    }
}
