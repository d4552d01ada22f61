/*
 * Holds one decoration widget's id, chosen image and hidden flag, and implements
 * WidgetConfiguration so shared widget code can draw its icon, show its title and reopen its
 * editor.
 */
package minun.zte.axon30.myos_power_toys.decoration_widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.util.Date;

import minun.zte.axon30.myos_power_toys.model.LocalImage;
import minun.zte.axon30.myos_power_toys.model.WidgetConfiguration;
import minun.zte.axon30.myos_power_toys.utility.BitmapPool;

public class DecorationWidgetConfiguration implements WidgetConfiguration {

     private int id;
     private LocalImage image;
     private boolean hidden;
     private Date createTime;

     public DecorationWidgetConfiguration(int id, LocalImage image, boolean hidden) {
          this.id = id;
          this.hidden = hidden;
          this.image = image;
     }

     @Override
     public boolean isHidden() {
          return hidden;
     }

     public LocalImage getImage() {
          return image;
     }

     @Override
     public int getId() {
          return id;
     }


     @Override
     public Bitmap getIcon(Context context, BitmapPool bitmapPool, int width, int height) {
          if (this.image != null) {
               float density = context.getResources().getDisplayMetrics().density;
               return this.image.getBitmapSync(context, bitmapPool, Math.round(width * density), Math.round(height * density), LocalImage.Mode.COVER, 0);
          }
          return null;
     }

     @Override
     public Date getCreateTime() {
          return this.createTime;
     }

     @Override
     public String getTitle() {
          return "屏光靓影";
     }

     @Override
     public String getSubtitle() {
          return "";
     }

     @Override
     public void openWidgetActivity(Context context) {
          // Open activity
          Intent intent = new Intent(context, DecorationWidgetActivity.class);
          Bundle bundle = new Bundle();
          // The key equals the value of AppWidgetManager.EXTRA_APPWIDGET_ID, so
          // DecorationWidgetActivity reads this id as its widget id.
          bundle.putInt("appWidgetId", getId());
          intent.putExtras(bundle);
          context.startActivity(intent);
     }
}
