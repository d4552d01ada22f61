/*
 * Lists every launchable app known to the database and returns the package name of the row the
 * user taps. onCreate builds the RecyclerView and its adapter once. onResume reloads the list from
 * PowerToysDatabase and refreshes the adapter, so changes made while the activity was in the
 * background show up on return. A tap puts the package name into a RESULT_OK intent and finishes;
 * leaving any other way keeps the RESULT_CANCELED set in onCreate.
 */
package minun.zte.axon30.myos_power_toys.common_ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Outline;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import minun.zte.axon30.myos_power_toys.PowerToysDatabase;
import minun.zte.axon30.myos_power_toys.R;
import minun.zte.axon30.myos_power_toys.model.WidgetLaunchable;

public class LaunchableListActivity extends Activity {
    /**
     * Assigned only in onResume, while the adapter reads it for the count and for binding. It must
     * therefore be loaded before the list's first layout, which the lifecycle provides because
     * onResume runs before the first frame is drawn.
     */
    private List<WidgetLaunchable> widgetLaunchableList;
    private RecyclerView.Adapter launchableAdapter;

    /**
     * Result extra key holding the chosen package name as a string.
     */
    public static final String PACKAGE_NAME = "minun.zte.axon30.myos_power_toys.common_ui.package_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default result, so backing out tells the caller that nothing was picked.
        setResult(RESULT_CANCELED);
        getActionBar().setElevation(0);
        setContentView(R.layout.app_list_activity);
        initializeListView();
    }

    private void initializeListView() {
        final RecyclerView recyclerView = findViewById(R.id.app_list_activity_list);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        launchableAdapter = new RecyclerView.Adapter() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder viewHolder = new RecyclerView.ViewHolder(
                    LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.app_list_activity_item, parent, false)) {
                };

                ImageView icon = viewHolder.itemView.findViewById(R.id.app_list_item_icon);
                // Clips each icon to a rounded rectangle whose corner radius is 16dp in pixels,
                // for example 16 × 3.0 density = 48 px; the setClipToOutline call below is what
                // makes the drawn image follow this outline.
                icon.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), 16f * displayMetrics.density);
                    }
                });
                icon.setClipToOutline(true);

                return viewHolder;
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                final WidgetLaunchable launchable = widgetLaunchableList.get(position);
                // The listener is set again on every bind because holders are recycled, and the
                // captured launchable has to match the row's current position.
                holder.itemView.findViewById(R.id.app_list_item)
                    .setOnClickListener(v -> {
                        Intent intent = new Intent();
                        intent.putExtra(PACKAGE_NAME, launchable.getPackageName());
                        setResult(RESULT_OK, intent);
                        finish();
                    });

                ((ImageView) holder.itemView.findViewById(R.id.app_list_item_icon))
                    .setImageDrawable(launchable.getIcon(LaunchableListActivity.this));

                ((TextView) holder.itemView.findViewById(R.id.app_list_item_title))
                    .setText(launchable.getLabel());

                ((TextView) holder.itemView.findViewById(R.id.app_list_item_subtitle))
                    .setText(launchable.getPackageName());
            }

            @Override
            public int getItemCount() {
                return widgetLaunchableList.size();
            }
        };

        recyclerView.setAdapter(launchableAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        widgetLaunchableList = PowerToysDatabase
            .getInstance(this)
            .getAllLaunchableList(this);

        // A full refresh, since the newly loaded list may differ in size and order from the one
        // shown before.
        launchableAdapter.notifyDataSetChanged();
    }
}
