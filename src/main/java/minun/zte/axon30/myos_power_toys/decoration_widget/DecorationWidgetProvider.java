/*
 * Receives the system's app-widget broadcasts for decoration widgets, logs each one, and keeps the
 * app database and widget rendering in step. Restored backups remap stored ids. Size changes and
 * update events store fresh layout info and then redraw through DecorationWidgetService, and
 * deletions are forwarded to the same service.
 */
package minun.zte.axon30.myos_power_toys.decoration_widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import minun.zte.axon30.myos_power_toys.PowerToysDatabase;
import minun.zte.axon30.myos_power_toys.PowerToysLogger;
import minun.zte.axon30.myos_power_toys.utility.WidgetApi;

public class DecorationWidgetProvider extends AppWidgetProvider {

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        // The system passes both arrays index-aligned, so oldWidgetIds[i] became newWidgetIds[i];
        // restoreWidgets receives the whole mapping in one call.
        for (int i = 0; i < oldWidgetIds.length; ++i) {
            PowerToysLogger.L.info("Decoration widget[" + oldWidgetIds[i] + "] moved to widget[" + newWidgetIds[i] + "]");
        }
        PowerToysDatabase.getInstance(context).restoreWidgets(oldWidgetIds, newWidgetIds);
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        PowerToysLogger.L.info("Decoration widget[" + appWidgetId + "] options changed");
        // Layout info is stored first, so it is already saved when the redraw runs.
        PowerToysDatabase.getInstance(context).saveWidgetLayoutInfo(appWidgetId, WidgetApi.extractWidgetLayoutInfo(context, appWidgetId));
        DecorationWidgetService.updateDecorationWidgets(context, new int[] { appWidgetId });
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int i : appWidgetIds) {
            PowerToysLogger.L.info("Decoration widget[" + i + "] deleted");
        }
        super.onDeleted(context, appWidgetIds);
        // Removal of stored state is delegated to the service for all ids in one call, after the
        // base handling.
        DecorationWidgetService.deleteDecorationWidgets(context, appWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Layout info is saved for each widget, then all ids are redrawn in a single service call.
        for (int i : appWidgetIds) {
            PowerToysLogger.L.info("Decoration widget[" + i + "] updated");
            PowerToysDatabase.getInstance(context).saveWidgetLayoutInfo(i, WidgetApi.extractWidgetLayoutInfo(context, i));
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        DecorationWidgetService.updateDecorationWidgets(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        PowerToysLogger.L.info("Decoration widgets disabled");
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        PowerToysLogger.L.info("Decoration widgets enabled");
        super.onEnabled(context);
    }
}
