/*
 * Hosts the configuration screen for a home-screen shortcut widget: the user picks an app to
 * launch and up to two images, then positions them in a preview and saves or shares the result.
 * The background image sits at index 0 and an optional foreground image at index 1. The widget id
 * comes from the launch intent, and any saved configuration for it is loaded into imageCacheList
 * and widgetLaunchable; every later action edits those two pieces of state. Images enter the list
 * through a chain of activity results: a picker, then a crop screen, then insertion or
 * replacement. The gallery thumbnails, the preview and the background view all draw their bitmaps
 * from one shared BitmapPool. Saving writes the images on a worker thread, and a main-thread
 * callback then stores the configuration and returns RESULT_OK.
 */
package minun.zte.axon30.myos_power_toys.shortcut_widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import minun.zte.axon30.myos_power_toys.PowerToysDatabase;
import minun.zte.axon30.myos_power_toys.PowerToysLogger;
import minun.zte.axon30.myos_power_toys.R;
import minun.zte.axon30.myos_power_toys.common_ui.CropImageActivity;
import minun.zte.axon30.myos_power_toys.common_ui.LaunchableListActivity;
import minun.zte.axon30.myos_power_toys.common_ui.PresetListActivity;
import minun.zte.axon30.myos_power_toys.model.LocalImage;
import minun.zte.axon30.myos_power_toys.model.WidgetLaunchable;
import minun.zte.axon30.myos_power_toys.model.WidgetPreset;
import minun.zte.axon30.myos_power_toys.provider.ResourceProvider;
import minun.zte.axon30.myos_power_toys.utility.BitmapApi;
import minun.zte.axon30.myos_power_toys.utility.BitmapPool;
import minun.zte.axon30.myos_power_toys.utility.ViewApi;
import minun.zte.axon30.myos_power_toys.view.BitmapView;
import minun.zte.axon30.myos_power_toys.view.PositionImageView;

public class ShortcutWidgetActivity extends Activity {
    /**
     * Request codes for startActivityForResult; onActivityResult routes each one to its own parse
     * method, so they must stay distinct.
     */
    public static final int PICK_UP_PHOTOS = 100;
    public static final int CROP_IMAGE = 101;
    public static final int SELECT_LAUNCHABLE = 102;
    public static final int IMPORT_PRESET = 103;

    /**
     * Widget being configured; read in initializeInputs and written into both the saved
     * configuration and the result intent.
     */
    private int appWidgetId;
    private boolean hidden;

    /**
     * Generation counter for asynchronous preview loads; each switchPreviewImage call bumps it,
     * and a load whose captured version no longer matches discards its result.
     */
    private int nextPreviewVersion;
    /**
     * Single pool shared by the preview, the background view and every gallery thumbnail, so
     * releasing or dropping bitmaps here affects all of them.
     */
    private BitmapPool bitmapPool;
    private RecyclerView.Adapter imagesAdapter;

    private WidgetLaunchable widgetLaunchable;

    /**
     * Ordered images: index 0 is the background and index 1, when present, the foreground; the
     * gallery offers an add slot only while fewer than two images exist.
     */
    private List<ImageCache> imageCacheList;
    /**
     * Index shown in the preview; the center listener and the replace button both act on it.
     */
    private int selectedIndex;
    /**
     * Slot that the next cropped image should overwrite, or -1 to append; set by the replace
     * button and reset after each crop result.
     */
    private int replacingImageIndex;

