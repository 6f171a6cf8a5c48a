package com.zentara.todays.weather.forecast.radar.radar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.models.radar.RadarType;
import com.zentara.todays.weather.forecast.radar.radar.dropmenu.DropMenuListener;

import java.util.List;

/**
 * Lists the radar types in the drop menu, highlights the selected one and reports taps to the
 * listener.
 */
public class RadarTypeAdapter extends RecyclerView.Adapter<RadarTypeAdapter.RadarTypeViewHolder> {
    private List<RadarType> types;
    private DropMenuListener listener;
    /**
     * Compared to each item's type ignoring case, so "Rain" and "rain" both count as selected.
     */
    private String selectedType;

    private Context context;

    public RadarTypeAdapter(Context con, List<RadarType> types, DropMenuListener list, String id) {
        this.context = con;
        this.types = types;
        this.listener = list;
        this.selectedType = id;
    }

    /**
     * Redraws every item because both the old and the new selection need new styling.
     */
    public void setSelectedType(String id) {
        this.selectedType = id;
        notifyDataSetChanged();
    }

    @Override
    public RadarTypeViewHolder onCreateViewHolder(ViewGroup root, int type) {
        View root_view = LayoutInflater.from(root.getContext()).inflate(R.layout.item_menu_drop, root, false);
        return new RadarTypeViewHolder(root_view);
    }

    @Override
    public void onBindViewHolder(RadarTypeViewHolder root, int position) {

        // Each item sets both branches of icon, background and colour, so a recycled holder never
        // keeps the previous row's styling.
        final RadarType radarType = types.get(position);

        root.titleView.setText(radarType.title);

        // Highlight the currently selected radar type
        if (radarType.type.equalsIgnoreCase(selectedType)) {
            root.iconView.setImageResource(radarType.iconActive);
            root.itemContainer.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
            root.titleView.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            root.iconView.setImageResource(radarType.icon);
            root.itemContainer.setBackgroundResource(R.drawable.bg_item_drop_radar);
            root.titleView.setTextColor(context.getResources().getColor(R.color.white));
        }

        root.itemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // radarType is final so the click reports the item bound at this moment, not a
                // later position.
                listener.onTypeSelected(radarType);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Only one layout is used, so every position shares view type 0.
        return 0;
    }

    public class RadarTypeViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView titleView;
        ViewGroup itemContainer;

        public RadarTypeViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_type_map_radar);
            iconView = (ImageView) itemView.findViewById(R.id.iv_type_map_radar);
            itemContainer = (ViewGroup) itemView.findViewById(R.id.view_type_radar_item);
        }
    }

    @Override
    public int getItemCount() {
        return types.size();
    }
}
