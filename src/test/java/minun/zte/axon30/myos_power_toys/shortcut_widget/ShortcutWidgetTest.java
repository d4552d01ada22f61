/*
 * Drives the shortcut widget's setup screen under Robolectric the way a user would. Each test
 * places a 148x148 widget and opens ShortcutWidgetActivity with its id. It then fills gallery
 * slots through addImage, which clicks a slot and answers the image picker, and picks the NOTES
 * app through chooseApp, which answers the LaunchableListActivity request. The tests then check
 * confirm validation, the rendered widget and its tap, the contents of the shared package and
 * applying a stored preset.
 */
package minun.zte.axon30.myos_power_toys.shortcut_widget;

import static minun.zte.axon30.myos_power_toys.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import minun.zte.axon30.myos_power_toys.PowerToysDatabase;
import minun.zte.axon30.myos_power_toys.R;
import minun.zte.axon30.myos_power_toys.common_ui.LaunchableListActivity;
import minun.zte.axon30.myos_power_toys.common_ui.PresetListActivity;
import minun.zte.axon30.myos_power_toys.model.LocalImage;
import minun.zte.axon30.myos_power_toys.view.PositionImageView;

@RunWith(RobolectricTestRunner.class)
public class ShortcutWidgetTest {
    private static final String NOTES = "com.example.notes";

    @Before
    public void setUp() {
        newProcess();
        // chooseApp returns this package from the picker and the import test reads its launchable
        // from the database, so every test needs it installed.
        installApp(NOTES, NOTES + ".MainActivity", "Notes");
    }

    private static Activity openSetupScreen(int id) {
        // setup() takes the activity through create, start and resume, so its views can be clicked
        // at once.
        return Robolectric.buildActivity(ShortcutWidgetActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
    }

    private static void addImage(Activity activity, int position, Uri image) {
        RecyclerView gallery = activity.findViewById(R.id.shortcut_widget_activity_gallery_view);
        // The view holder at the given position must already be laid out, or
        // findViewHolderForAdapterPosition returns nothing to click.
        gallery.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.widget_image_content).performClick();
        pickImage(activity, image);
    }

    private static void chooseApp(Activity activity) {
        activity.findViewById(R.id.shortcut_widget_activity_launchable).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The picker is only ever answered with a package name, which the screen turns into the
        // label and launch target.
        assertEquals(LaunchableListActivity.class.getName(), picker.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(LaunchableListActivity.PACKAGE_NAME, NOTES));
    }

