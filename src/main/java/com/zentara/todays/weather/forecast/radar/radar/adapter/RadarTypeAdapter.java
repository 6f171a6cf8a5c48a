/*
 * Lists radar types as menu rows. The row whose type matches selectedType gets its active icon,
 * active background and black text; every other row gets its normal icon and white text. A tap
 * passes the row's RadarType to the DropMenuListener. The adapter never changes selectedType on
 * its own, so the owner must call setSelectedType to move the highlight.
 */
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

public class RadarTypeAdapter extends RecyclerView.Adapter<RadarTypeAdapter.RadarTypeViewHolder> {
    private List<RadarType> types;
    private DropMenuListener listener;
    private String selectedType;

    private Context context;

    public RadarTypeAdapter(Context context, List<RadarType> types, DropMenuListener listener, String selectedType) {
        this.context = context;
        this.types = types;
        this.listener = listener;
        this.selectedType = selectedType;
    }

    /**
     * Rebinds every row because both the previously highlighted row and the new one change. A null
     * or unmatched value leaves no row highlighted.
     */
    public void setSelectedType(String selectedType) {
        this.selectedType = selectedType;
        notifyDataSetChanged();
    }

    @Override
    public RadarTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_drop, parent, false);
        return new RadarTypeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RadarTypeViewHolder holder, int position) {

        final RadarType radarType = types.get(position);

        holder.titleView.setText(radarType.title);

        // Highlight the currently selected radar type
        if (radarType.type.equalsIgnoreCase(selectedType)) {
            holder.iconView.setImageResource(radarType.iconActive);
            holder.itemContainer.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            holder.iconView.setImageResource(radarType.icon);
            holder.itemContainer.setBackgroundResource(R.drawable.bg_item_drop_radar);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
        }

        // A new listener is set on every bind, so a recycled holder always reports the RadarType
        // now at its position rather than an earlier one.
        holder.itemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onTypeSelected(radarType);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so a single view type is returned.
        return 0;
    }

    public class RadarTypeViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView titleView;
        ViewGroup itemContainer;

        /**
         * Looks up the three child views once, when the holder is created, so binding only sets
         * their content.
         */
        public RadarTypeViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_type_map_radar);
            iconView = itemView.findViewById(R.id.iv_type_map_radar);
            itemContainer = itemView.findViewById(R.id.view_type_radar_item);
        }
    }

    @Override
    public int getItemCount() {
        return types.size();
    }
}
