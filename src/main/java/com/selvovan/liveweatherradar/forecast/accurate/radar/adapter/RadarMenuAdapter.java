/*
 * Shows a list of RadarType entries as menu rows and highlights the entry whose type matches a
 * stored selection string. It also passes taps on to a RadarSelectListener. The adapter never
 * changes the selection when a row is tapped. The listener decides what happens, and a new value
 * only shows once it is passed back through setSelectedType, which redraws every row.
 */
package com.selvovan.liveweatherradar.forecast.accurate.radar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.models.radar.RadarType;
import com.selvovan.liveweatherradar.forecast.accurate.radar.menu.RadarSelectListener;

import java.util.List;

public class RadarMenuAdapter extends RecyclerView.Adapter<RadarMenuAdapter.RadarMenuViewHolder> {

    private List<RadarType> radarTypes;
    private RadarSelectListener listener;
    private Context context;
    /**
     * Compared without regard to case against each RadarType.type. If it matches no entry, every
     * row is drawn in the inactive style.
     */
    private String selectedType;

    public RadarMenuAdapter(Context context, List<RadarType> radarTypes, RadarSelectListener listener, String selectedType) {
        this.context = context;
        this.radarTypes = radarTypes;
        this.listener = listener;
        this.selectedType = selectedType;
    }

    /**
     * Redraws all rows rather than only the old and new selections, because the adapter keeps no
     * record of which positions those were.
     */
    public void setSelectedType(String selectedType) {
        this.selectedType = selectedType;
        notifyDataSetChanged();
    }

    @Override
    public RadarMenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_drop, parent, false);
        return new RadarMenuViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RadarMenuViewHolder holder, int position) {
        final RadarType radarType = radarTypes.get(position);

        // Every branch below sets the icon, background and text colour. This matters because a
        // recycled holder still carries the style of whatever row it showed before.
        holder.titleView.setText(radarType.title);

        // The selected type is shown with the active icon and background
        if (radarType.type.equalsIgnoreCase(selectedType)) {
            holder.iconView.setImageResource(radarType.iconActive);
            holder.itemContainer.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            holder.iconView.setImageResource(radarType.icon);
            holder.itemContainer.setBackgroundResource(R.drawable.bg_item_drop_radar);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
        }
        // The click listener is set again on every bind, so a recycled holder reports the radar
        // type at its current position and not the one it was first bound to.
        holder.itemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRadarTypeSelected(radarType);
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // All rows share one layout, so a single view type covers every position.
        return 0;
    }

    @Override
    public int getItemCount() {
        return radarTypes.size();
    }

    public class RadarMenuViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ViewGroup itemContainer;
        ImageView iconView;

        /**
         * The three child views are looked up once per holder, so binding does not search the view
         * tree again.
         */
        public RadarMenuViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.tv_type_map_radar);
            iconView = (ImageView) view.findViewById(R.id.iv_type_map_radar);
            itemContainer = (ViewGroup) view.findViewById(R.id.view_type_radar_item);
        }
    }
}
