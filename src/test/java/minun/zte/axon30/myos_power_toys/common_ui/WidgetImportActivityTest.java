/*
 * Tests importing widget packages. A shortcut package exported by ResourceProvider.exportWidget
 * and opened with ACTION_VIEW is saved as a preset and shown in the screen's gallery and preview.
 * A file that is not a zip makes the screen show its failure toast and close. Image and decoration
 * packages passed straight to WidgetApi.importWidgets come back as presets of their own type with
 * their images intact. setUp stores the two solid-colour images the exports use.
 */
package minun.zte.axon30.myos_power_toys.common_ui;

import static minun.zte.axon30.myos_power_toys.Host.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import minun.zte.axon30.myos_power_toys.PowerToysDatabase;
import minun.zte.axon30.myos_power_toys.R;
import minun.zte.axon30.myos_power_toys.decoration_widget.DecorationWidgetConfiguration;
import minun.zte.axon30.myos_power_toys.image_widget.ImageWidgetConfiguration;
import minun.zte.axon30.myos_power_toys.model.LocalImage;
import minun.zte.axon30.myos_power_toys.model.WidgetConfiguration;
import minun.zte.axon30.myos_power_toys.model.WidgetPreset;
import minun.zte.axon30.myos_power_toys.provider.ResourceProvider;
import minun.zte.axon30.myos_power_toys.shortcut_widget.ShortcutWidgetConfiguration;
import minun.zte.axon30.myos_power_toys.utility.WidgetApi;
import minun.zte.axon30.myos_power_toys.view.BitmapView;

@RunWith(RobolectricTestRunner.class)
public class WidgetImportActivityTest {
    private LocalImage red;
    /**
     * Blue is saved with 0.5f as the last argument, where red has 1. The shortcut test reads that
     * 0.5 back as the foreground image's radius.
     */
    private LocalImage blue;

    @Before
    public void setUp() throws Exception {
        newProcess();
        red = LocalImage.saveLocalImage(app(), null, writeImage("red.png", 40, 40, RED, RED), 0, 0, 0, 0, 0.5f, 0.5f, 1);
        blue = LocalImage.saveLocalImage(app(), null, writeImage("blue.png", 40, 40, BLUE, BLUE), 0, 0, 0, 0, 0.5f, 0.5f, 0.5f);
    }

    /**
     * Opens the import screen as a viewer of the given uri, running it through setup so its
     * loading starts.
     */
    private static Activity open(Uri uri) {
        return Robolectric.buildActivity(WidgetImportActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
    }

    @Test
    public void openedPackageIsSavedAsPresetAndShown() throws Exception {
        installApp("com.example.notes", "com.example.notes.MainActivity", "Notes");
        // The shortcut has red as background and blue as foreground, and its target is the Notes
        // app installed just above.
        Uri uri = ResourceProvider.exportWidget(app(), new ShortcutWidgetConfiguration(7, red, blue,
                PowerToysDatabase.getInstance(app()).getLaunchable(app(), "com.example.notes"), false));
        Activity activity = open(uri);
        RecyclerView gallery = activity.findViewById(R.id.widget_import_activity_gallery_view);
        // Loading is asynchronous, so the gallery count and preview drawable are polled, not
        // asserted at once.
        waitFor(() -> gallery.getAdapter().getItemCount() == 1);
        BitmapView preview = activity.findViewById(R.id.widget_import_activity_preview);
        waitFor(() -> preview.getDrawable() != null);

        // Opening the package must already have stored it, as the single shortcut preset.
        List<WidgetPreset> presets = PowerToysDatabase.getInstance(app()).getAllPresetList(app(), "shortcut", false);
        assertEquals(1, presets.size());
        ShortcutWidgetConfiguration preset = (ShortcutWidgetConfiguration) presets.get(0).getConfiguration();
        // The title is the shortcut widget's name joined to the launch target's label, Notes.
        assertEquals("灵光启动：Notes", preset.getTitle());
        // The foreground image's radius of 0.5 must survive export and import.
        assertEquals(0.5f, preset.getForegroundImage().getRadius(), 0);
        assertEquals(RED, preset.getBackgroundImage().getBitmapSync(app(), 10, 10, LocalImage.Mode.COVER, 0).getPixel(5, 5));
    }

    @Test
    public void fileThatIsNoPackageFailsAndCloses() throws Exception {
        File file = new File(app().getCacheDir(), "notes.txt");
        // Plain text is not a valid zip, which is what takes the screen down its failure path.
        Files.write(file.toPath(), "not a zip".getBytes("UTF-8"));
        Activity activity = open(Uri.fromFile(file));
        // The screen finishes on its own, so the test waits for isFinishing before reading the
        // toast.
        waitFor(activity::isFinishing);
        assertEquals("导入失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void imageAndDecorationWidgetsComeBackAsPresetsOfTheirKind() throws Exception {
        for (WidgetConfiguration configuration : Arrays.asList(
                new ImageWidgetConfiguration(3, Arrays.asList(red, blue), false),
                new DecorationWidgetConfiguration(4, blue, false))) {
            // ZipFile needs a file on disk, but exportWidget returns a content uri, so its stream
            // is first copied into a temp file.
            File file = File.createTempFile("package", ".zip", app().getCacheDir());
            try (InputStream inputStream = app().getContentResolver().openInputStream(ResourceProvider.exportWidget(app(), configuration))) {
                Files.copy(inputStream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            List<WidgetConfiguration> imported = WidgetApi.importWidgets(app(), new ZipFile(file));
            assertEquals(1, imported.size());
            // importWidgets must rebuild the same configuration class it was given, one per
            // package.
            assertEquals(configuration.getClass(), imported.get(0).getClass());
        }
        List<WidgetPreset> images = PowerToysDatabase.getInstance(app()).getAllPresetList(app(), "image", false);
        // The image preset keeps both images, red and blue, from the exported list.
        assertEquals(2, ((ImageWidgetConfiguration) images.get(0).getConfiguration()).getImageList().size());
        List<WidgetPreset> decorations = PowerToysDatabase.getInstance(app()).getAllPresetList(app(), "decoration", false);
        LocalImage decoration = ((DecorationWidgetConfiguration) decorations.get(0).getConfiguration()).getImage();
        // The decoration preset's image still draws solid blue after the round trip.
        assertEquals(BLUE, decoration.getBitmapSync(app(), 10, 10, LocalImage.Mode.COVER, 0).getPixel(5, 5));
    }
}
