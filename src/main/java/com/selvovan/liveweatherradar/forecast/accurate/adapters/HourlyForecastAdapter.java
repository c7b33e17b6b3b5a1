/*
 * Binds DataHour items to hourly rows. Each row shows a condition icon, replaced by the humidity
 * icon when the summary mentions humidity. It also shows a temperature, either as stored or passed
 * through fahrenheitToCelsius, and a time formatted with a fixed offset in a 24-hour or 12-hour
 * pattern. Finally it shows a precipitation percentage with an icon chosen from the precip type.
 * The RecyclerView callbacks hand off to public create and bind methods that hold the actual work.
 */
package com.selvovan.liveweatherradar.forecast.accurate.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.DateFormatter;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.DataHour;
import com.selvovan.liveweatherradar.forecast.accurate.weather.listeners.ItemClickListener;
import com.selvovan.liveweatherradar.forecast.accurate.weather.listeners.ScrollListener;

import java.util.ArrayList;

/**
* Adapter binds DataHour objects to a list. Also sets which
 * icon for the summary of weather forecast each hour should use.
 */
public class HourlyForecastAdapter extends RecyclerView.Adapter<HourlyForecastAdapter.HourViewHolder> {

    private ArrayList<DataHour> hours;
    private ItemClickListener clickListener;
    private ScrollListener actionListener;
    protected Context context;
    /**
     * Passed unchanged to DateFormatter.formatMillis together with each hour's timestamp in
     * milliseconds.
     */
    private int timeOffset = 0;
    /**
     * Picks the time pattern: false gives "HH:mm", true gives "hh:mm a".
     */
    private boolean use12Hour;
    private boolean isFahrenheit;


    public HourlyForecastAdapter(Context context, ArrayList<DataHour> hours, int timeOffset,
                                 boolean isFahrenheit, boolean use12Hour, ScrollListener actionListener, ItemClickListener clickListener) {
        this.context = context;
        this.timeOffset = timeOffset;
        this.hours = hours;

        this.use12Hour = use12Hour;
        this.isFahrenheit = isFahrenheit;
        this.actionListener = actionListener;
        this.clickListener = clickListener;
    }

    /**
     * ViewHolder describes the item view and metadata about its place within RecyclerView.
     */
    public class HourViewHolder extends RecyclerView.ViewHolder {

        public ImageView rainChanceIcon;
        public ImageView summaryIcon;

        public TextView hourText;
        public TextView temperatureText;
        public TextView rainChanceText;

        private LinearLayout hourLayout;

        /**
         * Constructor HourViewHolder finds each view that will be updated when binding data to layout.
         */
        public HourViewHolder(View view) {
            super(view);

            hourText = (TextView) view.findViewById(R.id.tvHourItem);
            temperatureText = (TextView) view.findViewById(R.id.tvTemperature);
            summaryIcon = (ImageView) view.findViewById(R.id.iv_hourly_summary);
            rainChanceText = (TextView) view.findViewById(R.id.tv_hourly_rain_probability);
            rainChanceIcon = (ImageView) view.findViewById(R.id.iv_hourly_rain_probability);
            hourLayout = (LinearLayout) view.findViewById(R.id.ll_hour);
        }

    }

    /**
     * onCreateViewHolder inflates podview into RecyclerView.
     */
    @Override
    public HourViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHourViewHolder(parent, viewType);
    }

    /**
     * onBindViewHolder binds data to the podview through the ViewHolder.
     */
    @Override
    public void onBindViewHolder(HourViewHolder holder, int position) {
        bindHourViewHolder(holder, position);
    }

    /**
     * Inflates with the parent's context, unlike the daily list, which uses its stored context.
     */
    public HourViewHolder createHourViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_hour_view, parent, false);
        return new HourViewHolder(v);
    }

    public void bindHourViewHolder(final HourViewHolder holder, final int position) {
        DataHour hour = hours.get(position);

        int summaryIcon = WeatherUtils.getConditionIconMinRes(hour.getIcon());
        // The summary must be non-null here, or toLowerCase throws. The match is a
        // case-insensitive substring test, so "Humid and Partly Cloudy" gets the humidity icon.
        if (hour.getSummary().toLowerCase().contains("humid")) {
            summaryIcon = R.drawable.humidity_min;
        }

        holder.summaryIcon.setImageResource(summaryIcon);

        // As in the day list, isFahrenheit shows the raw value and false converts it via
        // fahrenheitToCelsius.
        if (isFahrenheit) {
            // The value is rounded to a whole number before display, for example 71.6 becomes
            // "72".
            holder.temperatureText.setText((String.valueOf(Math.round(hour.getTemperature()))));
        } else {
            holder.temperatureText.setText((String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hour.getTemperature())))));
        }

    if (!use12Hour) {
        // The timestamp is converted from seconds to milliseconds as a long. "HH" is the 0-23
        // hour, while "hh" is the 01-12 hour followed by the AM/PM marker "a".
        holder.hourText.setText(DateFormatter.formatMillis(hour.getTime() * 1000L, timeOffset, "HH:mm"));
    } else {
        holder.hourText.setText(DateFormatter.formatMillis(hour.getTime() * 1000L, timeOffset, "hh:mm a"));
    }
        StringBuilder probText = new StringBuilder();
        try {
            // The int cast truncates instead of rounding, so "0.456" shows "45%", while the daily
            // list would round it to 46. A null probability shows "0%". A non-numeric string is
            // caught and also shows "0%" rather than hiding the view.
            probText.append((
                    (int) (Float.parseFloat(hour.getPrecipProbability() == null ? "0" : hour.getPrecipProbability()) * 100)));
        } catch (NumberFormatException e) {
            probText.append("0");
        }

        probText.append("%");
        // The icon comes from WeatherUtils based on the precip type, which may be null.
        holder.rainChanceIcon.setImageResource(WeatherUtils.getProbabilityIcon(hour.getPrecipType()));
        holder.rainChanceText.setText(probText.toString());
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }
}
