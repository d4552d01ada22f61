/*
 * Receives the system's app-widget lifecycle callbacks for shortcut widgets and keeps
 * PowerToysDatabase and the drawn widgets in step. On updates and option changes, each widget's
 * layout info is read and saved before ShortcutWidgetService is asked to redraw it. Deletions are
 * passed to the service after the base handler runs. Restores after a backup move stored data from
 * old ids to new ids. Enable and disable only log.
 */
package minun.zte.axon30.myos_power_toys.shortcut_widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import minun.zte.axon30.myos_power_toys.PowerToysDatabase;
import minun.zte.axon30.myos_power_toys.PowerToysLogger;
import minun.zte.axon30.myos_power_toys.utility.WidgetApi;

/**
 * 快捷方式组件供应器
 */
public class ShortcutWidgetProvider extends AppWidgetProvider {
    /**
     * 接收广播
     *
     * @param context 环境
     * @param intent 意图
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // This adds no behavior of its own; AppWidgetProvider's handler routes each broadcast to
        // the matching callback below.
        super.onReceive(context, intent);
    }

    /**
     * 组件已恢复
     *
     * @param context 环境
     * @param oldWidgetIds 原组件 ID
     * @param newWidgetIds 新组件 ID
     */
    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        // oldWidgetIds and newWidgetIds are parallel arrays, where index i in one matches index i
        // in the other. The loop walks both using the old array's length.
        for (int i = 0; i < oldWidgetIds.length; i++) {
            PowerToysLogger.L.info("Shortcut widget[" + oldWidgetIds[i] + "] moved to widget[" + newWidgetIds[i] + "]");
        }
        // Stored rows are remapped to the new ids before the base class is notified.
        PowerToysDatabase.getInstance(context).restoreWidgets(oldWidgetIds, newWidgetIds);
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    /**
     * 快捷方式设置已更新
     *
     * @param context 环境
     * @param appWidgetManager 组件管理器
     * @param appWidgetId 组件 ID
     * @param newOptions 新的可选项
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        PowerToysLogger.L.info("Shortcut widget[" + appWidgetId + "] options changed");
        // Only the one widget whose options changed has its layout info saved and its redraw
        // requested. Saving comes first, so the stored layout info is current when the redraw is
        // requested.
        PowerToysDatabase.getInstance(context).saveWidgetLayoutInfo(appWidgetId,
            WidgetApi.extractWidgetLayoutInfo(context, appWidgetId));
        ShortcutWidgetService.updateShortcutWidgets(context, new int[] { appWidgetId });
    }

    /**
     * 快捷方式已删除
     *
     * @param context 环境
     * @param appWidgetIds 快捷方式 ID
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            PowerToysLogger.L.info("Shortcut widget[" + appWidgetId + "] deleted");
        }
        super.onDeleted(context, appWidgetIds);
        // Cleanup for all deleted ids is requested in one call, after the base class handler.
        ShortcutWidgetService.deleteShortcutWidgets(context, appWidgetIds);
    }

    /**
     * 快捷方式已更新
     *
     * @param context 环境
     * @param appWidgetManager 组件管理器
     * @param appWidgetIds 快捷方式 ID
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            PowerToysLogger.L.info("Shortcut widget[" + appWidgetId + "] updated");
            // Layout info is refreshed for every id in the batch before the single redraw call
            // below covers them all.
            PowerToysDatabase.getInstance(context).saveWidgetLayoutInfo(appWidgetId,
                WidgetApi.extractWidgetLayoutInfo(context, appWidgetId));
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        ShortcutWidgetService.updateShortcutWidgets(context, appWidgetIds);
    }

    /**
     * 快捷方式已禁用
     *
     * @param context 环境
     */
    @Override
    public void onDisabled(Context context) {
        PowerToysLogger.L.info("Shortcut widgets disabled");
        // Nothing beyond logging happens when the last widget is removed.
        super.onDisabled(context);
    }

    /**
     * 快捷方式已启用
     *
     * @param context 环境
     */
    @Override
    public void onEnabled(Context context) {
        PowerToysLogger.L.info("Shortcut widgets enabled");
        super.onEnabled(context);
    }
}
