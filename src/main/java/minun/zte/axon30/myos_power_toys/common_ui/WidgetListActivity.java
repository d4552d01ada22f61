/*
 * Lists every stored widget configuration and opens a widget's own screen when its row is tapped.
 * The data is kept current in two ways: onResume reloads the full list, and a listener registered
 * with PowerToysDatabase reloads it whenever a configuration changes. That listener also marks the
 * changed widget's cached icon dirty. Row icons come from a shared BitmapPool under the key
 * "icon:" plus the widget id, the same key the listener invalidates. onDestroy removes the
 * listener before it clears the list and drops the pool, and updateUi switches between the list
 * and an empty-state view according to the item count.
 */
package minun.zte.axon30.myos_power_toys.common_ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import minun.zte.axon30.myos_power_toys.PowerToysDatabase;
import minun.zte.axon30.myos_power_toys.R;
import minun.zte.axon30.myos_power_toys.model.WidgetConfiguration;
import minun.zte.axon30.myos_power_toys.model.WidgetConfigurationListener;
import minun.zte.axon30.myos_power_toys.utility.BitmapPool;
import minun.zte.axon30.myos_power_toys.view.BitmapView;

public class WidgetListActivity extends Activity {
    RecyclerView.Adapter configurationAdapter;
    private List<WidgetConfiguration> configurationList;
    /**
     * Kept in a field so the same instance can be removed from the database in onDestroy.
     */
    private WidgetConfigurationListener widgetConfigurationListener;
    private BitmapPool bitmapPool;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initializeData();
        initializeUi();
    }

    private void initializeData() {
        bitmapPool = new BitmapPool();

        // Reads configurationAdapter, which initializeUi assigns right after this method, so the
        // listener relies on onCreate finishing both steps before any change is reported.
        widgetConfigurationListener = (id) -> {
            // The pool is set to null in onDestroy; this check skips the invalidation once the
            // pool has been released.
            if(bitmapPool != null)
                bitmapPool.markBitmapDirty("icon:" + id);

            // Reloads the whole list rather than one row, so added and removed widgets are picked
            // up as well.
            configurationList = PowerToysDatabase
                .getInstance(this)
                .getAllWidgetList(this, false);
            configurationAdapter.notifyDataSetChanged();
            updateUi();
        };
        PowerToysDatabase
            .getInstance(this)
            .addWidgetConfigurationListener(widgetConfigurationListener);
    }

    private void initializeUi() {
        getActionBar().setElevation(0);
        setContentView(R.layout.widget_list_activity);

        final RecyclerView recyclerView = findViewById(R.id.widget_list_activity_list);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        configurationAdapter = new RecyclerView.Adapter() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder viewHolder = new RecyclerView.ViewHolder(
                    LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.widget_list_activity_item, parent, false)) {
                };

                ((BitmapView) viewHolder.itemView.findViewById(R.id.widget_list_item_icon))
                    .setBitmapPool(bitmapPool);

                return viewHolder;
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                final WidgetConfiguration widgetConfiguration = configurationList.get(position);
                // Set again on every bind so a recycled row opens the configuration now at its
                // position.
                holder.itemView.findViewById(R.id.widget_list_item)
                    .setOnClickListener(v -> widgetConfiguration.openWidgetActivity(WidgetListActivity.this));

                ((BitmapView) holder.itemView.findViewById(R.id.widget_list_item_icon))
                    .updateBitmap("icon:" + widgetConfiguration.getId(), (cacheKey, submitter) -> {
                        // The key built here must match the one marked dirty in the listener;
                        // changing only one of the two formats would leave edited widgets showing
                        // their old icons.
                        submitter.submitBitmap(
                            cacheKey,
                            widgetConfiguration.getIcon(WidgetListActivity.this, bitmapPool, 64, 64));
                    });

                ((TextView) holder.itemView.findViewById(R.id.image_widget_list_item_title))
                    .setText(widgetConfiguration.getTitle());

                ((TextView) holder.itemView.findViewById(R.id.image_widget_list_item_subtitle))
                    .setText(widgetConfiguration.getSubtitle());
            }

            @Override
            public int getItemCount() {
                return configurationList.size();
            }
        };

        recyclerView.setAdapter(configurationAdapter);
    }

    @Override
    protected void onDestroy() {
        // Removed first, so no change callback runs against the list and pool that are torn down
        // below.
        PowerToysDatabase
            .getInstance(this)
            .removeWidgetConfigurationListener(widgetConfigurationListener);
        widgetConfigurationListener = null;
        configurationList.clear();
        configurationAdapter.notifyDataSetChanged();
        bitmapPool.dropAllBitmaps();
        bitmapPool = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        configurationList = PowerToysDatabase
            .getInstance(this)
            .getAllWidgetList(this, false);
        configurationAdapter.notifyDataSetChanged();
        // Called after each resume reload, so the empty view is chosen whenever the list has no
        // entries.
        updateUi();
    }

    private void updateUi() {
        if(configurationList.size() > 0) {
            findViewById(R.id.widget_list_activity_list).setVisibility(View.VISIBLE);
            // INVISIBLE keeps each view's layout space, so switching between the list and the
            // empty view does not move the rest of the screen.
            findViewById(R.id.widget_list_activity_empty).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.widget_list_activity_list).setVisibility(View.INVISIBLE);
            findViewById(R.id.widget_list_activity_empty).setVisibility(View.VISIBLE);
        }
    }
}
