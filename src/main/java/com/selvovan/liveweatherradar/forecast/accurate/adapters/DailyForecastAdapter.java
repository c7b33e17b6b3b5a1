/*
 * Binds a list of DataDay into compact rows. Each row shows a short weekday name in the given
 * timezone, a condition icon and a precipitation chance. A row tap goes to an optional
 * LocationCallback. The RecyclerView callbacks hand off to public create and bind methods, which
 * can also be called directly.
 */
package com.selvovan.liveweatherradar.forecast.accurate.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.DataDay;
import com.selvovan.liveweatherradar.forecast.accurate.weather.listeners.LocationCallback;

import java.util.ArrayList;

public class DailyForecastAdapter extends RecyclerView.Adapter<DailyForecastAdapter.DailyViewHolder> {

    private Context context;
    private ArrayList<DataDay> days;
    private LocationCallback clickListener;

    /**
     * Time zone used only to turn each day's timestamp into a weekday name.
     */
    private String timezone;

    public DailyForecastAdapter(Context context, ArrayList<DataDay> days, String timezone, LocationCallback clickListener) {
        this.context = context;
        this.days = days;
        this.timezone = timezone;

        this.clickListener = clickListener;
    }

    public class DailyViewHolder extends RecyclerView.ViewHolder {
        public TextView dayText;
        public ImageView summaryIcon;
        public RelativeLayout dayLayout;
        public TextView rainChanceText;
        public ImageView rainChanceIcon;
        public LinearLayout rainChanceLayout;
        public DailyViewHolder(View view) {
            super(view);
            dayText = (TextView) view.findViewById(R.id.tv_day_of_week);
            summaryIcon = (ImageView) view.findViewById(R.id.iv_summary);
            dayLayout = (RelativeLayout) view.findViewById(R.id.rl_day_of_week);
            rainChanceText = (TextView) view.findViewById(R.id.tvRainChanceValue);
            rainChanceIcon = (ImageView) view.findViewById(R.id.ivIconRainChance);
            rainChanceLayout = (LinearLayout) view.findViewById(R.id.llRainChance);
        }
    }

    @Override
    public DailyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDailyViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(DailyViewHolder holder, int position) {
        bindDailyViewHolder(holder, position);
    }

    /**
     * Inflates with the adapter's stored context rather than the parent's.
     */
    public DailyViewHolder createDailyViewHolder(ViewGroup parent, int viewType) {
        return new DailyViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.item_daily, parent, false));
    }

    public void bindDailyViewHolder(DailyViewHolder holder, final int position) {
        DataDay day = days.get(position);

        // "EEE" is the abbreviated weekday pattern, so a Monday timestamp gives something like
        // "Mon" in the current locale. The timestamp is multiplied by 1000L to get milliseconds as
        // a long.
        String dayFormat = "EEE";
        String dayText = WeatherUtils.formatTimestampInZone(day.getTime() * 1000L, timezone, dayFormat);
        holder.dayText.setText(dayText);

        holder.summaryIcon.setImageResource(WeatherUtils.getConditionIconMinRes(day.getIcon()));

        //binding chance of rain
        String precipProbabilityValue = day.getPrecipProbability() == null
                ? "0"
                : day.getPrecipProbability();
        // A null probability is treated as "0", so it shows "0%" instead of hiding the block.
        try {
            // Worked example: "0.35" becomes 35.0, which rounds to 35 and shows "35%". A
            // non-numeric string makes parseFloat throw, and the catch below hides the whole rain
            // block.
            holder.rainChanceText.setText(""+ Math.round(Float.parseFloat(precipProbabilityValue) * 100) + "%");

            // The precip type is compared case-insensitively. Null or any type other than snow
            // gets the rain icon.
            if (day.getPrecipType() != null && day.getPrecipType().toLowerCase().equals("snow")) {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
            } else {
                holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
            }
            // VISIBLE is set explicitly because a recycled holder may have been hidden by the
            // catch branch.
            holder.rainChanceLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            holder.rainChanceLayout.setVisibility(View.GONE);
        }

        holder.dayLayout.setOnClickListener(view -> {
            // The listener is optional and is checked when the tap happens.
            if (clickListener != null) {
                clickListener.onItemClick(view, position, false);
            }
        });
    }

    @Override
    public int getItemCount() {
        return days.size();
    }
}
