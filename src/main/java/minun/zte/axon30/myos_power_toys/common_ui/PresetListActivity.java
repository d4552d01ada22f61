/*
 * Lists the stored presets of one type and returns the UUID of the preset the user taps. The type
 * comes from the PRESET_TYPE extra and is passed to PowerToysDatabase each time onResume reloads
 * the list. Row icons are drawn by BitmapView instances that share one BitmapPool and are keyed by
 * preset UUID, so an icon built once is reused when rows are bound again. onDestroy empties the
 * adapter and then drops the pool's bitmaps. No result is set until a tap, so backing out leaves
 * the activity's default canceled result.
 */
package minun.zte.axon30.myos_power_toys.common_ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.UUID;

import minun.zte.axon30.myos_power_toys.PowerToysDatabase;
import minun.zte.axon30.myos_power_toys.R;
import minun.zte.axon30.myos_power_toys.model.WidgetConfiguration;
import minun.zte.axon30.myos_power_toys.model.WidgetPreset;
import minun.zte.axon30.myos_power_toys.utility.BitmapPool;
import minun.zte.axon30.myos_power_toys.view.BitmapView;

public class PresetListActivity extends Activity {
    private List<WidgetPreset> widgetPresetList;
    /**
     * Null when the starting intent has no PRESET_TYPE extra; it is handed to the database query
     * unchanged.
     */
    private String presetType;
    private RecyclerView.Adapter presetAdapter;
    /**
     * Shared by every row's icon view. It is created at the start of onCreate because
     * onCreateViewHolder gives it to each BitmapView.
     */
    private BitmapPool bitmapPool;

    public static final String PRESET_TYPE = "minun.zte.axon30.myos_power_toys.common_ui.preset_type";
    public static final String PRESET_ID = "minun.zte.axon30.myos_power_toys.common_ui.preset_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bitmapPool = new BitmapPool();

        presetType = getIntent().getStringExtra(PRESET_TYPE);

        getActionBar().setElevation(0);
        setContentView(R.layout.preset_list_activity);
        initializeListView();
    }

    @Override
    protected void onDestroy() {
        // The list is emptied and the adapter notified before the bitmaps are dropped, so no bound
        // row still points at an icon that is being released.
        widgetPresetList.clear();
        presetAdapter.notifyDataSetChanged();
        bitmapPool.dropAllBitmaps();
        super.onDestroy();
    }

    private void initializeListView() {
        final RecyclerView recyclerView = findViewById(R.id.preset_list_activity_list);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        presetAdapter = new RecyclerView.Adapter() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder viewHolder = new RecyclerView.ViewHolder(
                    LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.preset_list_activity_item, parent, false)) {
                };

                ((BitmapView) viewHolder.itemView.findViewById(R.id.preset_list_item_icon))
                    .setBitmapPool(bitmapPool);

                return viewHolder;
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                // Position indexes straight into the list loaded in onResume, so the adapter's
                // count and this list must stay in step.
                final WidgetPreset widgetPreset = widgetPresetList.get(position);
                final WidgetConfiguration configuration = widgetPreset.getConfiguration();

                // Set again on every bind so the tapped row always reports the preset now at its
                // position.
                holder.itemView.findViewById(R.id.preset_list_item)
                    .setOnClickListener(v -> finishPickUp(widgetPreset));

                ((BitmapView) holder.itemView.findViewById(R.id.preset_list_item_icon))
                    .updateBitmap("icon:" + widgetPreset.getUuid().toString(), (cacheKey, submitter) -> {
                        // The loader gets the cache key and a submitter and sends back the icon
                        // under that same key. The size is 64dp in pixels, for example 64 × 2.75
                        // density = 176 px square.
                        DisplayMetrics metrics = getResources().getDisplayMetrics();
                        int size = Math.round(64f * metrics.density);
                        submitter.submitBitmap(
                            cacheKey,
                            configuration.getIcon(PresetListActivity.this, null, size, size));
                    });

                ((TextView) holder.itemView.findViewById(R.id.preset_list_item_title))
                    .setText(configuration.getTitle());

                ((TextView) holder.itemView.findViewById(R.id.preset_list_item_subtitle))
                    .setText(configuration.getSubtitle());
            }

            @Override
            public int getItemCount() {
                return widgetPresetList.size();
            }
        };

        recyclerView.setAdapter(presetAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading here rather than in onCreate picks up presets added or changed while another
        // screen was on top. The adapter already exists from onCreate, so the notify below is
        // valid.
        widgetPresetList = PowerToysDatabase
            .getInstance(this)
            .getAllPresetList(this, presetType, false);

        presetAdapter.notifyDataSetChanged();
    }

    private void finishPickUp(WidgetPreset widgetPreset) {
        // The result carries the UUID as a string; a caller that needs a UUID parses it back with
        // UUID.fromString.
        UUID presetUuid = widgetPreset.getUuid();

        Intent intent = new Intent();
        intent.putExtra(
            PRESET_ID,
            presetUuid.toString());
        setResult(RESULT_OK, intent);
        finish();
    }
}
