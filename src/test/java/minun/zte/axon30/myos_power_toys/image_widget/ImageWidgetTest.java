/*
 * Tests the image widget. The setup screen saves a picked image with the focus dragged to one
 * edge. The widget moves to its next image on a tap, on a job run once the interval has passed,
 * and when the screen comes back on. A delete broadcast removes the stored widget, but the
 * scheduled job stays until the disabled broadcast. Re-editing keeps the hidden flag and the
 * selected image after an earlier image is removed. passInterval reaches into the service's
 * private state map by reflection to make the next change due.
 */
package minun.zte.axon30.myos_power_toys.image_widget;

import static minun.zte.axon30.myos_power_toys.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.app.job.JobScheduler;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import minun.zte.axon30.myos_power_toys.PowerToysDatabase;
import minun.zte.axon30.myos_power_toys.R;
import minun.zte.axon30.myos_power_toys.model.LocalImage;
import minun.zte.axon30.myos_power_toys.view.PositionImageView;

@RunWith(RobolectricTestRunner.class)
public class ImageWidgetTest {
    @Before
    public void setUp() {
        newProcess();
    }

    @Test
    public void setupScreenSavesPickedImageAtDraggedFocusAndDrawsWidget() throws Exception {
        // Without EXTRA_APPWIDGET_ID the setup screen finishes at once with RESULT_CANCELED.
        ActivityController<ImageWidgetActivity> withoutId = Robolectric.buildActivity(ImageWidgetActivity.class).setup();
        assertTrue(withoutId.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(withoutId.get()).getResultCode());
        withoutId.destroy();
        int id = placeWidget(ImageWidgetProvider.class, 148, 148);
        Activity activity = Robolectric.buildActivity(ImageWidgetActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();

        activity.findViewById(R.id.image_widget_activity_confirm).performClick();
        // Confirming with an empty gallery only shows a toast and keeps the screen open.
        assertEquals("请选择至少一张图片", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        RecyclerView gallery = activity.findViewById(R.id.image_widget_activity_gallery_view);
        // Tapping the first gallery slot starts the picker, which pickImage answers.
        gallery.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.widget_image_content).performClick();
        pickImage(activity, writeImage("picked.png", 200, 100, RED, BLUE));
        dragFocusToTheLeftEdgeAndConfirm(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent must echo the widget id the screen was opened with.
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        waitFor(() -> widgetBitmap(id, R.id.image_widget_image_view) != null);
        Bitmap shown = widgetBitmap(id, R.id.image_widget_image_view);
        assertEquals(148, shown.getWidth());
        assertEquals(148, shown.getHeight());
        // x 110 is right of centre. Red there shows the visible part moved toward the image's red
        // left half after the focus was dragged left.
        assertEquals(RED, shown.getPixel(110, 74));
    }

    @Test
    public void widgetMovesOnByTapJobAndScreenOnAndIsHiddenWhenDeleted() throws Exception {
        int id = placeWidget(ImageWidgetProvider.class, 148, 148);
        saveRedAndBlue(id, false);
        waitFor(() -> shownColor(id) == RED);
        Bitmap shown = widgetBitmap(id, R.id.image_widget_image_view);
        assertEquals(148, shown.getWidth());
        // The corner pixel stays fully transparent even though the image is solid red.
        assertEquals(0, Color.alpha(shown.getPixel(0, 0)));

        // A broadcast to the interaction receiver without a tap must not advance. The sleep and
        // idle give any background work time to show before the colour is checked.
        app().sendBroadcast(new Intent(app(), ImageWidgetInteractionReceiver.class));
        Thread.sleep(100);
        idle();
        assertEquals(RED, shownColor(id));
        // A click on the widget's image view, taken from the shadow's rendered view, moves it on
        // to blue.
        shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id).findViewById(R.id.image_widget_image_view).performClick();
        waitFor(() -> shownColor(id) == BLUE);

        ImageWidgetService service = Robolectric.setupService(ImageWidgetService.class);
        // The first job run comes before the interval has passed, so the image must stay blue.
        // After passInterval, the second run turns it back to red.
        service.onStartJob(null);
        Thread.sleep(100);
        idle();
        assertEquals(BLUE, shownColor(id));
        passInterval(id);
        service.onStartJob(null);
        waitFor(() -> shownColor(id) == RED);

        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // The screen goes off, the interval passes while it is off, and screen on must then
        // advance to blue.
        display.setState(Display.STATE_OFF);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        passInterval(id);
        display.setState(Display.STATE_ON);
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        waitFor(() -> shownColor(id) == BLUE);

        sendToProvider(ImageWidgetProvider.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        assertTrue(PowerToysDatabase.getInstance(app()).getAllWidgetList(app(), false).isEmpty());
        JobScheduler jobScheduler = app().getSystemService(JobScheduler.class);
        // After the delete the job is still pending. Only ACTION_APPWIDGET_DISABLED cancels it.
        assertNotNull(jobScheduler.getPendingJob(ImageWidgetService.JOB_ID));
        sendToProvider(ImageWidgetProvider.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        assertNull(jobScheduler.getPendingJob(ImageWidgetService.JOB_ID));
    }

    @Test
    public void reEditingKeepsTheHiddenStateAndTheSelectionAfterAnEarlierImageIsRemoved() throws Exception {
        int id = placeWidget(ImageWidgetProvider.class, 148, 148);
        // The widget is saved hidden, to check that re-editing keeps the flag.
        List<LocalImage> images = saveRedAndBlue(id, true);
        Activity activity = Robolectric.buildActivity(ImageWidgetActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        RecyclerView gallery = activity.findViewById(R.id.image_widget_activity_gallery_view);
        // Blue at index 1 is selected first, then red at index 0 is removed. The selection must
        // follow blue to index 0, so the focus drag changes blue.
        gallery.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.widget_image_content).performClick();
        gallery.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.widget_image_remove).performClick();
        dragFocusToTheLeftEdgeAndConfirm(activity);
        ImageWidgetConfiguration saved = ImageWidgetService.loadImageWidget(app(), id);
        assertTrue(saved.isHidden());
        assertEquals(1, saved.getImageList().size());
        assertEquals(images.get(1).getUuid(), saved.getImageList().get(0).getUuid());
        // Only the selected blue image remains, and its centre must have moved from the middle
        // toward the left.
        assertNotEquals(0.5f, saved.getImageList().get(0).getCenterX(), 0.01f);
    }

    /**
     * Taps the preview's left edge once it shows an image, which moves the focus there, then
     * confirms and waits for the screen to close.
     */
    private static void dragFocusToTheLeftEdgeAndConfirm(Activity activity) throws InterruptedException {
        PositionImageView preview = activity.findViewById(R.id.image_widget_activity_preview);
        waitFor(() -> preview.getBitmap() != null);
        long now = SystemClock.uptimeMillis();
        // A down and up at the same point and time act as a tap at x 0, the preview's left edge.
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, preview.getHeight() / 2f, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, preview.getHeight() / 2f, 0));

        activity.findViewById(R.id.image_widget_activity_confirm).performClick();
        waitFor(activity::isFinishing);
    }

