/*
 * Receives a broadcast that carries a widget id under APP_WIDGET_ID and asks ShortcutWidgetService
 * to open that widget's shortcut.
 */
package minun.zte.axon30.myos_power_toys.shortcut_widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 快捷方式交互广播接收器
 */
public class ShortcutWidgetInteractionReceiver extends BroadcastReceiver {
    public static final String APP_WIDGET_ID = "minun.zte.axon30.myos_power_toys.shortcut_widget.APP_WIDGET_ID";

    /**
     * 接收广播
     *
     * @param context 环境
     * @param intent 意图
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 is the fallback when the extra is missing, so an id of -1 is treated as absent and
        // the broadcast is ignored.
        int appWidgetId = intent.getIntExtra(APP_WIDGET_ID, -1);
        if (appWidgetId == -1) {
            return;
        }

        ShortcutWidgetService.openShortcut(context, appWidgetId);
    }
}
