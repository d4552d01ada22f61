/*
 * Callback that receives the integer id of a widget whose configuration changed.
 */
package minun.zte.axon30.myos_power_toys.model;

public interface WidgetConfigurationListener {
    void onConfigurationChange(int widgetId);
}