    @Test
    public void setupScreenSavesAppAndScaledForegroundAndTapStartsTheApp() throws Exception {
        int id = placeWidget(ShortcutWidgetProvider.class, 148, 148);
        Activity activity = openSetupScreen(id);
        activity.findViewById(R.id.shortcut_widget_activity_confirm).performClick();
        // Confirming with no image at all is refused with a toast.
        assertEquals("请选择至少一张图片", ShadowToast.getTextOfLatestToast());
        addImage(activity, 0, writeImage("background.png", 40, 40, RED, RED));
        activity.findViewById(R.id.shortcut_widget_activity_confirm).performClick();
        // With an image but no app, confirm is refused again with a different toast and the
        // activity stays open.
        assertEquals("需要启动的目标", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        chooseApp(activity);
        assertEquals("Notes", ((TextView) activity.findViewById(R.id.shortcut_widget_activity_launchable_label)).getText().toString());
        // Slot 1 takes the second image, drawn over the slot 0 background.
        addImage(activity, 1, writeImage("foreground.png", 40, 40, BLUE, BLUE));
        // A pinch that doubles the distance of the fingers doubles the foreground's radius.
        PositionImageView preview = activity.findViewById(R.id.shortcut_widget_activity_preview);
        // The pinch needs the preview to hold a loaded bitmap before any touches arrive.
        waitFor(() -> preview.getBitmap() != null);
        // The fingers start 40 px apart and move to 80 px apart, a span ratio of 2.
        pinch(preview, MotionEvent.ACTION_POINTER_DOWN, 20);
        pinch(preview, MotionEvent.ACTION_MOVE, 40);
        activity.findViewById(R.id.shortcut_widget_activity_confirm).performClick();
        // Confirm finishes asynchronously, so the test waits before reading the result code.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        waitFor(() -> widgetBitmap(id, R.id.shortcut_widget_image) != null);
        Bitmap shown = widgetBitmap(id, R.id.shortcut_widget_image);
        assertEquals(148, shown.getWidth());
        // Blue both at x=20 and at the center of the 148-pixel bitmap shows the enlarged
        // foreground covering the red background there.
        assertEquals(BLUE, shown.getPixel(20, 74));
        assertEquals(BLUE, shown.getPixel(74, 74));

        shadowOf(app()).clearNextStartedActivities();
        // A bare broadcast to the receiver, without the widget's own click data, must launch
        // nothing.
        app().sendBroadcast(new Intent(app(), ShortcutWidgetInteractionReceiver.class));
        idle();
        assertNull(shadowOf(app()).peekNextStartedActivity());
        // Clicking the image in the widget's rendered view fires its click intent, which must
        // start the app's main activity in a new task, as Android requires when starting from
        // outside an activity.
        shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id).findViewById(R.id.shortcut_widget_image).performClick();
        idle();
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(NOTES + ".MainActivity", started.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void theAddSlotAppendsAfterACancelledReplaceAndAMissingBackgroundEmptiesTheGallery() throws Exception {
        Activity activity = openSetupScreen(placeWidget(ShortcutWidgetProvider.class, 148, 148));
        Uri background = writeImage("background.png", 40, 40, RED, RED);
        addImage(activity, 0, background);
        chooseApp(activity);
        // The replace picker is cancelled, which must leave the gallery unchanged so the next add
        // still fills slot 1.
        activity.findViewById(R.id.shortcut_widget_activity_replace_image).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        addImage(activity, 1, writeImage("foreground.png", 40, 40, BLUE, BLUE));
        RecyclerView gallery = activity.findViewById(R.id.shortcut_widget_activity_gallery_view);
        // Slot 1 shows its remove button once it holds an image.
        assertEquals(View.VISIBLE, gallery.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.widget_image_remove).getVisibility());

        // Deleting the background file means the saved image is missing when confirm runs.
        assertTrue(new java.io.File(background.getPath()).delete());
        activity.findViewById(R.id.shortcut_widget_activity_confirm).performClick();
        // Confirm removes the missing image, asks for another confirmation and leaves the activity
        // open.
        waitFor(() -> "已删除丢失的图片，请重新确认".equals(ShadowToast.getTextOfLatestToast()));
        idle();
        // idle() lets the gallery lay out again before its children are counted.
        assertEquals(1, gallery.getChildCount());
        assertFalse(activity.isFinishing());
    }

    /**
     * Builds one two-finger touch event: both pointers on the view's middle row, halfSpan to the
     * left and right of its center.
     */
    private static void pinch(View view, int action, float halfSpan) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            properties[i].id = i;
            coords[i].x = view.getWidth() / 2f + (i == 0 ? -halfSpan : halfSpan);
            coords[i].y = view.getHeight() / 2f;
        }
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // For ACTION_POINTER_DOWN, pointer index 1 is packed into the action, so the second
            // finger reads as the one going down.
            action |= 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same; the other arguments are two pointers, no meta or
        // button state, precision 1, and zero device, edge flags, source and flags.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void shareSendsAWidgetPackageWithImagesAndAppIcon() throws Exception {
        Activity activity = openSetupScreen(placeWidget(ShortcutWidgetProvider.class, 148, 148));
        addImage(activity, 0, writeImage("background.png", 40, 40, RED, RED));
        chooseApp(activity);
        // Earlier started activities are cleared so the peek below can only see the one started by
        // sharing.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.shortcut_widget_activity_share).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The started intent carries the actual ACTION_SEND intent in EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/minun.zte.myos_power_toys.widget", send.getType());
        Uri packageUri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", packageUri.getScheme());

        Set<String> entries = new HashSet<>();
        try (InputStream inputStream = app().getContentResolver().openInputStream(packageUri);
             ZipInputStream zip = new ZipInputStream(inputStream)) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.add(entry.getName().replaceAll("[0-9a-f-]{36}", "*"));
            }
        }
        // The package must hold exactly one widget file, one image and the app's icon named after
        // its package.
        assertEquals(new HashSet<>(Arrays.asList("widgets/*.json", "images/*.png", "icons/" + NOTES + ".png")), entries);
    }

    @Test
    public void importButtonAppliesTheChosenPreset() throws Exception {
        // A preset is stored before the screen opens, so the import picker's result can name it by
        // its id alone.
        LocalImage background = LocalImage.saveLocalImage(app(), null, writeImage("background.png", 40, 40, RED, RED), 0, 0, 0, 0, 0.5f, 0.5f, 1);
        UUID presetId = UUID.randomUUID();
        ShortcutWidgetService.saveShortcutWidgetPreset(app(), presetId, false, background, null,
                PowerToysDatabase.getInstance(app()).getLaunchable(app(), NOTES));
        Activity activity = openSetupScreen(placeWidget(ShortcutWidgetProvider.class, 148, 148));

        activity.findViewById(R.id.shortcut_widget_activity_import).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // The import picker is asked only for presets of the "shortcut" type.
        assertEquals("shortcut", picker.intent.getStringExtra(PresetListActivity.PRESET_TYPE));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(PresetListActivity.PRESET_ID, presetId.toString()));
        assertEquals("Notes", ((TextView) activity.findViewById(R.id.shortcut_widget_activity_launchable_label)).getText().toString());
        RecyclerView gallery = activity.findViewById(R.id.shortcut_widget_activity_gallery_view);
        assertEquals(2, gallery.getAdapter().getItemCount());
        PositionImageView preview = activity.findViewById(R.id.shortcut_widget_activity_preview);
        // The preview rendering a bitmap shows that the imported images were loaded as well as
        // listed.
        waitFor(() -> preview.getBitmap() != null);
    }
}
