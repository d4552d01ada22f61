package minun.zte.axon30.myos_power_toys.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import minun.zte.axon30.myos_power_toys.PowerToysDatabase;
import minun.zte.axon30.myos_power_toys.shortcut_widget.ShortcutWidgetType;

/**
 * A launcher activity of an app, which a shortcut widget opens.
 */
public class WidgetLaunchable {
    private final String packageName;
    private final String className;
    private final String label;
    private final ShortcutWidgetType shortcutType;

    public WidgetLaunchable(String packageName, String className, String label) {
        this.packageName = packageName;
        this.className = className;
        this.label = label;
        this.shortcutType = ShortcutWidgetType.ACTIVITY;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getClassName() {
        return className;
    }

    public String getLabel() {
        return label;
    }

    public ShortcutWidgetType getShortcutType() {
        return shortcutType;
    }

    /**
     * The activity's icon at the screen density, or null when the activity is gone.
     */
    public Drawable getIcon(Context context) {
        return PowerToysDatabase.getInstance(context).getLaunchableIconDrawable(context, packageName, className);
    }

    /**
     * Starts the activity in a new task, since it is called from a broadcast receiver.
     */
    public void startShortcut(Context context, Rect sourceBounds) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(packageName, className));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setSourceBounds(sourceBounds);
        context.startActivity(intent);
    }
}
