/*
 * Tests the decoration widget. The setup screen cancels without a widget id, refuses to confirm
 * with no image, and saves a picked image on confirm. The widget then draws that image whole in
 * its 148x148 area, and a delete broadcast removes the stored widget. A second test stores a
 * configuration with no readable image and checks that the widget is not drawn.
 */
package minun.zte.axon30.myos_power_toys.decoration_widget;

import static minun.zte.axon30.myos_power_toys.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import minun.zte.axon30.myos_power_toys.PowerToysDatabase;
import minun.zte.axon30.myos_power_toys.R;
import minun.zte.axon30.myos_power_toys.view.PositionImageView;

@RunWith(RobolectricTestRunner.class)
public class DecorationWidgetTest {
    @Before
    public void setUp() {
        newProcess();
    }

    @Test
    public void setupScreenSavesPickedImageAndWidgetDrawsItWholeUntilDeleted() throws Exception {
        // Without EXTRA_APPWIDGET_ID the setup screen finishes at once with RESULT_CANCELED. It is
        // destroyed before the real screen is built.
        ActivityController<DecorationWidgetActivity> withoutId = Robolectric.buildActivity(DecorationWidgetActivity.class).setup();
        assertTrue(withoutId.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(withoutId.get()).getResultCode());
        withoutId.destroy();
        int id = placeWidget(DecorationWidgetProvider.class, 148, 148);
        Activity activity = Robolectric.buildActivity(DecorationWidgetActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        activity.findViewById(R.id.decoration_widget_activity_confirm).performClick();
        // Confirming with no image only shows a toast; the screen stays open.
        assertEquals("请选择一张图片", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The replace button starts the image picker, and pickImage answers it with the 200x100
        // red and blue image.
        activity.findViewById(R.id.decoration_widget_activity_replace_image).performClick();
        pickImage(activity, writeImage("picked.png", 200, 100, RED, BLUE));
        PositionImageView preview = activity.findViewById(R.id.decoration_widget_activity_preview);
        // The preview decodes the image asynchronously, so confirming before it has a bitmap is
        // avoided by polling.
        waitFor(() -> preview.getBitmap() != null);
        activity.findViewById(R.id.decoration_widget_activity_confirm).performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        waitFor(() -> widgetBitmap(id, R.id.decoration_widget_image) != null);
        Bitmap shown = widgetBitmap(id, R.id.decoration_widget_image);
        assertEquals(148, shown.getWidth());
        assertEquals(148, shown.getHeight());
        // Drawn whole in 148x148, the 200x100 image becomes a 148x74 band from y 37 to y 111. The
        // point at x 30 is in its red half, x 118 is in its blue half, and (74, 20) lies above the
        // band and is fully transparent.
        assertEquals(RED, shown.getPixel(30, 74));
        assertEquals(BLUE, shown.getPixel(118, 74));
        assertEquals(0, Color.alpha(shown.getPixel(74, 20)));

        // The delete broadcast must remove the stored widget, leaving the list empty.
        sendToProvider(DecorationWidgetProvider.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertTrue(PowerToysDatabase.getInstance(app()).getAllWidgetList(app(), false).isEmpty());
    }

    @Test
    public void aStoredWidgetWhoseImageCannotBeReadIsLeftUndrawn() {
        int id = placeWidget(DecorationWidgetProvider.class, 148, 148);
        // An empty JSON object stores a decoration widget that has no image to load.
        PowerToysDatabase.getInstance(app()).saveWidgetConfiguration(id, false, "decoration", "{}");
        sendToProvider(DecorationWidgetProvider.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        // The update broadcast must leave the image view without a bitmap instead of drawing
        // anything.
        assertNull(widgetBitmap(id, R.id.decoration_widget_image));
    }
}
