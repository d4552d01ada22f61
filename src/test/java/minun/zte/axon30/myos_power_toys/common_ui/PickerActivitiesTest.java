/*
 * Tests the three picker screens. The crop screen returns the edge dragged by touch, and that edge
 * crops the stored image. The app list sorts launchable apps by label and returns the tapped
 * package. The preset list shows saved presets of the requested type and returns the tapped
 * preset's id. Each test builds its activity through Robolectric and reads the outcome from the
 * shadow's result code and result intent.
 */
package minun.zte.axon30.myos_power_toys.common_ui;

import static minun.zte.axon30.myos_power_toys.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import minun.zte.axon30.myos_power_toys.R;
import minun.zte.axon30.myos_power_toys.model.LocalImage;
import minun.zte.axon30.myos_power_toys.shortcut_widget.ShortcutWidgetService;

@RunWith(RobolectricTestRunner.class)
public class PickerActivitiesTest {
    @Before
    public void setUp() {
        newProcess();
    }

    @Test
    public void cropScreenReturnsTheDraggedEdgesAndTheStoredImageIsThatPart() throws Exception {
        // The later assertions show the left half of this 200x100 image is red and the right half
        // blue.
        Uri image = writeImage("picked.png", 200, 100, RED, BLUE);
        Activity activity = Robolectric.buildActivity(CropImageActivity.class,
                new Intent().putExtra(CropImageActivity.IMAGE_URI, image.toString())).setup().get();
        View cropView = activity.findViewById(R.id.edit_image_activity_image_view);
        // The image is shown whole across the view's width; its left edge is dragged to the middle.
        float y = cropView.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The down at x 0 grabs the image's left edge. The move and up at half the view's width
        // drop that edge in the middle, and all events share one time.
        cropView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, y, 0));
        cropView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, cropView.getWidth() / 2f, y, 0));
        cropView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, cropView.getWidth() / 2f, y, 0));
        shadowOf(activity).clickMenuItem(R.id.action_save);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(image.toString(), result.getStringExtra(CropImageActivity.IMAGE_URI));
        float left = result.getFloatExtra(CropImageActivity.CROP_LEFT, 0);
        // The edge was dragged to half the view's width, so about half the image's width is cut.
        // The 0.01 tolerance allows for pixel rounding.
        assertEquals(0.5f, left, 0.01f);
        // The top edge was not touched, so it must be exactly 0. The default of 1 makes a missing
        // extra fail.
        assertEquals(0f, result.getFloatExtra(CropImageActivity.CROP_TOP, 1), 0);
        // The returned left edge goes into saveLocalImage, so the stored image should keep only
        // the right, blue half.
        LocalImage stored = LocalImage.saveLocalImage(app(), null, image, left, 0, 0, 0, 0.5f, 0.5f, 1);
        Bitmap storedBitmap = stored.getBitmapSync(app(), 20, 20, LocalImage.Mode.COVER, 0);
        // Pixel (2, 10) sits at the left edge of the 20x20 bitmap. It is blue only if the red left
        // half was cut away; uncropped it would be red.
        assertEquals(BLUE, storedBitmap.getPixel(2, 10));

        // Started with no IMAGE_URI extra, the screen finishes at once with RESULT_CANCELED.
        Activity withoutImage = Robolectric.buildActivity(CropImageActivity.class).setup().get();
        assertTrue(withoutImage.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(withoutImage).getResultCode());
    }

    @Test
    public void appPickerListsLaunchablesByLabelAndReturnsTheTappedPackage() {
        // Zeta is installed before Alpha, so Alpha coming first shows the list is sorted by label,
        // not by install order.
        installApp("com.example.zeta", "com.example.zeta.Main", "Zeta");
        installApp("com.example.alpha", "com.example.alpha.Main", "Alpha");
        Activity activity = Robolectric.buildActivity(LaunchableListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.app_list_activity_list);
        // idle() lets the list's loading run before the adapter is read.
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Alpha", ((TextView) first.findViewById(R.id.app_list_item_title)).getText().toString());
        assertEquals("com.example.alpha", ((TextView) first.findViewById(R.id.app_list_item_subtitle)).getText().toString());
        // Row 0 must show Alpha's label as title, its package as subtitle and an icon drawable.
        assertNotNull(((ImageView) first.findViewById(R.id.app_list_item_icon)).getDrawable());

        // Tapping the row finishes the picker with RESULT_OK and the package name under
        // PACKAGE_NAME.
        first.findViewById(R.id.app_list_item).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("com.example.alpha", shadowOf(activity).getResultIntent().getStringExtra(LaunchableListActivity.PACKAGE_NAME));
    }

    @Test
    public void presetListShowsPresetsOfOneTypeAndReturnsTheTappedId() throws Exception {
        LocalImage red = LocalImage.saveLocalImage(app(), null, writeImage("red.png", 20, 20, RED, RED), 0, 0, 0, 0, 0.5f, 0.5f, 1);
        UUID presetId = UUID.randomUUID();
        // The shortcut preset is saved with the red image and null for both remaining arguments,
        // which gives the "not set" subtitle checked below.
        ShortcutWidgetService.saveShortcutWidgetPreset(app(), presetId, false, red, null, null);
        // PRESET_TYPE "shortcut" picks which presets are listed, so exactly the one saved above is
        // expected.
        Activity activity = Robolectric.buildActivity(PresetListActivity.class,
                new Intent().putExtra(PresetListActivity.PRESET_TYPE, "shortcut")).setup().get();
        RecyclerView list = activity.findViewById(R.id.preset_list_activity_list);
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("灵光启动", ((TextView) row.findViewById(R.id.preset_list_item_title)).getText().toString());
        assertEquals("尚未设置启动目标", ((TextView) row.findViewById(R.id.preset_list_item_subtitle)).getText().toString());
        ImageView icon = row.findViewById(R.id.preset_list_item_icon);
        // The icon is loaded after the row is bound, so the test polls for it instead of asserting
        // at once.
        waitFor(() -> icon.getDrawable() != null);

        row.findViewById(R.id.preset_list_item).performClick();
        // The result carries the preset's UUID as a string under PRESET_ID.
        assertEquals(presetId.toString(), shadowOf(activity).getResultIntent().getStringExtra(PresetListActivity.PRESET_ID));
    }
}
