/*
 * Holds one image widget's settings: its id, hidden flag and ordered image list. It supplies the
 * title, subtitle and icon that WidgetConfiguration callers display, and openWidgetActivity opens
 * the editing screen for the widget.
 */
package minun.zte.axon30.myos_power_toys.image_widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import minun.zte.axon30.myos_power_toys.model.LocalImage;
import minun.zte.axon30.myos_power_toys.model.WidgetConfiguration;
import minun.zte.axon30.myos_power_toys.utility.BitmapPool;

public class ImageWidgetConfiguration implements WidgetConfiguration {
  private int id;
  private boolean hidden;
  private List<LocalImage> imageList;
  private Date createTime;

  public ImageWidgetConfiguration(int id, List<LocalImage> imageList, boolean hidden) {
    this.id = id;
    this.hidden = hidden;
    // Copies the list so later changes by the caller do not affect this configuration.
    this.imageList = new ArrayList<>(imageList);
  }

  @Override
  public boolean isHidden() {
    return hidden;
  }

  public List<LocalImage> getImageList() {
    // Returns a copy, so callers cannot change the stored list.
    return new ArrayList<>(imageList);
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public String getTitle() {
    return "浮光剪影";
  }

  @Override
  public String getSubtitle() {
    return "包含有" + imageList.size() + "张图片";
  }

  @Override
  public Bitmap getIcon(Context context, BitmapPool bitmapPool, int width, int height) {
    // width and height are scaled by density; for example, 48 at density 3 becomes 144 pixels.
    // Returns null when there are no images.
    if (imageList.size() > 0) {
      float density = context.getResources().getDisplayMetrics().density;
      return imageList.get(0).getBitmapSync(context, bitmapPool, Math.round(width * density), Math.round(height * density), LocalImage.Mode.COVER, 0);
    }
    return null;
  }

  @Override
  public Date getCreateTime() {
    return createTime;
  }

  @Override
  public void openWidgetActivity(Context context) {
    Intent intent = new Intent(context, ImageWidgetActivity.class);
    Bundle bundle = new Bundle();
    // Passes the id under the same extra that ImageWidgetActivity reads, so it edits this widget.
    bundle.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, getId());
    intent.putExtras(bundle);
    context.startActivity(intent);
  }

  public LocalImage getImage(int index) {
    if (imageList.size() == 0) {
      return null;
    }
    // Wraps the index around the list; for example, with 3 images, 4 gives the second image. A
    // negative result such as -1 % 3 = -1 fails the range check and returns null.
    index = index % imageList.size();
    if (index >= 0 && index < imageList.size()) {
      return imageList.get(index);
    }
    return null;
  }
}
