/*
 * Builds a drop-down radar menu as a two-column grid, loads the available radar types and the
 * stored selection, and receives row taps from the adapter. The constructor's order matters: the
 * layout is inflated, then the types and the stored selection are loaded, and only then is the
 * adapter created, because the adapter is given the selection at construction. A tap is accepted
 * only while the network is connected. When it is accepted, the choice is saved, the adapter
 * redraws and the outer RadarTypeListener is told.
 */
package com.selvovan.liveweatherradar.forecast.accurate.radar.menu;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.utility.UtilsLib;
import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.base.BaseWidget;
import com.selvovan.liveweatherradar.forecast.accurate.database.PreferenceHelper;
import com.selvovan.liveweatherradar.forecast.accurate.d.radar.RadarFacade;
import com.selvovan.liveweatherradar.forecast.accurate.models.radar.RadarType;
import com.selvovan.liveweatherradar.forecast.accurate.radar.RadarTypeListener;
import com.selvovan.liveweatherradar.forecast.accurate.radar.adapter.RadarMenuAdapter;

import java.util.ArrayList;
import java.util.List;

public class RadarMenuView extends BaseWidget implements RadarSelectListener {

    private RadarTypeListener listener;
    private View rootView;
    private RecyclerView recyclerView;
    private RadarMenuAdapter adapter;
    private List<RadarType> radarTypes;
    private String selectedType;
    private Context context;

    public RadarMenuView(Context context, RadarTypeListener listener) {
        super(context);
        radarTypes = new ArrayList<>();
        // Holds an empty string only until loadRadarTypes replaces it with the stored or default
        // value.
        selectedType = "";
        this.listener = listener;
        this.context = context;
        initView();
    }

    public void initView() {
        rootView = LayoutInflater.from(context).inflate(R.layout.subview_drop_menu, null);
        addView(rootView);
        loadRadarTypes();
        setupView();
    }

    private void loadRadarTypes() {
        // Clears the list first, so calling this more than once does not add the types twice.
        radarTypes.clear();
        radarTypes.addAll(RadarFacade.getRadarTypes(context));
        selectedType = PreferenceHelper.getRadarType(context);

        // Nothing stored yet: default to the first radar type
        if (selectedType.isEmpty()) {
            // With no stored choice, the first listed type becomes the selection and is saved at
            // once. An empty type list would make get(0) throw here.
            selectedType = radarTypes.get(0).type;
            PreferenceHelper.setRadarType(context, selectedType);
        }
    }

    @Override
    protected void setupView() {
        // The adapter receives this same list object, so its rows reflect the contents of
        // radarTypes.
        adapter = new RadarMenuAdapter(context, radarTypes, this, selectedType);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_drop_menu);
        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onRadarTypeSelected(RadarType type) {
        // When offline, the tap only shows a toast: no selection is stored, no row is redrawn and
        // the outer listener is not called.
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        // The choice is saved before the adapter and the outer listener are updated, so both
        // already see the new stored value.
        selectedType = type.type;
        PreferenceHelper.setRadarType(context, selectedType);
        adapter.setSelectedType(selectedType);
        listener.onRadarTypeChanged(type);
    }
}
