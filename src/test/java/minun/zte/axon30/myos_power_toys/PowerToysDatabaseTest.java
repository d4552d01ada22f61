/*
 * Tests PowerToysDatabase against a real SQLite file: stored preferences, upgrading version 1 to 3
 * schemas to version 4, layout info taken from the launcher's widget options, preset listing, and
 * reading back stored configurations that do not parse. setUp starts a fresh process, so
 * getInstance opens the database anew for each test.
 */
package minun.zte.axon30.myos_power_toys;

import static minun.zte.axon30.myos_power_toys.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.UUID;

import minun.zte.axon30.myos_power_toys.decoration_widget.DecorationWidgetConfiguration;
import minun.zte.axon30.myos_power_toys.image_widget.ImageWidgetConfiguration;
import minun.zte.axon30.myos_power_toys.image_widget.ImageWidgetProvider;
import minun.zte.axon30.myos_power_toys.model.WidgetConfiguration;
import minun.zte.axon30.myos_power_toys.model.WidgetLayoutInfo;
import minun.zte.axon30.myos_power_toys.model.WidgetPreset;
import minun.zte.axon30.myos_power_toys.shortcut_widget.ShortcutWidgetConfiguration;

@RunWith(RobolectricTestRunner.class)
public class PowerToysDatabaseTest {
    private PowerToysDatabase database;

    @Before
    public void setUp() {
        newProcess();
        database = PowerToysDatabase.getInstance(app());
    }

    @Test
    public void preferenceIsStoredAndReadByName() {
        assertNull(database.getPreference("theme"));
        // Writing the same name twice must replace the value rather than add a second row.
        database.updatePreference("theme", "dark");
        database.updatePreference("theme", "light");
        assertEquals("light", database.getPreference("theme"));
    }

    @Test
    public void oldSchemasOpenAsVersion4WithTheirWidgets() {
        // Tables that older versions added, in order: the image widget table only in version 1,
        // the general widget table from version 2, and presets from version 3.
        String[] versionTables = {
                "create table power_toys_image_app_widgets(id integer primary key, create_time timestamp, image_list text, is_hidden boolean)",
                "create table power_toys_app_widgets(id integer primary key, create_time timestamp, type text, configuration text, is_hidden boolean)",
                "create table power_toys_presets(id text primary key, create_time timestamp, type text, configuration text, is_hidden boolean)"};
        for (int version = 1; version <= 3; version++) {
            newProcess();
            File file = app().getDatabasePath("power_toys");
            SQLiteDatabase.deleteDatabase(file);
            file.getParentFile().mkdirs();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            old.execSQL("create table power_toys_preferences(name text primary key, value text, time timestamp)");
            old.execSQL("create table power_toys_local_images(id text primary key, create_time timestamp, origin_uri text, local_uri text)");
            // Version 1 creates index 0 only, version 2 index 1, and version 3 indices 1 and 2, so
            // later versions do not have the image widget table.
            for (int i = version == 1 ? 0 : 1; i < version; i++) {
                old.execSQL(versionTables[i]);
            }
            // Each version stores widget 9 in the table that version uses, so the upgrade must
            // carry it over.
            old.execSQL(version == 1
                    ? "insert into power_toys_image_app_widgets values(9, 0, '[]', 0)"
                    : "insert into power_toys_app_widgets values(9, 0, 'image', '[]', 0)");
            // The stored version tells the helper which upgrade steps to run when getInstance
            // opens the file.
            old.setVersion(version);
            old.close();

            // newProcess cleared the global instance, so this opens and upgrades the old file
            // instead of reusing a database from an earlier pass.
            PowerToysDatabase upgraded = PowerToysDatabase.getInstance(app());
            List<WidgetConfiguration> widgets = upgraded.getAllWidgetList(app(), false);
            assertEquals(4, upgraded.getReadableDatabase().getVersion());
            assertEquals(1, widgets.size());
            assertEquals(9, widgets.get(0).getId());
            // Saving and reading layout info proves that the upgraded schema has what version 4
            // needs for it.
            upgraded.saveWidgetLayoutInfo(9, new WidgetLayoutInfo(2, 2, 148, 148, 16, 1));
            assertEquals(148, upgraded.getWidgetLayoutInfo(app(), 9).getCellWidth());
            // Closed so the next pass can delete the file and start from the next old version.
            upgraded.close();
        }
    }

    @Test
    public void layoutInfoFallsBackToTheLauncherWhenAStoredFieldIsZero() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        // Only the launcher's options carry a size for widget 5, a width of 312 dp and a height of
        // 148 dp.
        shadowOf(manager).bindAppWidgetId(5, new ComponentName(app(), ImageWidgetProvider.class));
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 312);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 148);
        manager.updateAppWidgetOptions(5, options);
        // The saved configuration has no layout info, so the database must work it out from the
        // options above.
        database.saveWidgetConfiguration(5, false, "image", "[]");
        WidgetLayoutInfo layoutInfo = database.getWidgetLayoutInfo(app(), 5);
        // The test expects 4 columns and 2 rows derived from the 312 x 148 dp size, with the width
        // kept as the cell width.
        assertEquals(4, layoutInfo.getColumns());
        assertEquals(2, layoutInfo.getRows());
        assertEquals(312, layoutInfo.getCellWidth());
    }

    @Test
    public void presetsOfATypeAreListedNewestFirstWithoutHiddenOnes() {
        UUID older = UUID.randomUUID();
        UUID newer = UUID.randomUUID();
        database.savePreset(older, false, "image", "[]");
        database.savePreset(newer, false, "image", "[]");
        // A hidden preset and a preset of another type, neither of which may appear in the list of
        // visible image presets.
        database.savePreset(UUID.randomUUID(), true, "image", "[]");
        database.savePreset(UUID.randomUUID(), false, "decoration", "{}");
        // Moving the older preset's create_time back to 1 makes the ordering certain even when
        // both were saved at the same clock time.
        database.getWritableDatabase().execSQL("update power_toys_presets set create_time = 1 where id = ?", new Object[]{older.toString()});
        List<WidgetPreset> presets = database.getAllPresetList(app(), "image", false);
        assertEquals(2, presets.size());
        assertEquals(newer, presets.get(0).getUuid());
        assertEquals(older, presets.get(1).getUuid());
    }

    @Test
    public void malformedStoredConfigurationsAreParsedWithoutFailing() {
        // Invalid JSON for the image widget, an array of the wrong shape for the shortcut widget,
        // and plain text for the decoration widget.
        database.saveWidgetConfiguration(1, false, "image", "{broken");
        database.saveWidgetConfiguration(2, false, "shortcut", "[1]");
        database.saveWidgetConfiguration(3, false, "decoration", "nope");
        List<WidgetConfiguration> widgets = database.getAllWidgetList(app(), false);
        assertEquals(3, widgets.size());
        // The expected order is the reverse of insertion, and each widget must come back with
        // empty defaults instead of the read throwing.
        assertTrue(((DecorationWidgetConfiguration) widgets.get(0)).getImage() == null);
        assertNull(((ShortcutWidgetConfiguration) widgets.get(1)).getLaunchable());
        assertTrue(((ImageWidgetConfiguration) widgets.get(2)).getImageList().isEmpty());
    }
}
