/*
 * Drop-down panel that shows radar types in a two-column grid and stores the chosen type in
 * preferences. Construction inflates the layout, loads the types and the saved selection, then
 * builds the adapter. A tap in the list reaches onTypeSelected here, which saves the type, moves
 * the highlight and then forwards the type to the RadarTypeListener given at construction.
 */
package com.zentara.todays.weather.forecast.radar.radar.dropmenu;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.base.BaseFrameLayout;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.helper.util.RadarTypeRepository;
import com.zentara.todays.weather.forecast.radar.models.radar.RadarType;
import com.zentara.todays.weather.forecast.radar.radar.RadarTypeListener;
import com.zentara.todays.weather.forecast.radar.radar.adapter.RadarTypeAdapter;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class RadarDropMenuView extends BaseFrameLayout implements DropMenuListener {

    private RadarTypeListener listener;
    private Context context;
    private View rootView;
    private String selectedType = "";
    private RadarTypeAdapter adapter;
    private List<RadarType> types = new ArrayList<>();
    private RecyclerView recyclerView;

    public RadarDropMenuView(Context context, RadarTypeListener listener) {
        super(context);
        this.listener = listener;
        this.context = context;
        initView();
    }

    public void initView() {

        rootView = LayoutInflater.from(context).inflate(R.layout.subview_drop_menu, null);
        addView(rootView);

        loadTypes();
        refresh();
    }

    /**
     * Clears the list before adding, so repeated calls do not duplicate entries. When nothing has
     * been saved, the first type is chosen and saved; an empty type list makes types.get(0) throw
     * IndexOutOfBoundsException.
     */
    private void loadTypes() {
        types.clear();
        types.addAll(RadarTypeRepository.getRadarTypes(context));
        selectedType = PreferenceHelper.getRadarType(context);
        // Fall back to the first type when none has been saved yet
        if (selectedType.isEmpty()) {
            selectedType = types.get(0).type;
            PreferenceHelper.setRadarType(context, selectedType);
        }

    }

    @Override
    protected void refresh() {
        // Builds a fresh adapter on each call, sharing this view's types list and passing this
        // view as its DropMenuListener.
        adapter = new RadarTypeAdapter(context, types, this, selectedType);

        recyclerView = rootView.findViewById(R.id.rv_drop_menu);
        // Two columns, so six types, for example, fill three rows.
        GridLayoutManager manager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onTypeSelected(RadarType type) {
        // Without a network connection only a toast is shown, and the saved type, highlight and
        // listener are left unchanged.
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
        } else {
            // The type is persisted, then re-highlighted, then passed to the outer listener.
            selectedType = type.type;
            PreferenceHelper.setRadarType(context, selectedType);
            adapter.setSelectedType(selectedType);
            listener.onTypeSelected(type);
        }
    }
}
