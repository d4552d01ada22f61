/*
 * Derives a widget's cell counts and dp size from the launcher's size options, and routes widget
 * export and import to the image, shortcut or decoration service. extractWidgetLayoutInfo converts
 * the reported size to cells on a grid of 66 dp cells with 16 dp gaps. When the height does not
 * fit that grid, it recounts the height with 73 dp tall cells. serializeToZipOutputStream
 * dispatches on the configuration's class, while importWidgets reads widget JSON files from the
 * zip and dispatches on their "type" string.
 */
package minun.zte.axon30.myos_power_toys.utility;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import minun.zte.axon30.myos_power_toys.PowerToysLogger;
import minun.zte.axon30.myos_power_toys.decoration_widget.DecorationWidgetConfiguration;
import minun.zte.axon30.myos_power_toys.decoration_widget.DecorationWidgetService;
import minun.zte.axon30.myos_power_toys.image_widget.ImageWidgetConfiguration;
import minun.zte.axon30.myos_power_toys.image_widget.ImageWidgetService;
import minun.zte.axon30.myos_power_toys.model.WidgetConfiguration;
import minun.zte.axon30.myos_power_toys.model.WidgetLayoutInfo;
import minun.zte.axon30.myos_power_toys.shortcut_widget.ShortcutWidgetConfiguration;
import minun.zte.axon30.myos_power_toys.shortcut_widget.ShortcutWidgetService;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetApi {



    /**
     * Grid cell edge and gap in dp: a widget spanning n cells measures n * 66 + (n - 1) * 16, that
     * is n * 82 - 16.
     */
    public static final float CELL_SIZE = 66;
    public static final float CELL_GAP = 16;
    public static final float TRADITIONAL_CELL_WIDTH = 66;
    /**
     * Taller cell height, used here to recount heights that fall off the 82 dp grid.
     */
    public static final float TRADITIONAL_CELL_HEIGHT = 73;
    public static final float TRADITIONAL_CELL_GAP = 16;
    public static WidgetLayoutInfo extractWidgetLayoutInfo(
            Context context,
            int widgetId
    ) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        boolean portrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        Bundle widgetOptions = appWidgetManager.getAppWidgetOptions(widgetId);
        int minWidth = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int maxWidth = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int minHeight = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int maxHeight = widgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        // Portrait takes the minimum width with the maximum height, landscape the maximum width
        // with the minimum height; Bundle.getInt yields 0 for a missing option.
        int rawWidth = portrait ? minWidth : maxWidth;
        int rawHeight = portrait ? maxHeight : minHeight;

        // HINT: Widget sizes are measured as "cells * (cell size + gap size) - gap size". This is hard to handle, so we try
        // to get cell counts here.
        float rawCellWidth = (rawWidth + CELL_GAP) / (CELL_SIZE + CELL_GAP);
        float rawHeightWithGap = rawHeight + CELL_GAP;
        // Adding one gap before dividing by 82 turns n * 82 - 16 into exactly n; for example, a
        // height of 148 gives 164 / 82 = 2.0.
        float rawCellHeight = rawHeightWithGap / (CELL_SIZE + CELL_GAP);

        // Probably traditional widget if height is not a whole number of cells
        boolean isTraditionalWidget = rawCellHeight - Math.floor(rawCellHeight) > 0.001;
        // Example: a height of 162 gives 178 / 82 ≈ 2.17, which is fractional, so it is divided
        // again by 73 + 16 = 89 to give exactly 2.0 cells.
        if (isTraditionalWidget) {
            PowerToysLogger.L.info("Widget[" + widgetId + "] raw options[traditional " + (portrait ? "portrait" : "horizontal") + ", " + rawWidth + "x" + rawHeight + "]");

            rawCellHeight = rawHeightWithGap / (TRADITIONAL_CELL_HEIGHT + TRADITIONAL_CELL_GAP);
        } else {
            PowerToysLogger.L.info("Widget[" + widgetId + "] raw options[lq " + (portrait ? "portrait" : "horizontal") + ", " + rawWidth + "x" + rawHeight + "]");
        }

        float density = context.getResources().getDisplayMetrics().density;

        // Sizes are rebuilt from the unrounded cell counts on the 82 dp grid. So a 2-cell
        // traditional height of 162 is reported as 148 dp, while a 230 dp width (246 / 82 = 3.0
        // cells) stays 230. The int cast truncates.
        int widthAsDP = (int) (rawCellWidth * (CELL_SIZE + CELL_GAP) - CELL_GAP);
        int heightAsDP = (int) ((CELL_SIZE + CELL_GAP) * rawCellHeight - CELL_GAP);
        PowerToysLogger.L.info("Widget[" + widgetId + "] size[" + widthAsDP + "x" + heightAsDP + "] as cell[" + Math.round(rawCellWidth) + "x" + Math.round(rawCellHeight) + "], density[" + density + "]");
        // Cell counts are rounded to whole cells, and the height count is passed before the width
        // count.
        return new WidgetLayoutInfo(
                Math.round(rawCellHeight),
                Math.round(rawCellWidth),
                widthAsDP,
                heightAsDP,
                WidgetLayoutInfo.WIDGET_RADIUS,
                density
        );
    }
    public static void serializeToZipOutputStream(
            Context context,
            UUID widgetId,
            WidgetConfiguration widgetConfiguration,
            ZipOutputStream zipOutputStream
    ) throws IOException, JSONException {
        // Dispatch is by runtime class; a configuration of any other class is only logged and adds
        // nothing to the zip.
        if (widgetConfiguration instanceof ImageWidgetConfiguration) {
            ImageWidgetService.serializeToZipOutputStream(context, widgetId, (ImageWidgetConfiguration) widgetConfiguration, zipOutputStream);
        } else if (widgetConfiguration instanceof ShortcutWidgetConfiguration) {
            ShortcutWidgetService.serializeToZipOutputStream(context, widgetId, (ShortcutWidgetConfiguration) widgetConfiguration, zipOutputStream);
        } else if (widgetConfiguration instanceof DecorationWidgetConfiguration) {
            DecorationWidgetService.serializeToZipOutputStream(context, widgetId, (DecorationWidgetConfiguration) widgetConfiguration, zipOutputStream);
        } else {
            PowerToysLogger.L.warn("Unknown serialization for widget[" + widgetConfiguration.getId() + "]");
        }
    }
    // Return widgets loaded from zipfile
    public static List<WidgetConfiguration> importWidgets(Context context, ZipFile zipFile) throws IOException {
        // Widgets are returned in zip entry order.
        List<WidgetConfiguration> result = new ArrayList<>();
        for (final Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) {
            final ZipEntry entry = entries.nextElement();
            File file = new File(entry.getName());
            // Only .json entries directly inside a top-level widgets folder match; a nested path
            // such as x/widgets/a.json has parent x/widgets and is skipped. The extension check is
            // case-insensitive and uses Locale.ROOT, so lowercasing does not depend on the device
            // locale.
            if ("widgets".equals(file.getParent()) && file.getName().toLowerCase(Locale.ROOT).endsWith(".json")) {
                InputStream widgetJSONFileStream = zipFile.getInputStream(entry);
                // A JSONException, including one from a missing "type", skips only this entry,
                // while an IOException during reading aborts the whole import.
                try (widgetJSONFileStream) {
                    JSONObject widgetJSONObject = new JSONObject(StreamApi.readAsString(widgetJSONFileStream));
                    String widgetType = widgetJSONObject.getString("type");
                    WidgetConfiguration widget = null;
                    if ("image".equals(widgetType)) {
                        widget = ImageWidgetService.loadWidgetFromZipFile(context, zipFile, widgetJSONObject);
                    } else if ("shortcut".equals(widgetType)) {
                        widget = ShortcutWidgetService.loadWidgetFromZipFile(context, zipFile, widgetJSONObject);
                    } else if ("decoration".equals(widgetType)) {
                        widget = DecorationWidgetService.loadWidgetFromZipFile(context, zipFile, widgetJSONObject);
                    } else {
                        PowerToysLogger.L.error("Unknown type[" + widgetType + "] of widget");
                    }
                    // Unknown types and loaders that return null add nothing to the result.
                    if (widget != null) {
                        result.add(widget);
                    }
                } catch (JSONException jsonException) {
                    PowerToysLogger.L.error("Failed to retrieve widget info");
                    PowerToysLogger.L.error(jsonException);
                }
            }
        }
        return result;
    }
}
