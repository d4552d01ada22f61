/*
 * Checks that widgets of three kinds, each saved with its own solid-colour image, still draw those
 * images after a restore broadcast moves them to new ids, where two of the new ids are ids the
 * other kind held before. The test waits until each widget is drawn under its old id. For each
 * provider in turn it then binds the new id, copies the old id's options and sends
 * ACTION_APPWIDGET_RESTORED with the old and new ids. Finally it checks each redrawn image's
 * centre colour and width, and what is left stored.
 */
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
    public void restoredWidgetsKeepTheirOwnImagesWhenNewIdsAreOtherKindsOldIds() throws Exception {
        // Index i lines up colors, images, providers, viewIds, oldIds and newIds, so all six
        // arrays must keep the same order.
        int green = 0xff00ff00;
        int[] colors = {RED, BLUE, green};
        LocalImage[] images = new LocalImage[3];
        for (int i = 0; i < 3; i++) {
            Uri uri = writeImage("image" + i + ".png", 20, 20, colors[i], colors[i]);
            images[i] = LocalImage.saveLocalImage(app(), null, uri, 0, 0, 0, 0, 0.5f, 0.5f, 1);
        }
        int imageId = placeWidget(ImageWidgetProvider.class, 148, 148);
        ImageWidgetService.saveImageWidgetConfiguration(app(), imageId, false, Collections.singletonList(images[0]));
        int decorationId = placeWidget(DecorationWidgetProvider.class, 148, 148);
        DecorationWidgetService.saveDecorationWidgetConfiguration(app(), decorationId, false, images[1]);
        int shortcutId = placeWidget(ShortcutWidgetProvider.class, 148, 148);
        ShortcutWidgetService.saveShortcutWidgetConfiguration(app(), shortcutId, false, images[2], null, null);

        // Image and shortcut swap their ids; the decoration takes an id of its own. Each provider
        // gets its broadcast on its own, in a new process.
        List<Class<? extends AppWidgetProvider>> providers = Arrays.asList(ImageWidgetProvider.class, DecorationWidgetProvider.class, ShortcutWidgetProvider.class);
        int[] viewIds = {R.id.image_widget_image_view, R.id.decoration_widget_image, R.id.shortcut_widget_image};
        int[] oldIds = {imageId, decorationId, shortcutId};
        // The image widget takes the shortcut's old id and the shortcut takes the image's old id.
        // A mix-up keyed by id alone would then draw the wrong colour on both.
        int[] newIds = {shortcutId, 1000, imageId};
        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        for (int i = 0; i < 3; i++) {
            int oldId = oldIds[i], viewId = viewIds[i];
            // oldId and viewId are copied into locals because a lambda can only capture
            // effectively final variables. No id is remapped until all three widgets are drawn.
            waitFor(() -> widgetBitmap(oldId, viewId) != null);
        }
        for (int i = 0; i < 3; i++) {
            newProcess();
            // Binding on the shadow registers the new id under this provider's component, so the
            // manager knows it as a placed widget of that kind.
            shadowOf(manager).bindAppWidgetId(newIds[i], new ComponentName(app(), providers.get(i)));
            // The new id gets the options bundle placeWidget gave the old one, which the width
            // check of 148 below depends on.
            manager.updateAppWidgetOptions(newIds[i], manager.getAppWidgetOptions(oldIds[i]));
            // A provider updates the restored widgets itself after onRestored.
            sendToProvider(providers.get(i), new Intent(AppWidgetManager.ACTION_APPWIDGET_RESTORED)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OLD_IDS, new int[]{oldIds[i]})
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{newIds[i]}));
        }
        for (int i = 0; i < 3; i++) {
            int newId = newIds[i], viewId = viewIds[i], color = colors[i];
            // Pixel (74, 74) is the centre of a 148-pixel bitmap. The wait ends only once both a
            // bitmap and the expected colour are there.
            waitFor(() -> widgetBitmap(newId, viewId) != null && widgetBitmap(newId, viewId).getPixel(74, 74) == color);
            assertEquals(148, widgetBitmap(newId, viewId).getWidth());
        }
        // The decoration's old id is not reused by any new widget, so nothing may stay stored
        // under it. The other two old ids are reused, so they cannot be checked this way.
        assertNull(PowerToysDatabase.getInstance(app()).loadWidget(app(), decorationId));
        // One stored widget per kind: none lost and none duplicated by the restore.
        assertEquals(3, PowerToysDatabase.getInstance(app()).getAllWidgetList(app(), false).size());
    }
}
