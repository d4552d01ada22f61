package minun.zte.axon30.myos_power_toys;

import static minun.zte.axon30.myos_power_toys.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import minun.zte.axon30.myos_power_toys.decoration_widget.DecorationWidgetProvider;
import minun.zte.axon30.myos_power_toys.decoration_widget.DecorationWidgetService;
import minun.zte.axon30.myos_power_toys.image_widget.ImageWidgetProvider;
import minun.zte.axon30.myos_power_toys.image_widget.ImageWidgetService;
import minun.zte.axon30.myos_power_toys.model.LocalImage;
import minun.zte.axon30.myos_power_toys.shortcut_widget.ShortcutWidgetProvider;
import minun.zte.axon30.myos_power_toys.shortcut_widget.ShortcutWidgetService;

@RunWith(RobolectricTestRunner.class)
public class RestoreTest {
    @Before
    public void setUp() {
        newProcess();
    }

    @Test
    public void restoredWidgetsKeepTheirImagesUnderTheirNewIds() throws Exception {
        Uri red = writeImage("red.png", 20, 20, RED, RED);
        LocalImage image = LocalImage.saveLocalImage(app(), null, red, 0, 0, 0, 0, 0.5f, 0.5f, 1);
        int imageId = placeWidget(ImageWidgetProvider.class, 148, 148);
        ImageWidgetService.saveImageWidgetConfiguration(app(), imageId, false, Collections.singletonList(image));
        int decorationId = placeWidget(DecorationWidgetProvider.class, 148, 148);
        DecorationWidgetService.saveDecorationWidgetConfiguration(app(), decorationId, false, image);
        int shortcutId = placeWidget(ShortcutWidgetProvider.class, 148, 148);
        ShortcutWidgetService.saveShortcutWidgetConfiguration(app(), shortcutId, false, image, null, null);

        int[][] cases = {{imageId, R.id.image_widget_image_view}, {decorationId, R.id.decoration_widget_image}, {shortcutId, R.id.shortcut_widget_image}};
        for (int[] drawn : cases) {
            waitFor(() -> widgetBitmap(drawn[0], drawn[1]) != null);
        }

        // The restored widgets come back under new ids, the old ones are gone.
        newProcess();
        List<Class<? extends AppWidgetProvider>> providers = Arrays.asList(ImageWidgetProvider.class, DecorationWidgetProvider.class, ShortcutWidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        for (int i = 0; i < providers.size(); i++) {
            int oldId = cases[i][0];
            int newId = 1000 + i;
            shadowOf(manager).bindAppWidgetId(newId, new ComponentName(app(), providers.get(i)));
            manager.updateAppWidgetOptions(newId, manager.getAppWidgetOptions(oldId));
            // A provider updates the restored widgets itself after onRestored.
            sendToProvider(providers.get(i), new Intent(AppWidgetManager.ACTION_APPWIDGET_RESTORED)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OLD_IDS, new int[]{oldId})
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{newId}));
            int imageViewId = cases[i][1];
            waitFor(() -> widgetBitmap(newId, imageViewId) != null && widgetBitmap(newId, imageViewId).getPixel(74, 74) == RED);
            assertEquals(148, widgetBitmap(newId, imageViewId).getWidth());
            assertNull(PowerToysDatabase.getInstance(app()).loadWidget(app(), oldId));
        }
        assertEquals(3, PowerToysDatabase.getInstance(app()).getAllWidgetList(app(), false).size());
    }
}