    /**
     * Resets per-activity state and reads the widget id from the intent extras; when the id is
     * missing or invalid, the activity finishes.
     */
    private void initializeInputs() {
        bitmapPool = new BitmapPool();
        replacingImageIndex = -1;
        imageCacheList = new ArrayList<>();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        } else {
            appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        }

        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
    }

    /**
     * Sizes the window, wires every button to its flow and builds the gallery adapter; must run
     * before initializeData and updateUi, which rely on these views and the adapter.
     */
    private void initializeUi() {
        setContentView(R.layout.shortcut_widget_activity);

        // Fixed 270x496 dp window converted to pixels through the display density, anchored at
        // offset 0,0; for example, density 3.0 gives 810x1488 px.
        float scale = getResources().getDisplayMetrics().density;
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.x = 0;
        params.y = 0;
        params.width = Math.round(270 * scale);
        params.height = Math.round(496 * scale);
        getWindow().setAttributes(params);

        {
            View launchable = findViewById(R.id.shortcut_widget_activity_launchable);
            // The launchable picker's result returns through SELECT_LAUNCHABLE and is handled by
            // parseLaunchablePickUpResult.
            launchable.setOnClickListener(v -> startActivityForResult(new Intent(this, LaunchableListActivity.class), SELECT_LAUNCHABLE));
        }

        ViewApi.setCornerRadius(findViewById(R.id.shortcut_widget_activity_preview_container), 8);

        {
            PositionImageView preview = findViewById(R.id.shortcut_widget_activity_preview);
            // Dragging or resizing in the preview writes the new center and radius into the
            // selected image; the thumbnails are refreshed because their bitmap ids include the
            // center.
            preview.setOnCenterListener((centerX, centerY, radius) -> {
                if (selectedIndex >= 0 && selectedIndex < imageCacheList.size()) {
                    ImageCache cache = imageCacheList.get(selectedIndex);
                    cache.centerX = centerX;
                    cache.centerY = centerY;
                    cache.radius = radius;

                    imagesAdapter.notifyDataSetChanged();
                }
            });
        }

        ((BitmapView) findViewById(R.id.shortcut_widget_activity_background_image)).setBitmapPool(bitmapPool);
        // Replacing targets the currently selected slot; parseImageCropResult later places the
        // cropped image at that index.
        findViewById(R.id.shortcut_widget_activity_replace_image).setOnClickListener(v -> {
            replacingImageIndex = selectedIndex;
            pickUpNewImage();
        });

        findViewById(R.id.shortcut_widget_activity_share).setOnClickListener(v -> {
            // Share builds the same configuration as saving, but exports it to a Uri and hands it
            // to the system chooser with a custom MIME type; a null background means validation
            // failed, so nothing is sent.
            validateConfiguration((backgroundImage, foregroundImage) -> {
                if (backgroundImage == null) {
                    return;
                }

                ShortcutWidgetConfiguration configuration = new ShortcutWidgetConfiguration(
                        appWidgetId, backgroundImage, foregroundImage, widgetLaunchable, false);
                Uri url = ResourceProvider.exportWidget(this, configuration);
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, url);
                intent.setType("application/minun.zte.myos_power_toys.widget");

                Intent chooser = Intent.createChooser(intent, "分享");

                startActivity(chooser);
            });
        });

        // The preset picker is told to list only shortcut presets; the chosen id comes back
        // through IMPORT_PRESET.
        findViewById(R.id.shortcut_widget_activity_import).setOnClickListener(v -> {
            Intent intent = new Intent(this, PresetListActivity.class);
            intent.putExtra("minun.zte.axon30.myos_power_toys.common_ui.preset_type", "shortcut");
            startActivityForResult(intent, IMPORT_PRESET);
        });

        findViewById(R.id.shortcut_widget_activity_confirm).setOnClickListener(v -> finishConfiguration());

        {
            RecyclerView galleryView = findViewById(R.id.shortcut_widget_activity_gallery_view);

            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            galleryView.setLayoutManager(layoutManager);

            // Gallery items are every image index plus, while fewer than two images exist, one
            // trailing add slot.
            imagesAdapter = new RecyclerView.Adapter() {
                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    // Each new holder's thumbnail view gets the activity pool, so thumbnails share
                    // cached bitmaps with the preview.
                    RecyclerView.ViewHolder viewHolder = new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.widget_activity_image, parent, false)) {
                    };

                    ((BitmapView) viewHolder.itemView.findViewById(R.id.widget_image_content)).setBitmapPool(bitmapPool);

                    return viewHolder;
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    BitmapView imageView = holder.itemView.findViewById(R.id.widget_image_content);
                    // A position equal to the list size is the add slot and opens the picker; any
                    // other position selects that image for the preview.
                    imageView.setOnClickListener(v -> {
                        if (position == imageCacheList.size()) {
                            replacingImageIndex = -1;
                            pickUpNewImage();
                        } else {
                            switchPreviewImage(position);
                        }
                    });

                    ImageButton removeImageButton = holder.itemView.findViewById(R.id.widget_image_remove);
                    // removeImage ignores every index except the last, which matches the button
                    // being visible only on the last image.
                    removeImageButton.setOnClickListener(v -> removeImage(position));
                    // The add slot shows the add drawable and never offers removal.
                    if (position >= imageCacheList.size()) {
                        imageView.setImageDrawable(getDrawable(R.drawable.widget_add_button));
                        removeImageButton.setVisibility(View.INVISIBLE);
                    } else {
                        ImageCache cache = imageCacheList.get(position);
                        // Thumbnails are keyed by the image's bitmap id, so a moved center
                        // produces a new key and a fresh render. The loader renders a 44 dp
                        // square, for example 132 px at density 3.0, with the background covering
                        // the square and the foreground contained in it.
                        imageView.updateBitmap("image:" + cache.getBitmapId(), (bitmapId, submitter) -> {
                            int size = Math.round(getResources().getDisplayMetrics().density * 44);
                            Bitmap bitmap = null;
                            switch (position) {
                                case 0:
                                    bitmap = LocalImage.getBitmapSync(ShortcutWidgetActivity.this, cache.getBitmap(), cache.centerX, cache.centerY, cache.radius, size, size, LocalImage.Mode.COVER, 0);
                                    break;
                                case 1:
                                    bitmap = LocalImage.getBitmapSync(ShortcutWidgetActivity.this, cache.getBitmap(), cache.centerX, cache.centerY, cache.radius, size, size, LocalImage.Mode.CONTAIN, 0);
                                    break;
                            }
                            submitter.submitBitmap(bitmapId, bitmap);
                        });
                        // Only the last image can be removed, so with two images only the
                        // foreground shows the button.
                        if (position == imageCacheList.size() - 1) {
                            removeImageButton.setVisibility(View.VISIBLE);
                        } else {
                            removeImageButton.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                @Override
                public int getItemCount() {
                    if (imageCacheList.size() < 1) {
                        return imageCacheList.size() + 1;
                    } else {
                        return 2;
                    }
                }
            };
            galleryView.setAdapter(imagesAdapter);
        }
    }

    /**
     * Starts the preview version counter. If this widget already has a saved configuration, it
     * loads that configuration's images and launchable for editing.
     */
    private void initializeData() {
        nextPreviewVersion = 1;

        ShortcutWidgetConfiguration configuration = ShortcutWidgetService.loadShortcutWidget(this, appWidgetId);
        if (configuration != null) {
            hidden = configuration.isHidden();
            overwriteConfiguration(configuration);
        }
    }

    /**
     * Shows the chosen launchable's label, package name and icon, or placeholder text and no icon
     * when none is chosen; call it again whenever widgetLaunchable changes.
     */
    private void updateUi() {
        TextView launchableLabel = findViewById(R.id.shortcut_widget_activity_launchable_label);
        TextView launchablePackageName = findViewById(R.id.shortcut_widget_activity_launchable_package_name);
        ImageView launchableIcon = findViewById(R.id.shortcut_widget_activity_launchable_icon);

        if (widgetLaunchable != null) {
            launchableLabel.setText(widgetLaunchable.getLabel());
            launchablePackageName.setText(widgetLaunchable.getPackageName());
            launchableIcon.setImageDrawable(widgetLaunchable.getIcon(this));
        } else {
            launchableLabel.setText("选择打开的应用");
            launchablePackageName.setText("应用的包名");
            launchableIcon.setImageDrawable(null);
        }
    }

    @Override
    protected void onDestroy() {
        {
            // The preview bitmap is detached from its view before returning to the pool, so the
            // view no longer draws it; afterwards the pool drops everything it holds.
            PositionImageView preview = findViewById(R.id.shortcut_widget_activity_preview);
            Bitmap previewBitmap = preview.getBitmap();
            if (previewBitmap != null) {
                preview.setBitmap(this, null);
                bitmapPool.releaseBitmap(previewBitmap);
            }
        }

        ((BitmapView) findViewById(R.id.shortcut_widget_activity_background_image)).setImageBitmap(null);

        imageCacheList.clear();
        bitmapPool.dropAllBitmaps();

        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cancelled is set first so that leaving without confirming reports cancellation to the
        // widget host; finishConfiguration replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);

        // Order matters: the views and adapter must exist before loaded data is shown, and the
        // preview loads only once the data is in place.
        initializeInputs();
        initializeUi();
        initializeData();
        updateUi();

        // The preview starts on the background image when a saved configuration supplied one.
        if (imageCacheList.size() > 0) {
            switchPreviewImage(0);
        }
    }

    /**
     * Replaces the image list with the configuration's images while keeping the index rule: a
     * foreground is taken only when a background exists. The launchable is overwritten with
     * whatever the configuration holds, including null.
     */
    private void overwriteConfiguration(ShortcutWidgetConfiguration configuration) {
        imageCacheList = new ArrayList<>();
        LocalImage backgroundImage = configuration.getBackgroundImage();
        if (backgroundImage != null) {
            imageCacheList.add(new ImageCache(backgroundImage));

            LocalImage foregroundImage = configuration.getForegroundImage();
            if (foregroundImage != null) {
                imageCacheList.add(new ImageCache(foregroundImage));
            }
        }

        widgetLaunchable = configuration.getLaunchable();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request codes other than the four above are ignored.
        switch (requestCode) {
            case PICK_UP_PHOTOS:
                parseImagePickUpResult(resultCode, intent);
                break;
            case CROP_IMAGE:
                parseImageCropResult(resultCode, intent);
                break;
            case SELECT_LAUNCHABLE:
                parseLaunchablePickUpResult(resultCode, intent);
                break;
            case IMPORT_PRESET:
                parseImportPresetResult(resultCode, intent);
                break;
        }
    }

    /**
     * Loads the chosen preset by id and applies it only when it holds a shortcut configuration,
     * then refreshes the gallery, preview and launchable views; other preset types change nothing.
     */
    private void parseImportPresetResult(int resultCode, Intent intent) {
        if (resultCode != RESULT_OK) {
            return;
        }

        String presetId = intent.getStringExtra("minun.zte.axon30.myos_power_toys.common_ui.preset_id");

        PowerToysDatabase db = PowerToysDatabase.getInstance(this);
        WidgetPreset preset = db.loadPreset(this, UUID.fromString(presetId));
        if (preset != null && preset.getConfiguration() instanceof ShortcutWidgetConfiguration) {
            overwriteConfiguration((ShortcutWidgetConfiguration) preset.getConfiguration());

            imagesAdapter.notifyDataSetChanged();

            // switchPreviewImage clamps the old selection into the new list; for example,
            // selection 1 with a one-image preset shows index 0.
            switchPreviewImage(selectedIndex);

            updateUi();
        }
    }

    /**
     * First step of adding an image: the picked Uri is handed to the crop screen, whose result
     * arrives as CROP_IMAGE.
     */
    private void parseImagePickUpResult(int resultCode, Intent intent) {
        if (resultCode != RESULT_OK) {
            return;
        }

        Uri selectedImageUri = intent.getData();
        Intent cropIntent = new Intent(this, CropImageActivity.class);
        cropIntent.putExtra("minun.zte.axon30.myos_power_toys.common_ui.image_uri", selectedImageUri.toString());
        startActivityForResult(cropIntent, CROP_IMAGE);
    }

    private void parseImageCropResult(int resultCode, Intent intent) {
        if (resultCode != RESULT_OK) {
            return;
        }

        // The crop bounds come back as four floats, each defaulting to 0 when absent.
        String imageUri = intent.getStringExtra("minun.zte.axon30.myos_power_toys.common_ui.image_uri");
        float cropLeft = intent.getFloatExtra("minun.zte.axon30.myos_power_toys.common_ui.crop_left", 0);
        float cropTop = intent.getFloatExtra("minun.zte.axon30.myos_power_toys.common_ui.crop_top", 0);
        float cropRight = intent.getFloatExtra("minun.zte.axon30.myos_power_toys.common_ui.crop_right", 0);
        float cropBottom = intent.getFloatExtra("minun.zte.axon30.myos_power_toys.common_ui.crop_bottom", 0);

        Uri imageFileUri = Uri.parse(imageUri);
        ImageCache cache = new ImageCache(imageFileUri, cropLeft, cropTop, cropRight, cropBottom);

        // The foreground slot gets a default radius of 0.5 instead of 0.1. This happens either
        // when slot 1 is being replaced, or when the image is appended to a list that holds only
        // the background and so becomes index 1.
        if (replacingImageIndex == 1 || (replacingImageIndex == -1 && imageCacheList.size() == 1)) {
            cache.radius = 0.5f;
        }

        // A valid replace index overwrites that slot in place and keeps the selection there;
        // otherwise the image is appended and selected. For example, appending to a one-image list
        // selects index 1.
        if (replacingImageIndex != -1 && replacingImageIndex < imageCacheList.size()) {
            imageCacheList.remove(replacingImageIndex);
            imageCacheList.add(replacingImageIndex, cache);
            selectedIndex = replacingImageIndex;
        } else {
            imageCacheList.add(cache);
            selectedIndex = imageCacheList.size() - 1;
        }
        // Reset so the next crop result appends unless the replace button is pressed again.
        replacingImageIndex = -1;

        imagesAdapter.notifyDataSetChanged();
        switchPreviewImage(selectedIndex);
    }

    private void parseLaunchablePickUpResult(int resultCode, Intent intent) {
        if (resultCode != RESULT_OK) {
            return;
        }

        String packageName = intent.getStringExtra("minun.zte.axon30.myos_power_toys.common_ui.package_name");
        if (packageName == null) {
            return;
        }

        PowerToysDatabase db = PowerToysDatabase.getInstance(this);
        WidgetLaunchable launchable = db.getLaunchable(this, packageName);
        if (launchable == null) {
            return;
        }

        widgetLaunchable = launchable;
        updateUi();
    }

    /**
     * Opens a chooser over ACTION_GET_CONTENT for any image type, with a MediaStore ACTION_PICK
     * offered as an extra initial choice; the result arrives as PICK_UP_PHOTOS.
     */
    private void pickUpNewImage() {
        PowerToysLogger.L.info("Pick up new image for shortcut widget");

        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getContentIntent.setType("image/*");

        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        Intent chooser = Intent.createChooser(getContentIntent, "选择图片");
        Intent[] array = new Intent[1];
        array[0] = pickIntent;
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, array);

        startActivityForResult(chooser, PICK_UP_PHOTOS);
    }

    /**
     * Shows the image at index in the preview, loading its bitmap asynchronously through the pool
     * and rendering the background behind a foreground.
     */
    private void switchPreviewImage(int index) {
        // Out-of-range indexes are clamped: past the end goes to the last image, and below zero
        // goes to 0. With an empty list both steps give 0, which then falls into the clearing
        // branch.
        if (index >= imageCacheList.size()) {
            index = imageCacheList.size() - 1;
        }

        if (index < 0) {
            index = 0;
        }
        int previewIndex = index;

        PositionImageView preview = findViewById(R.id.shortcut_widget_activity_preview);
        BitmapView backgroundView = findViewById(R.id.shortcut_widget_activity_background_image);

        // Capturing the bumped version lets both callbacks below tell whether a newer switch has
        // started since this one.
        int version = ++nextPreviewVersion;
        {
            // The current preview bitmap goes back to the pool before the new one loads.
            Bitmap previewBitmap = preview.getBitmap();
            if (previewBitmap != null) {
                preview.setBitmap(null, null);
                bitmapPool.releaseBitmap(previewBitmap);
            }
        }
        selectedIndex = index;

        if (index < imageCacheList.size()) {
            ImageCache cache = imageCacheList.get(index);
            // The loader runs under the preview key; when a newer switch has started, it submits
            // null instead of decoding.
            bitmapPool.getBitmap("preview:" + cache.getBitmapId(), (bitmapId, submitter) -> {
                // check if the preview image is switched again, otherwise a wrong image may be set to the preview
                if (nextPreviewVersion != version) {
                    submitter.submitBitmap(bitmapId, null);
                } else {
                    submitter.submitBitmap(bitmapId, cache.getBitmap());
                }
            }, (bitmapId, bitmap) -> {
                // Stale completions are dropped. A null bitmap, from a superseded load or a failed
                // decode, clears the preview and resets its center to 0.5, 0.5 with radius 0.1.
                if (nextPreviewVersion != version) {
                    return;
                }

                findViewById(R.id.shortcut_widget_activity_replace_image).setVisibility(View.VISIBLE);

                if (bitmap != null) {
                    preview.setBitmap(this, bitmap);
                    preview.setCenter(cache.centerX, cache.centerY, cache.radius);

                    // A background in the preview needs no separate background view; a foreground
                    // preview renders image 0 behind it.
                    if (previewIndex == 0) {
                        preview.setMode(PositionImageView.Mode.BACKGROUND);
                        backgroundView.setImageBitmap(null);
                    } else {
                        preview.setMode(PositionImageView.Mode.FOREGROUND);

                        ImageCache backgroundCache = imageCacheList.get(0);

                        PowerToysLogger.L.info("test");
                        // The background is rendered with COVER at the background view's current
                        // width and height, keyed by the background image's bitmap id.
                        backgroundView.updateBitmap("background:" + backgroundCache.getBitmapId(), (backgroundBitmapId, submitter) -> {
                            Bitmap backgroundBitmap = LocalImage.getBitmapSync(
                                    this,
                                    backgroundCache.getBitmap(),
                                    backgroundCache.centerX,
                                    backgroundCache.centerY,
                                    backgroundCache.radius,
                                    backgroundView.getWidth(),
                                    backgroundView.getHeight(),
                                    LocalImage.Mode.COVER, 0);
                            PowerToysLogger.L.info("test2");
                            submitter.submitBitmap(backgroundBitmapId, backgroundBitmap);
                        });
                    }
                } else {
                    backgroundView.setImageBitmap(null);
                    preview.setBitmap(null, null);
                    preview.setCenter(0.5f, 0.5f, 0.1f);
                }
            });
        } else {
            // With no image to show, the replace button is hidden and the preview and background
            // are cleared to the default center.
            findViewById(R.id.shortcut_widget_activity_replace_image).setVisibility(View.INVISIBLE);

            backgroundView.setImageBitmap(null);
            preview.setBitmap(null, null);
            preview.setCenter(0.5f, 0.5f, 0.1f);
        }
    }

    /**
     * Removes only the last image, which keeps the background at 0 and the foreground at 1. If the
     * removed image was selected, the preview moves to the previous index, and switchPreviewImage
     * clamps that to 0.
     */
    private void removeImage(int index) {
        if (index < 0 || index >= imageCacheList.size()) {
            return;
        }

        if (index != imageCacheList.size() - 1) {
            return;
        }

        imageCacheList.remove(index);
        if (selectedIndex == index) {
            switchPreviewImage(index - 1);
        }

        imagesAdapter.notifyDataSetChanged();
    }

    /**
     * Saves the chosen images and reports them to the callback on the main thread; a null
     * background always means failure. For the two early checks, the callback runs synchronously
     * before this method returns.
     */
    private void validateConfiguration(ValidateCallback callback) {
        if (imageCacheList.size() == 0) {
            Toast.makeText(this, "请选择至少一张图片", Toast.LENGTH_SHORT).show();

            callback.callbackImages(null, null);

            return;
        }

        if (widgetLaunchable == null) {
            Toast.makeText(this, "需要启动的目标", Toast.LENGTH_SHORT).show();

            callback.callbackImages(null, null);

            return;
        }

        // The worker saves a copy of the list, which the screen may change meanwhile.
        List<ImageCache> imageCaches = new ArrayList<>(imageCacheList);
        (new Thread(() -> {
            // Image saving runs on a worker thread; each image is saved with its uuid, source uri,
            // crop box and center and radius.
            LocalImage backgroundImage;
            try {
                ImageCache cache = imageCaches.get(0);
                backgroundImage = LocalImage.saveLocalImage(
                        this,
                        cache.uuid,
                        cache.uri,
                        cache.cropLeft, cache.cropTop, cache.cropRight, cache.cropBottom,
                        cache.centerX, cache.centerY, cache.radius);
            } catch (FileNotFoundException e) {
                // If the background's file is missing, the whole list is cleared and failure is
                // reported.
                runOnUiThread(() -> Toast.makeText(this, "已删除丢失的图片，请重新确认", Toast.LENGTH_SHORT).show());

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    imageCacheList.clear();
                    imagesAdapter.notifyDataSetChanged();
                    callback.callbackImages(null, null);
                });

                return;
            }

            LocalImage foregroundImage = null;
            if (imageCaches.size() > 1) {
                try {
                    ImageCache cache = imageCaches.get(1);
                    foregroundImage = LocalImage.saveLocalImage(
                            this,
                            cache.uuid,
                            cache.uri,
                            cache.cropLeft, cache.cropTop, cache.cropRight, cache.cropBottom,
                            cache.centerX, cache.centerY, cache.radius);
                } catch (FileNotFoundException e) {
                    // A missing foreground file removes only the foreground before failure is
                    // reported.
                    runOnUiThread(() -> Toast.makeText(this, "已删除丢失的图片，请重新确认", Toast.LENGTH_SHORT).show());

                    runOnUiThread(() -> {
                        removeImage(1);
                        callback.callbackImages(null, null);
                    });

                    return;
                }
            }

            LocalImage finalBackgroundImage = backgroundImage;
            LocalImage finalForegroundImage = foregroundImage;
            // Both results are posted to the main thread, where the callback may touch views and
            // finish the activity.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> callback.callbackImages(finalBackgroundImage, finalForegroundImage));
        })).start();
    }

    /**
     * Validates and saves, then stores the configuration for this widget and returns RESULT_OK
     * with the widget id, which tells the host that the widget can be placed.
     */
    private void finishConfiguration() {
        Toast.makeText(this, "保存中，请稍候", Toast.LENGTH_SHORT).show();

        validateConfiguration((backgroundImage, foregroundImage) -> {
            if (backgroundImage == null) {
                return;
            }

            ShortcutWidgetService.saveShortcutWidgetConfiguration(
                    this,
                    appWidgetId,
                    hidden,
                    backgroundImage,
                    foregroundImage,
                    widgetLaunchable);

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        });
    }

    /**
     * Receives the saved images; a null background signals that validation or saving failed.
     */
    private interface ValidateCallback {
        void callbackImages(LocalImage backgroundImage, LocalImage foregroundImage);
    }

    /**
     * Editable image entry: either a freshly cropped pick, with no uuid and a crop box set, or an
     * entry loaded from a saved LocalImage, with a uuid and a zero crop box.
     */
    private class ImageCache {
        private UUID uuid;
        private final Uri uri;
        private final float cropLeft;
        private final float cropTop;
        private final float cropRight;
        private final float cropBottom;
        private float centerX;
        private float centerY;
        private float radius;

        /**
         * New picks start centered at 0.5, 0.5 with radius 0.1.
         */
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
         * The center and radius carry over from the saved image, so a reloaded configuration
         * previews as it was saved.
         */
        public ImageCache(LocalImage localImage) {
            this.uuid = localImage.getUuid();
            this.uri = localImage.getUri();
            this.cropLeft = 0f;
            this.cropTop = 0f;
            this.cropRight = 0f;
            this.cropBottom = 0f;
            this.centerX = localImage.getCenterX();
            this.centerY = localImage.getCenterY();
            this.radius = localImage.getRadius();
        }

        /**
         * Pool cache key built from the uri plus the crop box, center and radius; moving or
         * resizing therefore changes the key, and older cached bitmaps are not reused.
         */
        public String getBitmapId() {
            return this.uri.toString()
                    + "?left=" + this.cropLeft
                    + "&top=" + this.cropTop
                    + "&right=" + this.cropRight
                    + "&bottom=" + this.cropBottom
                    + "&centerX=" + this.centerX
                    + "&centerY=" + this.centerY
                    + "&radius=" + this.radius;
        }

        /**
         * Without a uuid, the source is cropped with the stored box; with one, the uri is decoded
         * as is. A missing file is logged and null is returned, which callers treat as no bitmap.
         */
        public Bitmap getBitmap() {
            Bitmap bitmap = null;
            try {
                if (uuid == null) {
                    bitmap = BitmapApi.getCroppedImage(ShortcutWidgetActivity.this, uri, cropLeft, cropTop, cropRight, cropBottom);
                } else {
                    bitmap = BitmapApi.decodeStream(getContentResolver().openInputStream(uri));
                }
            } catch (FileNotFoundException e) {
                PowerToysLogger.L.error("Image[" + uri.toString() + "] not found");
            }

            return bitmap;
        }
    }
}
