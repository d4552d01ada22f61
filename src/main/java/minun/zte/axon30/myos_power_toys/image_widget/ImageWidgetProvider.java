/*
 * Handles system lifecycle broadcasts for image widgets by delegating to ImageWidgetService and
 * PowerToysDatabase. Enabling starts the update schedule and disabling stops it. Updates and
 * option changes record each widget's layout info, then redraw and reschedule. Deletions are
 * passed on to the service, and restores remap old ids to new ones in the database.
 */
package minun.zte.axon30.myos_power_toys.image_widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import minun.zte.axon30.myos_power_toys.PowerToysDatabase;
import minun.zte.axon30.myos_power_toys.PowerToysLogger;
import minun.zte.axon30.myos_power_toys.utility.WidgetApi;

public class ImageWidgetProvider extends AppWidgetProvider {
  @Override
  public void onEnabled(Context context) {
    PowerToysLogger.L.info("Image widgets enabled");
    super.onEnabled(context);
    ImageWidgetService.scheduleUpdateImageWidgets(context);
  }

  @Override
  public void onDisabled(Context context) {
    PowerToysLogger.L.info("Image widgets disabled");
    super.onDisabled(context);
    ImageWidgetService.stopUpdateSchedule(context);
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    // Layout info for every widget is saved before the redraw call below.
    for (int appWidgetId : appWidgetIds) {
      PowerToysLogger.L.info("Image widget[" + appWidgetId + "] updated");
      PowerToysDatabase powerToysDatabase = PowerToysDatabase.getInstance(context);
      powerToysDatabase.saveWidgetLayoutInfo(appWidgetId, WidgetApi.extractWidgetLayoutInfo(context, appWidgetId));
    }
    super.onUpdate(context, appWidgetManager, appWidgetIds);
    // Passes false, unlike the interaction receiver, which passes true.
    ImageWidgetService.updateImageWidgets(context, appWidgetIds, false);
    // The schedule is requested again on every update, not only when the first widget is enabled.
    ImageWidgetService.scheduleUpdateImageWidgets(context);
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    for (int appWidgetId : appWidgetIds) {
      PowerToysLogger.L.info("Image widget[" + appWidgetId + "] deleted");
    }
    super.onDeleted(context, appWidgetIds);
    ImageWidgetService.deleteImageWidgets(context, appWidgetIds);
  }

  @Override
  public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
    PowerToysLogger.L.info("Image widget[" + appWidgetId + "] options changed");
    PowerToysDatabase powerToysDatabase = PowerToysDatabase.getInstance(context);
    // The new layout info is stored before this single widget is redrawn.
    powerToysDatabase.saveWidgetLayoutInfo(appWidgetId, WidgetApi.extractWidgetLayoutInfo(context, appWidgetId));
    ImageWidgetService.updateImageWidgets(context, new int[]{appWidgetId}, false);
    ImageWidgetService.scheduleUpdateImageWidgets(context);
  }

  @Override
  public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
    // The two arrays are paired by index, each old id mapping to the new id at the same position.
    for (int i = 0; i < oldWidgetIds.length; ++i) {
      PowerToysLogger.L.info("Image widget[" + oldWidgetIds[i] + "] moved to widget[" + newWidgetIds[i] + "]");
    }
    PowerToysDatabase.getInstance(context).restoreWidgets(oldWidgetIds, newWidgetIds);
    super.onRestored(context, oldWidgetIds, newWidgetIds);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Only delegates to AppWidgetProvider, which dispatches the broadcast to the callbacks above.
    super.onReceive(context, intent);
  }
}
