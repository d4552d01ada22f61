/*
 * Configuration screen for one decoration widget. It reads the widget id from the launching
 * intent, loads any saved configuration, and shows that image in a rounded preview. The user can
 * replace the image through a system chooser. Confirming copies the image on a worker thread,
 * stores the configuration through DecorationWidgetService, and returns RESULT_OK with the widget
 * id. Preview bitmaps are borrowed from and returned to a BitmapPool owned by the activity, and a
 * version counter discards preview loads that a newer selection has overtaken.
 */
package minun.zte.axon30.myos_power_toys.decoration_widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.UUID;

import minun.zte.axon30.myos_power_toys.PowerToysLogger;
import minun.zte.axon30.myos_power_toys.R;
import minun.zte.axon30.myos_power_toys.model.LocalImage;
import minun.zte.axon30.myos_power_toys.utility.BitmapApi;
import minun.zte.axon30.myos_power_toys.utility.BitmapPool;
import minun.zte.axon30.myos_power_toys.view.PositionImageView;

public class DecorationWidgetActivity extends Activity {

     public final static int PICK_UP_PHOTOS = 100;

     private int appWidgetId;
     /**
      * Image currently chosen for the widget; null means none yet, which blocks saving and leaves
      * the preview empty.
      */
     private ImageCache imageCache;
     private boolean hidden;
     /**
      * Incremented by each updatePreviewImage call; pool callbacks compare it with the value they
      * captured, so stale loads are ignored.
      */
     private int nextPreviewVersion;
     private BitmapPool bitmapPool;

     /**
      * Without a valid widget id the activity finishes at once. Otherwise the saved hidden flag
      * and image, if any, seed the editing state.
      */
     private void initializeInputs() {
          Intent intent = getIntent();
          Bundle extras = intent.getExtras();
          if (extras != null) {
               this.appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
          } else {
               this.appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
          }
          // Created before the id check, so onDestroy has a pool to drain even when the activity
          // finishes here.
          this.bitmapPool = new BitmapPool();
          if (this.appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
               finish();
               return;
          }
          DecorationWidgetConfiguration configuration = DecorationWidgetService.loadDecorationWidget(this, this.appWidgetId);
          if (configuration != null) {
               this.hidden = configuration.isHidden();
               LocalImage image = configuration.getImage();
               if (image != null) {
                    // A saved image carries its uuid, which makes ImageCache decode the stored
                    // file directly instead of cropping.
                    this.imageCache = new ImageCache(image.getUuid(), image.getUri());
               }
          }
     }

