/*
 * Imports widgets from a file opened through an ACTION_VIEW intent and shows them in a small
 * window, with a horizontal thumbnail strip and a large preview. initializeInputs copies the
 * content into an app-private file on a background thread and reads that file as a ZIP through
 * WidgetApi.importWidgets. It then posts the resulting configurations back to the main thread,
 * where they are added to widgetList and the first one is previewed. initializeUi must run after
 * initializeInputs because it uses the pool and the list that method creates. Tapping a thumbnail
 * switches the preview, and the confirm button only closes the activity.
 */
package minun.zte.axon30.myos_power_toys.common_ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import minun.zte.axon30.myos_power_toys.PowerToysLogger;
import minun.zte.axon30.myos_power_toys.R;
import minun.zte.axon30.myos_power_toys.model.WidgetConfiguration;
import minun.zte.axon30.myos_power_toys.utility.BitmapPool;
import minun.zte.axon30.myos_power_toys.utility.StreamApi;
import minun.zte.axon30.myos_power_toys.utility.WidgetApi;
import minun.zte.axon30.myos_power_toys.view.BitmapView;

public class WidgetImportActivity extends Activity {
    private List<WidgetConfiguration> widgetList;
    /**
     * Clamped index of the widget shown in the preview, updated by every switchPreviewImage call.
     */
    private int selectedIndex;
    private RecyclerView.Adapter widgetsAdapter;
    /**
     * One pool shared by the preview and all thumbnail views; it is dropped and set to null in
     * onDestroy.
     */
    private BitmapPool bitmapPool;

    private void initializeInputs() {
        bitmapPool = new BitmapPool();
        widgetList = new ArrayList<>();

        final Intent intent = getIntent();
        // Any other action leaves widgetList empty, so the window opens with nothing to preview.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            final Uri uri = intent.getData();
            // Only the last path segment of the URI is kept, and it becomes the name of the
            // private copy under getFilesDir().
            final File file = new File(uri.getPath());
            final String fileName = file.getName();
            // Shown before the thread starts, so the user gets feedback while copying and parsing
            // run off the main thread.
            Toast.makeText(this, "导入中，请稍候", Toast.LENGTH_SHORT).show();
            new Thread(() -> {
                try {
                    // The stream is copied to a real file first because ZipFile opens a file path,
                    // not a stream.
                    StreamApi.pipeStream(getContentResolver().openInputStream(uri), openFileOutput(fileName, MODE_PRIVATE));
                    final List<WidgetConfiguration> widgetConfigurationList = WidgetApi.importWidgets(
                        this,
                        new ZipFile(getFilesDir() + "/" + fileName));
                    // Results are posted to the main looper because widgetList and the adapter
                    // belong to the UI. onCreate itself runs on the main thread, so this runnable
                    // cannot run before initializeUi has assigned widgetsAdapter.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        for (WidgetConfiguration configuration : widgetConfigurationList)
                            widgetList.add(configuration);
                        widgetsAdapter.notifyDataSetChanged();
                        switchPreviewImage(0);
                    });
                } catch (IOException e) {
                    // An IOException from copying or from opening the ZIP is logged. A short
                    // failure toast is then shown and the activity closes, both on the main
                    // thread.
                    PowerToysLogger.L.error("Failed to open file");
                    PowerToysLogger.L.error(e);

                    new Handler(Looper.getMainLooper()).post(() -> {
                        Toast.makeText(this, "导入失败", Toast.LENGTH_SHORT).show();
                        finish();
                    });
                }
            }).start();
        }
    }

    private void initializeUi() {
        setContentView(R.layout.widget_import_activity);

        final float density = getResources().getDisplayMetrics().density;
        final WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.x = 0;
        layoutParams.y = 0;
        // Sizes the window to 270 × 480 dp in pixels at offset zero; at a density of 2.75 that is
        // 743 × 1320 px.
        layoutParams.width = Math.round(270f * density);
        layoutParams.height = Math.round(480f * density);
        getWindow().setAttributes(layoutParams);

        findViewById(R.id.widget_import_activity_confirm)
            .setOnClickListener(v -> finish());

        ((BitmapView) findViewById(R.id.widget_import_activity_preview))
            .setBitmapPool(bitmapPool);

        final RecyclerView galleryView = findViewById(R.id.widget_import_activity_gallery_view);
        final LinearLayoutManager galleryViewLayoutManager = new LinearLayoutManager(this);
        galleryViewLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        galleryView.setLayoutManager(galleryViewLayoutManager);

        widgetsAdapter = new RecyclerView.Adapter() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder viewHolder = new RecyclerView.ViewHolder(
                    LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.widget_activity_image, parent, false)) {
                };
                ((BitmapView) viewHolder.itemView.findViewById(R.id.widget_image_content))
                    .setBitmapPool(bitmapPool);
                return viewHolder;
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                final BitmapView contentView = holder.itemView.findViewById(R.id.widget_image_content);
                contentView
                    .setOnClickListener(v -> switchPreviewImage(position));

                // Thumbnails are cached by position and built at a fixed 64 × 64 pixels, not
                // scaled by density. Because the key depends only on position, the cache relies on
                // each position keeping its widget.
                contentView.updateBitmap(
                    "thumbnail:" + position, (cacheKey, submitter) ->
                        submitter.submitBitmap(
                            cacheKey,
                            widgetList.get(position).getIcon(WidgetImportActivity.this, null, 64, 64)));

                final ImageButton removeButton = holder.itemView.findViewById(R.id.widget_image_remove);
                // The remove button is hidden but still takes up its space, so every thumbnail
                // keeps the same layout.
                removeButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public int getItemCount() {
                return widgetList.size();
            }
        };

        galleryView.setAdapter(widgetsAdapter);

        // Usually false on a fresh start because the import fills the list later; in that case the
        // posted callback previews index 0 itself.
        if (widgetList.size() > 0)
            switchPreviewImage(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initializeInputs();
        initializeUi();
    }

    @Override
    protected void onDestroy() {
        // The list is emptied and the adapter notified before the pool is dropped, so no thumbnail
        // stays bound while its bitmap is released.
        widgetList.clear();
        widgetsAdapter.notifyDataSetChanged();
        bitmapPool.dropAllBitmaps();
        bitmapPool = null;
        super.onDestroy();
    }

    private void switchPreviewImage(int index) {
        final BitmapView bitmapView = findViewById(R.id.widget_import_activity_preview);

        // Clamps the index into range. With 3 widgets, 5 becomes 2. With none, 0 becomes -1 and
        // then 0 again, and the check below skips the update, so the preview stays as it was.
        if (index >= widgetList.size())
            index = widgetList.size() - 1;

        if (index < 0)
            index = 0;

        selectedIndex = index;

        if (index < widgetList.size()) {
            // Copied into a final local because the lambda cannot capture the parameter after it
            // has been reassigned.
            final int value = index;
            bitmapView.updateBitmap(
                "preview:" + index, (cacheKey, submitter) ->
                    submitter.submitBitmap(
                        cacheKey,
                        widgetList.get(value).getIcon(WidgetImportActivity.this, bitmapPool, 256, 256)));
        }
    }
}