    /**
     * Saves the widget with a red and a blue image, focus centred.
     */
    private static List<LocalImage> saveRedAndBlue(int id, boolean hidden) throws Exception {
        List<LocalImage> images = new ArrayList<>();
        for (int color : new int[]{RED, BLUE}) {
            // The file name is the colour's int value, so the two images get different files.
            images.add(LocalImage.saveLocalImage(app(), null, writeImage(color + ".png", 20, 20, color, color), 0, 0, 0, 0, 0.5f, 0.5f, 1));
        }
        ImageWidgetService.saveImageWidgetConfiguration(app(), id, hidden, images);
        return images;
    }

    private static int shownColor(int id) {
        Bitmap shown = widgetBitmap(id, R.id.image_widget_image_view);
        // Returns 0 when nothing is drawn yet, so waitFor keeps polling.
        return shown == null ? 0 : shown.getPixel(74, 74);
    }

    /**
     * Lets the widget's change interval pass.
     */
    private static void passInterval(int id) {
        // imageWidgetAnimationStates is a private static map keyed by widget id. Setting that
        // widget's nextChangeTime to time 0 makes its next change due at once.
        Map<Integer, ?> states = ReflectionHelpers.getStaticField(ImageWidgetService.class, "imageWidgetAnimationStates");
        ReflectionHelpers.setField(states.get(id), "nextChangeTime", new Date(0));
    }
}
