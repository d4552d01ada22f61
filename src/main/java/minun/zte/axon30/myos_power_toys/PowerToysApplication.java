/*
 * On process start, logs a startup banner, initializes the shared logger with the application
 * context, and then schedules image widget updates through ImageWidgetService.
 */
package minun.zte.axon30.myos_power_toys;

import android.app.Application;
import android.content.Context;

import minun.zte.axon30.myos_power_toys.image_widget.ImageWidgetService;

public class PowerToysApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PowerToysLogger.L.info("-------------- MyOS Power Toys started --------------");
        Context context = getApplicationContext();
        PowerToysLogger.getInstance().initialize(context);
        ImageWidgetService.scheduleUpdateImageWidgets(context);
    }
}
