/*
 * Runs the configuration screen for one image widget, whose id comes from the launching intent. It
 * loads that widget's saved images into an in-memory list of ImageCache entries and shows them in
 * a horizontal gallery that ends with an add cell, next to a preview where the selected image's
 * center and radius are set by dragging. Adding or replacing an image goes through a content
 * chooser and then CropImageActivity, and both results arrive in onActivityResult. Confirming
 * saves every entry on a worker thread, stores the widget configuration and returns RESULT_OK with
 * the widget id.
 */
package minun.zte.axon30.myos_power_toys.image_widget;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import minun.zte.axon30.myos_power_toys.PowerToysLogger;
import minun.zte.axon30.myos_power_toys.R;
import minun.zte.axon30.myos_power_toys.common_ui.CropImageActivity;
import minun.zte.axon30.myos_power_toys.model.LocalImage;
import minun.zte.axon30.myos_power_toys.utility.BitmapApi;
import minun.zte.axon30.myos_power_toys.utility.BitmapPool;
import minun.zte.axon30.myos_power_toys.view.BitmapView;
import minun.zte.axon30.myos_power_toys.view.PositionImageView;

public class ImageWidgetActivity extends Activity {
  /**
   * Request codes passed to startActivityForResult; onActivityResult uses them to route the picker
   * and crop results.
   */
  public static final int PICK_UP_PHOTOS = 100;
  public static final int CROP_IMAGE = 101;

  private int appWidgetId;
  /**
   * Copied from the saved configuration and written back unchanged on confirm; nothing on this
   * screen changes it.
   */
  private boolean hidden;
  /**
   * Gallery positions 0..size-1 map to these entries in order, and position size is the add cell.
   */
  private List<ImageCache> imageCacheList;
  /**
   * Index of the previewed entry; it is clamped to 0 when the list is empty, so readers must
   * range-check it.
   */
  private int selectedIndex;
  /**
   * Each switchPreviewImage call increments this and captures the new value, so load callbacks can
   * tell whether they are still current.
   */
  private int nextPreviewVersion;
  private RecyclerView.Adapter imagesAdapter;
  private BitmapPool bitmapPool;
  /**
   * -1 means the next crop result is appended; any other value is the index the crop result
   * replaces. Set before opening the picker and reset after a crop result.
   */
  private int replacingImageIndex = -1;

  /**
   * Receives the saved images, or null when validation failed, and is always invoked on the main
   * thread.
   */
  private interface ValidateCallback {
    void callbackImages(List<LocalImage> localImageList);
  }

  /**
   * One image being edited, in one of two modes: a saved image (uuid set, decoded whole from its
   * uri) or a freshly cropped one (uuid null, cropped from the source with the crop rectangle,
   * center starting at 0.5, 0.5 with radius 0.1).
   */
  private class ImageCache {
    private UUID uuid;
    private Uri uri;
    private float centerX;
    private float centerY;
    private float radius;
    private float cropLeft;
    private float cropTop;
    private float cropRight;
    private float cropBottom;

    public ImageCache(UUID uuid, Uri uri, float centerX, float centerY, float radius) {
      this.uuid = uuid;
      this.uri = uri;
      this.centerX = centerX;
      this.centerY = centerY;
      this.radius = radius;
    }

    public ImageCache(Uri uri, float cropLeft, float cropTop, float cropRight, float cropBottom) {
      this.uri = uri;
      this.cropLeft = cropLeft;
      this.cropTop = cropTop;
      this.cropRight = cropRight;
      this.cropBottom = cropBottom;
      this.centerX = 0.5f;
      this.centerY = 0.5f;
      this.radius = 0.1f;
    }

    /**
     * Builds a cache key from the uri, the crop rectangle and the center, so a crop or center
     * change produces a new key and a fresh bitmap load.
     */
    public String getBitmapId() {
      return uri.toString() + "?" +
        "left=" + cropLeft + "&top=" + cropTop + "&right=" + cropRight + "&bottom=" + cropBottom + "&" +
        "centerX=" + centerX + "&centerY=" + centerY;
    }

    /**
     * Returns null and logs an error when the uri can no longer be opened; callers must handle a
     * null bitmap.
     */
    public Bitmap getBitmap() {
      Bitmap bitmap = null;
      try {
        bitmap = uuid == null ?
          BitmapApi.getCroppedImage(ImageWidgetActivity.this, uri, cropLeft, cropTop, cropRight, cropBottom) :
          BitmapApi.decodeStream(ImageWidgetActivity.this.getContentResolver().openInputStream(uri));
      } catch (FileNotFoundException e) {
        PowerToysLogger.L.error("Image[" + uri.toString() + "] not found");
      }
      return bitmap;
    }
  }

  /**
   * The list and the pool are created before the invalid-id check, so initializeUi and onDestroy
   * can still use them after finish() is called here.
   */
  private void initializeInputs() {
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    } else {
      appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    }

