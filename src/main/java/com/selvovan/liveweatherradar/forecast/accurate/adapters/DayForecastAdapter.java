package com.selvovan.liveweatherradar.forecast.accurate.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.DataDay;
import com.selvovan.liveweatherradar.forecast.accurate.weather.listeners.LocationCallback;
import com.selvovan.liveweatherradar.forecast.accurate.weather.listeners.ScrollListener;

import java.util.ArrayList;

/**
 * Adapter that binds DataDay objects to a RecyclerView. It sets which
 * icon for the summary of weather forecast each day should use.
 */
public class DayForecastAdapter extends RecyclerView.Adapter<DayForecastAdapter.DayViewHolder> {

    protected Context context;
    private ArrayList<DataDay> days;
    private LocationCallback clickListener;
    private ScrollListener actionListener;

    private String timezone;

    private boolean isFahrenheit;

    public DayForecastAdapter(Context context, ArrayList<DataDay> days,
                              String timezone, boolean isFahrenheit, ScrollListener actionListener, LocationCallback clickListener) {
        this.context = context;
        this.days = days;

        this.timezone = timezone;
        this.isFahrenheit = isFahrenheit;

        this.actionListener = actionListener;
        this.clickListener = clickListener;
    }

    /**
     * ViewHolder for DayForecastAdapter describes an item view and metadata about its place within
     * the RecyclerView.
     */
    public class DayViewHolder extends RecyclerView.ViewHolder {

        public TextView dayText;
        public TextView minTempText;
        public TextView maxTempText;

        public TextView rainChanceText;
        public ImageView rainChanceIcon;

        public ImageView summaryIcon;

        public RelativeLayout dayLayout;

        /**
         * Constructor for DayViewHolder finds each view that will be updated when binding data to
         * layout.
         */
        public DayViewHolder(View view) {
            super(view);

            dayText = (TextView) view.findViewById(R.id.tvDayItem);
            minTempText = (TextView) view.findViewById(R.id.tvMinTemperature);
            maxTempText = (TextView) view.findViewById(R.id.tvMaxTemperature);

            rainChanceText = (TextView) view.findViewById(R.id.tv_rain_probability);
            rainChanceIcon = (ImageView) view.findViewById(R.id.iv_rain_probability);

            summaryIcon = (ImageView) view.findViewById(R.id.ivIconDay);

            dayLayout = (RelativeLayout) view.findViewById(R.id.rl_day);
        }
    }

    /**
     * onCreateViewHolder inflates podview into RecyclerView.
     */
    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createDayViewHolder(parent, viewType);
    }

    /**
     * onBindViewHolder binds data to the podview through the ViewHolder.
     * If there is a click listener, it also sets an onClick listener
     * on dayText.
     */
    @Override
    public void onBindViewHolder(DayViewHolder holder, int position) {
        bindDayViewHolder(holder, position);
    }

    public DayViewHolder createDayViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_day, parent, false);
        return new DayViewHolder(v);
    }

    public void bindDayViewHolder(final DayViewHolder holder, final int position) {
        DataDay day = days.get(position);

        // The weekday name is underlined only when a click listener exists, to mark it as
        // tappable.
        String dayString = WeatherUtils.getDayOfWeekName(day.getTime(), timezone, context);
        if (clickListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On API 24 and later the legacy mode is passed as the Html.fromHtml flags argument.
                holder.dayText.setText(Html.fromHtml("<u>" + dayString + "</u>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.dayText.setText(Html.fromHtml("<u>" + dayString + "</u>"));
            }
        } else {
            holder.dayText.setText(dayString);
        }

        int summaryIcon = WeatherUtils.getSummaryIcon(day.getSummary(), day.getIcon());
        holder.summaryIcon.setImageResource(summaryIcon);
        //temperature max min
        long tempMax = Math.round(day.getTemperatureMax());
        long tempMin = Math.round(day.getTemperatureMin());
        // The Celsius copies are computed from the raw values on the assumption that they are in
        // Fahrenheit.
        long tempMaxCelsius = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax()));
        long tempMinCelsius = Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin()));

        // Both branches of each inner check set the same text, so the 0..9 test has no effect on
        // the output. When isFahrenheit is true the raw value is shown unconverted; otherwise it is
        // passed through fahrenheitToCelsius.
        if (isFahrenheit) {
            if (tempMax < 10 && tempMax >= 0) {
                holder.minTempText.setText("" +Math.round(day.getTemperatureMin()));
            } else {
                holder.minTempText.setText("" +Math.round(day.getTemperatureMin()));
            }

            if (tempMin < 10 && tempMin >= 0) {
                holder.maxTempText.setText("" +Math.round(day.getTemperatureMax()));
            } else {
                holder.maxTempText.setText("" +Math.round(day.getTemperatureMax()));
            }
        } else {
            if (tempMaxCelsius < 10 && tempMaxCelsius >= 0) {
                holder.maxTempText.setText(""+ Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));
            } else {
                holder.maxTempText.setText(""+ Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax())));
            }

            if (tempMinCelsius < 10 && tempMinCelsius >= 0) {
                holder.minTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            } else {
                holder.minTempText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin())));
            }
        }

        holder.rainChanceIcon.setImageResource(WeatherUtils.getProbabilityIcon(day.getPrecipType()));
        StringBuilder probText = new StringBuilder();
        try {
            // The fraction is truncated, not rounded: "0.379" shows as "37%". A missing value
            // shows "0%", and unparseable text also shows "0%" instead of hiding the row.
            probText.append((
                    (int) (Float.parseFloat(day.getPrecipProbability() == null ? "0" : day.getPrecipProbability()) * 100)
            ));
        } catch (NumberFormatException e) {
            probText.append("0");
        }
        probText.append("%");
        holder.rainChanceText.setText(probText.toString());

        //click item listener
        if (clickListener != null) {
            // Only the weekday text is clickable, not the whole row.
            holder.dayText.setOnClickListener(view -> {
                if (clickListener != null) {
                    clickListener.onItemClick(view, position, false);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return days.size();
    }
}
