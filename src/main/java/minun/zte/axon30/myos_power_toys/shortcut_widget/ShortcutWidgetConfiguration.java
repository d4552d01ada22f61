/*
 * Holds one shortcut widget's stored settings (id, background and foreground images, launch target
 * and hidden flag) and exposes them through the WidgetConfiguration interface. The title and
 * subtitle are built from the launch target, with fixed text used when no target is set. Icon
 * drawing is handed to ShortcutWidgetService with the requested size converted to pixels.
 * openWidgetActivity starts ShortcutWidgetActivity for this widget's id.
 */
package minun.zte.axon30.myos_power_toys.shortcut_widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;

import java.util.Date;

import minun.zte.axon30.myos_power_toys.model.LocalImage;
import minun.zte.axon30.myos_power_toys.model.WidgetConfiguration;
import minun.zte.axon30.myos_power_toys.model.WidgetLaunchable;
import minun.zte.axon30.myos_power_toys.utility.BitmapPool;

/**
 * 快捷方式配置
 */
public class ShortcutWidgetConfiguration implements WidgetConfiguration {
    private int id;
    private LocalImage backgroundImage;
    private LocalImage foregroundImage;
    private WidgetLaunchable widgetLaunchable;
    private boolean hidden;
    private Date createTime;

    /**
     * Values are stored exactly as passed, with no null checks, so a null launchable is possible;
     * getTitle and getSubtitle handle that case.
     */
    public ShortcutWidgetConfiguration(int id, LocalImage backgroundImage, LocalImage foregroundImage, WidgetLaunchable widgetLaunchable,
            boolean hidden) {
        this.id = id;
        this.backgroundImage = backgroundImage;
        this.foregroundImage = foregroundImage;
        this.widgetLaunchable = widgetLaunchable;
        this.hidden = hidden;
    }

    /**
     * 快捷方式 ID
     *
     * @return ID
     */
    @Override
    public int getId() {
        return id;
    }

    /**
     * 是否已隐藏
     *
     * @return 已隐藏
     */
    @Override
    public boolean isHidden() {
        return hidden;
    }

    /**
     * 获取标题
     *
     * @return 标题
     */
    @Override
    public String getTitle() {
        // A null launchable means no target has been chosen yet, so the title keeps only its fixed
        // caption and leaves out the label.
        if (widgetLaunchable != null) {
            return "灵光启动：" + widgetLaunchable.getLabel();
        } else {
            return "灵光启动";
        }
    }

    /**
     * 获取副标题
     *
     * @return 副标题
     */
    @Override
    public String getSubtitle() {
        if (widgetLaunchable != null) {
            // The subtitle names the target by its package name, while the title uses the
            // human-readable label.
            return "目标：" + widgetLaunchable.getPackageName();
        } else {
            return "尚未设置启动目标";
        }
    }

    /**
     * 获取图标
     *
     * @param context 环境
     * @param bitmapPool 位图缓存池
     * @param width 要求的宽度
     * @param height 要求的高度
     * @return 图标位图
     */
    @Override
    public Bitmap getIcon(Context context, BitmapPool bitmapPool, int width, int height) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Width and height are treated as density-independent units and are multiplied by the
        // screen density, then rounded. For example, 48 at density 2.75 becomes Math.round(132.0)
        // = 132 pixels.
        return ShortcutWidgetService.getImageBitmap(context, bitmapPool, this, Math.round(width * displayMetrics.density),
            Math.round(height * displayMetrics.density), 0);
    }

    /**
     * 创建时间
     *
     * @return 时间
     */
    @Override
    public Date getCreateTime() {
        return createTime;
    }

    /**
     * 打开组件页面
     *
     * @param context 环境
     */
    @Override
    public void openWidgetActivity(Context context) {
        Intent launchIntent = new Intent(context, ShortcutWidgetActivity.class);
        Bundle extras = new Bundle();
        // The id is sent under the standard app-widget id extra so the started activity can tell
        // which widget opened it.
        extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, getId());
        launchIntent.putExtras(extras);
        context.startActivity(launchIntent);
    }

    public LocalImage getBackgroundImage() {
        return backgroundImage;
    }

    public LocalImage getForegroundImage() {
        return foregroundImage;
    }

    public WidgetLaunchable getLaunchable() {
        return widgetLaunchable;
    }
}
