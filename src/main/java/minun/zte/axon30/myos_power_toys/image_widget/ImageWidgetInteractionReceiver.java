/*
 * Handles widget interaction broadcasts by refreshing the one widget named in the intent.
 */
package minun.zte.axon30.myos_power_toys.image_widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ImageWidgetInteractionReceiver extends BroadcastReceiver {
  public static final String APP_WIDGET_ID = "minun.zte.axon30.myos_power_toys.image_widget.APP_WIDGET_ID";

  @Override
  public void onReceive(Context context, Intent intent) {
    // Broadcasts without the id default to -1 and are ignored.
    int appWidgetId = intent.getIntExtra(APP_WIDGET_ID, -1);
    if (appWidgetId == -1) {
      return;
    }
    // Passes true here, whereas the provider's update paths pass false.
    ImageWidgetService.updateImageWidgets(context, new int[]{appWidgetId}, true);
  }
}
