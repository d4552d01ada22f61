/*
 * Tests the saved-widget list screen. It starts empty, showing the empty view and hiding the list.
 * Four configurations are then saved, one of them hidden, and exactly three rows must appear. The
 * rows come in the order decoration, image, shortcut, which are ids 5, 3 and 2. Tapping the first
 * row starts the decoration setup screen for id 5.
 */
package minun.zte.axon30.myos_power_toys.common_ui;

import static minun.zte.axon30.myos_power_toys.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

import minun.zte.axon30.myos_power_toys.R;
import minun.zte.axon30.myos_power_toys.decoration_widget.DecorationWidgetActivity;
import minun.zte.axon30.myos_power_toys.decoration_widget.DecorationWidgetService;
import minun.zte.axon30.myos_power_toys.image_widget.ImageWidgetService;
import minun.zte.axon30.myos_power_toys.model.LocalImage;
import minun.zte.axon30.myos_power_toys.shortcut_widget.ShortcutWidgetService;
import minun.zte.axon30.myos_power_toys.view.BitmapView;

@RunWith(RobolectricTestRunner.class)
public class WidgetListActivityTest {
    @Before
    public void setUp() {
        newProcess();
    }

    @Test
    public void listsSavedWidgetsNewestFirstAndOpensTheTappedOne() throws Exception {
        ActivityController<WidgetListActivity> controller = Robolectric.buildActivity(WidgetListActivity.class).setup();
        WidgetListActivity activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.widget_list_activity_list);
        // Before anything is saved, the empty view is VISIBLE and the list is INVISIBLE, not GONE.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.widget_list_activity_empty).getVisibility());
        assertEquals(View.INVISIBLE, list.getVisibility());

        // Each row has an image of its own, as the icons are drawn at the same time.
        LocalImage[] images = new LocalImage[3];
        for (int i = 0; i < images.length; i++) {
            images[i] = LocalImage.saveLocalImage(app(), null, writeImage(i + ".png", 20, 20, RED, RED), 0, 0, 0, 0, 0.5f, 0.5f, 1);
        }
        ImageWidgetService.saveImageWidgetConfiguration(app(), 3, false, Collections.singletonList(images[0]));
        // Id 4 is saved with hidden true and is the one left out, giving three rows from four
        // saves.
        ImageWidgetService.saveImageWidgetConfiguration(app(), 4, true, Collections.singletonList(images[0]));
        DecorationWidgetService.saveDecorationWidgetConfiguration(app(), 5, false, images[1]);
        ShortcutWidgetService.saveShortcutWidgetConfiguration(app(), 2, false, images[2], null, null);
        // idle() lets the list pick up the saves before its count is read.
        idle();
        assertEquals(3, list.getAdapter().getItemCount());
        // The empty view is checked only after a pause and resume cycle of the screen.
        controller.pause().resume();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.widget_list_activity_empty).getVisibility());
        // RecyclerView creates view holders only during layout, so without this measure and layout
        // findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 470);
        // Expected title and subtitle per row. The decoration row has an empty subtitle, the image
        // row counts its one image, and the shortcut row says no launch target is set.
        String[][] rows = {{"屏光靓影", ""}, {"浮光剪影", "包含有1张图片"}, {"灵光启动", "尚未设置启动目标"}};
        for (int i = 0; i < rows.length; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(rows[i][0], ((TextView) row.findViewById(R.id.image_widget_list_item_title)).getText().toString());
            assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.image_widget_list_item_subtitle)).getText().toString());
        }
        BitmapView icon = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.widget_list_item_icon);
        // The row icon is drawn asynchronously, so the test polls for its drawable.
        waitFor(() -> icon.getDrawable() != null);

        // Row 0 is the decoration widget, so the started intent must name DecorationWidgetActivity
        // and carry id 5.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.widget_list_item).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(DecorationWidgetActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(5, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }
}