     private void initializeUi() {
          setContentView(R.layout.decoration_widget_activity);

          float density = getResources().getDisplayMetrics().density;

          {
               WindowManager.LayoutParams params = getWindow().getAttributes();
               params.x = 0;
               params.y = 0;
               // The window is fixed at 270 by 360 dp converted to pixels; at density 3 this is
               // 810 by 1080 px.
               params.width = Math.round(270f * density);
               params.height = Math.round(360f * density);
               getWindow().setAttributes(params);
          }

          // Needs imageCache, so initializeInputs must run before this method.
          if (this.imageCache != null) {
               updatePreviewImage();
          }

          //Outline
          DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
          PositionImageView previewView = findViewById(R.id.decoration_widget_activity_preview);
          previewView.setOutlineProvider(new ViewOutlineProvider() {
               @Override
               public void getOutline(View view, Outline outline) {
                    // The corner radius is 8 dp in pixels, for example 24 px at density 3;
                    // clipping to this outline rounds the previewed bitmap.
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), 8f * displayMetrics.density);
               }
          });
          previewView.setClipToOutline(true);

          // NoCenter
          previewView.setNoCenter(true);

          // Listener
          findViewById(R.id.decoration_widget_activity_replace_image).setOnClickListener(view -> pickUpNewImage());
          findViewById(R.id.decoration_widget_activity_confirm).setOnClickListener(view -> finishConfiguration());
     }

     private void initializeData() {
          this.nextPreviewVersion = 1;
     }

     @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);

          // Set first so that backing out or finishing early reports cancellation to the caller.
          setResult(RESULT_CANCELED);
          initializeInputs();
          initializeUi();
          initializeData();
     }

     @Override
     protected void onDestroy() {
          // The preview bitmap is detached from the view before it goes back to the pool. Every
          // pooled bitmap is then dropped, since nothing uses the pool after this.
          PositionImageView previewView = findViewById(R.id.decoration_widget_activity_preview);
          Bitmap bitmap = previewView.getBitmap();
          if (bitmap != null) {
               previewView.setBitmap(this, null);
               this.bitmapPool.releaseBitmap(bitmap);
          }
          this.bitmapPool.dropAllBitmaps();
          super.onDestroy();
     }

     @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
          if (requestCode == PICK_UP_PHOTOS) {
               parseImagePickUpResult(resultCode, data);
          }
     }

     private void updatePreviewImage() {
          PositionImageView previewView = findViewById(R.id.decoration_widget_activity_preview);

          // replace old image
          Bitmap bitmap = previewView.getBitmap();
          if (bitmap != null) {
               previewView.setBitmap(null, null);
               this.bitmapPool.releaseBitmap(bitmap);
          }

          {
               // Each call takes a new version. For example, picking two images quickly gives
               // versions 2 and 3, so when the version-2 load finishes the counter reads 3 and its
               // result is ignored.
               int version = nextPreviewVersion + 1;
               nextPreviewVersion = version;
               if (imageCache != null) {
                    this.bitmapPool.getBitmap("preview:" + this.imageCache.getBitmapId(), (bitmapId, submitter) -> {
                         // A superseded load submits null instead of decoding the image.
                         if (nextPreviewVersion != version) {
                              submitter.submitBitmap(bitmapId, null);
                              return;
                         }
                         submitter.submitBitmap(bitmapId, this.imageCache.getBitmap());
                    }, (bitmapId, previewBitmap) -> {
                         // Consumer side of the same check: only the newest request may touch the
                         // view, and a null bitmap from a failed load clears it.
                         if (nextPreviewVersion != version) {
                              return;
                         }
                         if (previewBitmap != null) {
                              previewView.setBitmap(this, previewBitmap);
                              previewView.setMode(PositionImageView.Mode.FOREGROUND);
                         } else {
                              previewView.setBitmap(null, null);
                         }
                    });
               } else {
                    previewView.setBitmap(this, null);
               }
          }
     }

     private void pickUpNewImage() {
          PowerToysLogger.L.info("Pick up new image for decoration widget");
          // The chooser offers generic image content with the gallery pick intent added as an
          // extra initial option; either returns the chosen image's Uri in the result data.
          Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
          contentIntent.setType("image/*");
          Intent pickIntent = new Intent(Intent.ACTION_PICK);
          pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
          Intent intent = Intent.createChooser(contentIntent, "选择图片");
          intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});
          startActivityForResult(intent, PICK_UP_PHOTOS);
     }

     private void parseImagePickUpResult(int resultCode, Intent data) {
          // A cancelled pick keeps the current image. An accepted pick gets an ImageCache without
          // a uuid, so its preview goes through the cropping path.
          if (resultCode != Activity.RESULT_OK) {
               return;
          }

          Uri uri = data.getData();
          this.imageCache = new ImageCache(uri);
          updatePreviewImage();
     }

     private interface ValidateCallback {
          void callbackImage(LocalImage image);
     }

     /**
      * The callback always runs on the main thread. It runs directly when no image is chosen;
      * otherwise it is posted from the worker after saving, with null on failure.
      */
     private void validateConfiguration(ValidateCallback callback) {
          if (this.imageCache == null) {
               Toast.makeText(this, "请选择一张图片", Toast.LENGTH_SHORT).show();
               callback.callbackImage(null);
               return;
          }
          Thread worker = new Thread(() -> {
               LocalImage image;
               try {
                    image = LocalImage.saveLocalImage(this, imageCache.uuid, imageCache.uri, 0f, 0f, 0f, 0f, 0.5f, 0.5f, 1f);
               } catch (FileNotFoundException e) {
                    // A lost source clears the selection, so the user must pick again before a
                    // save can succeed.
                    imageCache = null;
                    // Toasts must be shown from the main thread
                    new Handler(Looper.getMainLooper()).post(() -> {
                         Toast.makeText(this, "图片已丢失，请重新确认", Toast.LENGTH_SHORT).show();
                         callback.callbackImage(null);
                    });
                    return;
               }
               new Handler(Looper.getMainLooper()).post(() -> callback.callbackImage(image));
          });
          worker.start();
     }

     private void finishConfiguration() {
          Toast.makeText(this, "保存中，请稍候", Toast.LENGTH_SHORT).show();

          validateConfiguration(image -> {
               // A null image means validation failed and a toast was already shown, so the screen
               // stays open.
               if (image == null) {
                    return;
               }
               // The hidden flag is the one loaded in initializeInputs, or false when no
               // configuration existed.
               DecorationWidgetService.saveDecorationWidgetConfiguration(this, appWidgetId, this.hidden, image);

               Intent result = new Intent();
               // The widget host reads the id back from this extra together with RESULT_OK.
               result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
               setResult(RESULT_OK, result);
               finish();
          });
     }

     /**
      * Pairs the source Uri with the uuid of an already saved image; uuid is null for a newly
      * picked image.
      */
     private class ImageCache {
          private UUID uuid;
          private Uri uri;

          public ImageCache(Uri uri) {
               this.uri = uri;
          }

          public ImageCache(UUID uuid, Uri uri) {
               this.uuid = uuid;
               this.uri = uri;
          }

          /**
           * The Uri string keys the bitmap in the pool, with a "preview:" prefix added by
           * updatePreviewImage, so picking the same Uri again maps to the same key.
           */
          public String getBitmapId() {
               return this.uri.toString();
          }

          public Bitmap getBitmap() {
               Bitmap bitmap;
               try {
                    // A new pick is read through the cropping helper with zero crop on every side,
                    // while a saved image is decoded straight from its stream. A missing source
                    // yields null and is logged.
                    if (this.uuid == null) {
                         bitmap = BitmapApi.getCroppedImage(DecorationWidgetActivity.this, uri, 0f, 0f, 0f, 0f);
                    } else {
                         InputStream inputStream = getContentResolver().openInputStream(this.uri);
                         bitmap = BitmapApi.decodeStream(inputStream);
                    }
               } catch (FileNotFoundException e) {
                    bitmap = null;
                    PowerToysLogger.L.error("Image[" + this.uri.toString() + "] not found");
               }
               return bitmap;
          }
     }
}