    imageCacheList = new ArrayList<>();
    bitmapPool = new BitmapPool();
    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      finish();
      return;
    }

    ImageWidgetConfiguration configuration = ImageWidgetService.loadImageWidget(this, appWidgetId);
    if (configuration != null) {
      hidden = configuration.isHidden();
      List<LocalImage> localImageList = configuration.getImageList();
      if (localImageList != null) {
        for (LocalImage localImage : localImageList) {
          // Saved entries keep their uuid, so getBitmap decodes the stored image directly instead
          // of cropping it again.
          imageCacheList.add(new ImageCache(localImage.getUuid(), localImage.getUri(), localImage.getCenterX(), localImage.getCenterY(), localImage.getRadius()));
        }
      }
    }
  }

  private void initializeUi() {
    setContentView(R.layout.image_widget_activity);

    // The window is sized in dp. For example, at density 2.75 it becomes round(742.5) = 743 by
    // 1155 pixels.
    float density = getResources().getDisplayMetrics().density;
    WindowManager.LayoutParams params = getWindow().getAttributes();
    params.x = 0;
    params.y = 0;
    params.width = Math.round(270 * density);
    params.height = Math.round(420 * density);
    getWindow().setAttributes(params);

    RecyclerView galleryView = findViewById(R.id.image_widget_activity_gallery_view);
    LinearLayoutManager galleryLayoutManager = new LinearLayoutManager(this);
    galleryLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
    galleryView.setLayoutManager(galleryLayoutManager);
    // The adapter reports one item more than the list holds; that last item is the add cell.
    galleryView.setAdapter(imagesAdapter = new RecyclerView.Adapter() {
      @NonNull
      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_activity_image, parent, false)) {
        };
        BitmapView bitmapView = holder.itemView.findViewById(R.id.widget_image_content);
        bitmapView.setBitmapPool(bitmapPool);
        return holder;
      }

      @Override
      public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        BitmapView contentView = holder.itemView.findViewById(R.id.widget_image_content);
        // Tapping the add cell clears replacingImageIndex so that the crop result is appended. Any
        // other cell only changes the preview.
        contentView.setOnClickListener(v -> {
          if (position == imageCacheList.size()) {
            replacingImageIndex = -1;
            pickUpNewImage();
          } else {
            switchPreviewImage(position);
          }
        });
        ImageButton imageRemoveButton = holder.itemView.findViewById(R.id.widget_image_remove);
        imageRemoveButton.setOnClickListener(v -> removeImage(position));
        // The add cell shows the add drawable and hides its remove button.
        if (position >= imageCacheList.size()) {
          contentView.setImageDrawable(getDrawable(R.drawable.widget_add_button));
          imageRemoveButton.setVisibility(View.INVISIBLE);
        } else {
          ImageCache imageCache = imageCacheList.get(position);
          // The thumbnail key is prefixed with "image:" to keep it apart from the preview key. The
          // loader renders a 44 dp square in COVER mode using the entry's current center and
          // radius; at density 3 that is 132 by 132 pixels.
          contentView.updateBitmap("image:" + imageCache.getBitmapId(),
            (cacheId, bitmapUpdateContext) -> {
              float density = getResources().getDisplayMetrics().density;
              int size = Math.round(44 * density);
              bitmapUpdateContext.submitBitmap(cacheId, LocalImage.getBitmapSync(ImageWidgetActivity.this, imageCache.getBitmap(), imageCache.centerX, imageCache.centerY, imageCache.radius, size, size, LocalImage.Mode.COVER, 0));
            });
          imageRemoveButton.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public int getItemCount() {
        return imageCacheList.size() + 1;
      }
    });

    // Previews the first image when the widget already has images. An empty list leaves the
    // preview blank.
    if (imageCacheList.size() > 0) {
      switchPreviewImage(0);
    }

    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
    PositionImageView previewView = findViewById(R.id.image_widget_activity_preview);
    previewView.setOutlineProvider(new ViewOutlineProvider() {
      @Override
      public void getOutline(View view, Outline outline) {
        // Clips the preview to an 8 dp corner radius, recomputed from the view's current size
        // whenever the outline is requested.
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), 8 * displayMetrics.density);
      }
    });
    previewView.setClipToOutline(true);
    // Drag results are written into the selected entry, and the gallery is refreshed so its
    // thumbnail picks up the new center. The range check ignores drags while the list is empty.
    previewView.setOnCenterListener((x, y, r) -> {
      if (selectedIndex >= 0 && selectedIndex < imageCacheList.size()) {
        ImageCache imageCache = imageCacheList.get(selectedIndex);
        imageCache.centerX = x;
        imageCache.centerY = y;
        imageCache.radius = r;
        imagesAdapter.notifyDataSetChanged();
      }
    });

    findViewById(R.id.image_widget_activity_replace_image).setOnClickListener(v -> {
      // Remembers which entry the coming crop result should replace.
      replacingImageIndex = selectedIndex;
      pickUpNewImage();
    });
    findViewById(R.id.image_widget_activity_confirm).setOnClickListener(v -> finishConfiguration());
  }

  /**
   * Runs after initializeUi. The first switchPreviewImage there raised the version from 0 to 1, so
   * resetting it to 1 keeps that pending preview current.
   */
  private void initializeData() {
    nextPreviewVersion = 1;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set first so that backing out, or the early finish for an invalid id, reports a cancel to
    // the host.
    setResult(RESULT_CANCELED);
    initializeInputs();
    initializeUi();
    initializeData();
  }

  @Override
  protected void onDestroy() {
    // Returns the preview's bitmap to the pool before the whole pool is dropped.
    PositionImageView previewView = findViewById(R.id.image_widget_activity_preview);
    Bitmap oldBitmap = previewView.getBitmap();
    if (oldBitmap != null) {
      previewView.setBitmap(this, null);
      bitmapPool.releaseBitmap(oldBitmap);
    }
    imageCacheList.clear();
    bitmapPool.dropAllBitmaps();

    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request codes other than the two below are ignored.
    switch (requestCode) {
      case PICK_UP_PHOTOS:
        parseImagePickUpResult(resultCode, data);
        break;
      case CROP_IMAGE:
        parseImageCropResult(resultCode, data);
        break;
    }
  }

  /**
   * Clamps the index into 0..size-1; for example, with 3 entries, 5 becomes 2 and -1 becomes 0.
   * With an empty list it ends at 0 and takes the blank branch.
   */
  private void switchPreviewImage(int index) {
    PositionImageView previewView = findViewById(R.id.image_widget_activity_preview);
    if (index >= imageCacheList.size()) {
      index = imageCacheList.size() - 1;
    }
    if (index < 0) {
      index = 0;
    }
    // The old preview bitmap is detached and released to the pool before the new one is requested.
    Bitmap oldBitmap = previewView.getBitmap();
    if (oldBitmap != null) {
      previewView.setBitmap(null, null);
      bitmapPool.releaseBitmap(oldBitmap);
    }
    // Results of earlier preview requests are ignored once a newer one was started
    int version = ++nextPreviewVersion;
    selectedIndex = index;
    if (index < imageCacheList.size()) {
      ImageCache imageCache = imageCacheList.get(index);
      // Loads through the pool under a "preview:" key. A stale request submits null instead of
      // decoding, and a stale completion is dropped, so only the latest selection reaches the
      // view.
      bitmapPool.getBitmap("preview:" + imageCache.getBitmapId(), (txId, bitmapUpdateContext) -> {
        if (nextPreviewVersion != version) {
          bitmapUpdateContext.submitBitmap(txId, null);
          return;
        }
        bitmapUpdateContext.submitBitmap(txId, imageCache.getBitmap());
      }, (txId, bitmap) -> {
        if (nextPreviewVersion != version) {
          return;
        }
        // The replace button is shown only once a real entry is selected.
        findViewById(R.id.image_widget_activity_replace_image).setVisibility(View.VISIBLE);
        if (bitmap != null) {
          previewView.setBitmap(this, bitmap);
          previewView.setCenter(imageCache.centerX, imageCache.centerY, imageCache.radius);
          previewView.setMode(PositionImageView.Mode.BACKGROUND);
        } else {
          previewView.setBitmap(null, null);
          previewView.setCenter(0.5f, 0.5f, 0.1f);
        }
      });
    } else {
      // Reached only when the list is empty.
      findViewById(R.id.image_widget_activity_replace_image).setVisibility(View.INVISIBLE);
      previewView.setBitmap(this, null);
      previewView.setCenter(0.5f, 0.5f, 0.1f);
    }
  }

  private void removeImage(int index) {
    // Out-of-range indexes are ignored, so a click on the add cell's remove button does nothing.
    if (index >= 0 && index < imageCacheList.size()) {
      imageCacheList.remove(index);
      // Removing the selected entry moves the selection to the previous one; removing index 0
      // clamps to the new first entry. Removing an entry before it keeps the same image selected.
      if (selectedIndex == index) {
        switchPreviewImage(index - 1);
      } else if (selectedIndex > index) {
        selectedIndex--;
      }
      imagesAdapter.notifyDataSetChanged();
    }
  }

  /**
   * Offers ACTION_GET_CONTENT as the main choice and a MediaStore pick as an extra option. Either
   * result returns under PICK_UP_PHOTOS.
   */
  private void pickUpNewImage() {
    PowerToysLogger.L.info("Pick up new image for image widget");
    Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
    getIntent.setType("image/*");

    Intent pickIntent = new Intent(Intent.ACTION_PICK);
    pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

    Intent chooserIntent = Intent.createChooser(getIntent, "选择图片");
    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pickIntent});

    startActivityForResult(chooserIntent, PICK_UP_PHOTOS);
  }

  /**
   * A cancelled pick leaves the list and replacingImageIndex unchanged. On success, the picked uri
   * is passed to the crop screen as a string.
   */
  private void parseImagePickUpResult(int resultCode, Intent data) {
    if (resultCode != RESULT_OK) {
      return;
    }
    Uri imageUri = data.getData();
    Intent cropIntent = new Intent(this, CropImageActivity.class);
    cropIntent.putExtra("minun.zte.axon30.myos_power_toys.common_ui.image_uri", imageUri.toString());
    startActivityForResult(cropIntent, CROP_IMAGE);
  }

  private void parseImageCropResult(int resultCode, Intent data) {
    if (resultCode != RESULT_OK) {
      return;
    }
    String imageUri = data.getStringExtra("minun.zte.axon30.myos_power_toys.common_ui.image_uri");
    // Missing crop extras default to 0.
    float left = data.getFloatExtra("minun.zte.axon30.myos_power_toys.common_ui.crop_left", 0);
    float top = data.getFloatExtra("minun.zte.axon30.myos_power_toys.common_ui.crop_top", 0);
    float right = data.getFloatExtra("minun.zte.axon30.myos_power_toys.common_ui.crop_right", 0);
    float bottom = data.getFloatExtra("minun.zte.axon30.myos_power_toys.common_ui.crop_bottom", 0);

    Uri uri = Uri.parse(imageUri);
    // Replaces in place when a valid index is pending. Otherwise it appends: -1 from the add cell,
    // or an index that is no longer inside the list.
    if (replacingImageIndex != -1 && replacingImageIndex < imageCacheList.size()) {
      imageCacheList.remove(replacingImageIndex);
      imageCacheList.add(replacingImageIndex, new ImageCache(uri, left, top, right, bottom));
      selectedIndex = replacingImageIndex;
    } else {
      imageCacheList.add(new ImageCache(uri, left, top, right, bottom));
      selectedIndex = imageCacheList.size() - 1;
    }
    imagesAdapter.notifyDataSetChanged();
    // The preview is reloaded for the new or replaced entry before the pending index is cleared.
    switchPreviewImage(selectedIndex);
    replacingImageIndex = -1;
  }

  /**
   * With an empty list it shows a toast and calls back null right away on the caller's thread.
   * Otherwise a worker thread saves each entry through LocalImage.saveLocalImage and posts the
   * result to the main looper.
   */
  private void validateConfiguration(ValidateCallback callback) {
    if (imageCacheList.size() == 0) {
      Toast.makeText(this, "请选择至少一张图片", Toast.LENGTH_SHORT).show();
      callback.callbackImages(null);
      return;
    }

    // The worker saves a copy of the list, which the screen may change meanwhile.
    List<ImageCache> imageCaches = new ArrayList<>(imageCacheList);
    new Thread(() -> {
      List<LocalImage> localImageList = new ArrayList<>();
      for (int i = 0; i < imageCaches.size(); ++i) {
        ImageCache imageCache = imageCaches.get(i);
        try {
          LocalImage localImage = LocalImage.saveLocalImage(
            ImageWidgetActivity.this, imageCache.uuid, imageCache.uri,
            imageCache.cropLeft, imageCache.cropTop, imageCache.cropRight, imageCache.cropBottom,
            imageCache.centerX, imageCache.centerY, imageCache.radius);
          localImageList.add(localImage);
        } catch (FileNotFoundException e) {
          // The first image that cannot be opened stops the loop. Its removal, the toast and the
          // null callback run on the main thread, and images saved before it are not reported.
          int missingIndex = i;
          new Handler(Looper.getMainLooper()).post(() -> {
            Toast.makeText(ImageWidgetActivity.this, "已删除丢失的第" + (missingIndex + 1) + "张图片，请重新确认", Toast.LENGTH_SHORT).show();
            removeImage(missingIndex);
            callback.callbackImages(null);
          });
          return;
        }
      }
      new Handler(Looper.getMainLooper()).post(() -> callback.callbackImages(localImageList));
    }).start();
  }

  /**
   * The configuration is stored only when validation returns images; on null the screen stays open
   * for another try.
   */
  private void finishConfiguration() {
    Toast.makeText(this, "保存中，请稍候", Toast.LENGTH_SHORT).show();
    validateConfiguration(localImageList -> {
      if (localImageList == null) {
        return;
      }
      ImageWidgetService.saveImageWidgetConfiguration(this, appWidgetId, hidden, localImageList);
      Intent resultValue = new Intent();
      resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
      setResult(RESULT_OK, resultValue);
      finish();
    });
  }
}
