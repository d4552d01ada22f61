/*
 * A widget configuration as listed in the app: title, subtitle, creation time, an icon drawn at a
 * requested size through a BitmapPool, a way to open its editor, a hidden flag and an integer id.
 */
package minun.zte.axon30.myos_power_toys.model;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Date;

import minun.zte.axon30.myos_power_toys.utility.BitmapPool;

public interface WidgetConfiguration {

    String getTitle();

    String getSubtitle();

    Date getCreateTime();

    Bitmap getIcon(Context context, BitmapPool bitmapPool, int width, int height);

    void openWidgetActivity(Context context);

    boolean isHidden();

    int getId();
}
