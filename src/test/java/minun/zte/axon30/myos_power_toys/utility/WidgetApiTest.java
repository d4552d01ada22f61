/*
 * Tests WidgetApi's reading of widget layout and widget packages. layoutOf binds a widget, stores
 * its minimum width and maximum height in dp as options, and reads them back as a WidgetLayoutInfo
 * of columns, rows and cell sizes. The import test builds a zip whose entries all hold the same
 * kind of JSON, so only the entry names decide what importWidgets accepts.
 */
package minun.zte.axon30.myos_power_toys.utility;

import static minun.zte.axon30.myos_power_toys.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import minun.zte.axon30.myos_power_toys.image_widget.ImageWidgetProvider;
import minun.zte.axon30.myos_power_toys.model.WidgetConfiguration;
import minun.zte.axon30.myos_power_toys.model.WidgetLayoutInfo;

@RunWith(RobolectricTestRunner.class)
public class WidgetApiTest {
    @Before
    public void setUp() {
        newProcess();
    }

    private static WidgetLayoutInfo layoutOf(int widthDp, int heightDp) {
        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        // The widget id is the width itself, so layouts built in one test need different widths.
        shadowOf(manager).bindAppWidgetId(widthDp, new ComponentName(app(), ImageWidgetProvider.class));
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
        // Only the minimum width and maximum height are set; the other size options stay unset.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp);
        manager.updateAppWidgetOptions(widthDp, options);
        // Here the width reads as the cell width and the height as the cell height: 148 and 230 in
        // the standard case.
        return WidgetApi.extractWidgetLayoutInfo(app(), widthDp);
    }

    @Test
    public void layoutCountsStandardAndTraditionalCells() {
        WidgetLayoutInfo standard = layoutOf(148, 230);
        assertEquals(2, standard.getColumns());
        assertEquals(3, standard.getRows());
        assertEquals(148, standard.getCellWidth());
        assertEquals(230, standard.getCellHeight());
        // Two traditional rows of 73 dp with a 16 dp gap are drawn at the standard two-row height.
        WidgetLayoutInfo traditional = layoutOf(312, 162);
        // 312 dp counts as four columns.
        assertEquals(4, traditional.getColumns());
        assertEquals(2, traditional.getRows());
        assertEquals(148, traditional.getCellHeight());
    }

    @Test
    public void importReadsOnlyJsonFilesDirectlyUnderWidgets() throws Exception {
        File file = new File(app().getCacheDir(), "package.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // a.txt has the wrong extension, b.json is outside widgets, and c.json is one folder
            // too deep, which leaves D.JSON as the single entry read, with its upper-case
            // extension accepted.
            for (String name : new String[]{"widgets/a.txt", "images/b.json", "widgets/deeper/c.json", "widgets/D.JSON"}) {
                zip.putNextEntry(new ZipEntry(name));
                // Every entry gets the same minimal image configuration with a fresh random id, so
                // the content never decides which entries are read.
                String json = "{\"type\":\"image\",\"id\":\"" + UUID.randomUUID() + "\",\"imageList\":[]}";
                zip.write(json.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        List<WidgetConfiguration> imported = WidgetApi.importWidgets(app(), new ZipFile(file));
        assertEquals(1, imported.size());
    }
}
