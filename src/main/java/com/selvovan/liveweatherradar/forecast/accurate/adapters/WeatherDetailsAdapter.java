/*
 * Binds a list of hourly or daily forecast records to detail rows, and picks which list to show
 * from a type string fixed at construction. The constructor caches localized labels. getView
 * inflates a row or reuses one, keeps its child views in a ViewHolder stored as the row's tag,
 * then fills the fields from one DataHour or DataDay. Temperature, precipitation and pressure are
 * converted for display from the units held in the records, using unit choices read from shared
 * preferences on each bind. Tapping a row opens a detail dialog for that record through one
 * ForecastDetailDialogs instance shared by all rows.
 */
package com.selvovan.liveweatherradar.forecast.accurate.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utility.SharedPreference;
import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.fragments.ForecastDetailDialogs;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.DateFormatter;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.models.Precipitation;
import com.selvovan.liveweatherradar.forecast.accurate.models.Pressure;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.DataDay;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.DataHour;
import com.selvovan.liveweatherradar.forecast.accurate.weather.FeedbackConfig;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class WeatherDetailsAdapter extends BaseAdapter {
    /**
     * Used for string resources, preference reads, the layout inflater and the detail dialog.
     */
    private Context context;

    /**
     * Compared with FeedbackConfig.TYPE_DAILY and TYPE_HOURLY in counting, item lookup, binding
     * and clicks, so it must not be null.
     */
    private String type;
    private boolean fahrenheit;
    private boolean use12HourClock;

    /**
     * The lists hold plain Objects: hourly entries are cast to DataHour and daily entries to
     * DataDay, so an element of the wrong type throws ClassCastException when its row is bound or
     * clicked.
     */
    private ArrayList<Object> hourlyItems;
    private ArrayList<Object> dailyItems;

    /**
     * Passed to DateFormatter for the time and date text and to the detail dialog. timeZone goes
     * to the weekday name and the dialog.
     */
    private int timeOffset = 0;
    /**
     * Kept as text and parsed with Double.parseDouble for every hourly row, so it must hold a
     * numeric string such as "0.5".
     */
    private String moonPhase = "0";
    private String timeZone = "";

    private ForecastDetailDialogs detailDialog;

    /**
     * Filled once in the constructor so that each bind reuses the text instead of reading
     * resources again.
     */
    private String cloudCoverLabel ="";
    private String precipitationLabel = "";
    private String windChillLabel = "";
    private String moonPhasesLabel = "";
    private String windSpeedLabel = "";
    private String humidityLabel = "";
    private String dewPointLabel = "";
    private String pressureLabel = "";
    private String uvIndexLabel = "";
    private String windDirectionLabel = "";

    public WeatherDetailsAdapter(
            Context context,
            ArrayList<Object> hourlyItems,
            ArrayList<Object> dailyItems,
            String timeZone,
            int timeOffset,
            String type,
            boolean fahrenheit,
            boolean use12HourClock) {

        this.context = context;
        this.hourlyItems = hourlyItems;
        this.dailyItems = dailyItems;
        this.timeOffset = timeOffset;
        this.timeZone = timeZone;
        this.type = type;
        this.fahrenheit = fahrenheit;
        this.use12HourClock = use12HourClock;

        // Each colon becomes a space so a value can be appended directly, e.g. "Label:" followed
        // by "80" reads "Label 80".
        cloudCoverLabel= context.getString(R.string.lbl_cloud_cover).replace(":"," ");
        precipitationLabel = context.getString(R.string.details_weather_precipitation).replace(":"," ");
        windChillLabel = context.getString(R.string.details_weather_wind_chill).replace(":"," ");
        moonPhasesLabel = context.getString(R.string.lbl_moon_phases).replace(":"," ");
        windSpeedLabel = context.getString(R.string.details_weather_wind_speed).replace(":"," ");
        humidityLabel = context.getString(R.string.details_weather_humidity).replace(":"," ");
        dewPointLabel = context.getString(R.string.details_weather_dew_point).replace(":"," ");
        pressureLabel = context.getString(R.string.details_weather_pressure).replace(":"," ");
        uvIndexLabel = context.getString(R.string.uv_index_str).replace(":"," ");
        windDirectionLabel = context.getString(R.string.details_weather_wind_direct).replace(":"," ");
    }

    /**
     * Only hourly rows use this value; daily rows read the phase from each DataDay. Nothing here
     * refreshes the list, so a new phase appears only on rows bound after the call.
     */
    public void setMoonPhase(String moonPhase) {
        this.moonPhase = moonPhase;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        // Any type other than the daily constant, including the hourly one, counts the hourly
        // list.
        return type.equals(FeedbackConfig.TYPE_DAILY) ? dailyItems.size() : hourlyItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Uses the same selection as getCount, so valid positions match the list that was counted.
        return this.type.equals(FeedbackConfig.TYPE_DAILY) ? dailyItems.get(position) : hourlyItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id.
        return position;
    }

    /**
     * Holds the child views of one inflated row so a recycled row skips the findViewById lookups.
     * It is stored as the row view's tag and read back on reuse.
     */
    public class ViewHolder {

        ImageView background;
        ImageView weatherIcon;
        ImageView dayWeatherIcon;
        ViewGroup rootLayout;
        TextView temperature;
        TextView maxTemperature;
        TextView minTemperature;
        TextView typeTemperature;
        TextView timeHour;
        TextView dateHourly;
        TextView humidity;
        TextView ozone;
        TextView windSpeed;
        TextView windDirection;
        TextView windChill;
        TextView rainChance;
        TextView dewPoint;
        TextView pressure;
        TextView cloudCover;
        TextView precipitation;
        TextView day;
        TextView summary;
        TextView moonPhases;
        TextView uvIndex;
        LinearLayout temperatureLayout;
        LinearLayout minMaxLayout;
        ImageView rainChanceIcon;
        View blurImage,itemLayout,detailContainer;

    }

    /**
     * Reuses convertView when one is given and otherwise inflates a new row. It then resets
     * visibility, attaches a click listener and fills the row from the record at this position
     * according to type. It returns the bound row view.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        if (getItemViewType(position) == 1) {
            if (convertView == null)
                holder = new ViewHolder();
            else holder = (ViewHolder) convertView.getTag();
            holder.rootLayout.setBackgroundDrawable(null);
        } else {
            // A fresh row looks up each child once and saves the holder as its tag, which the else
            // branch reads back when the row is recycled.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_list_details_wethear, parent, false);
                holder.timeHour = (TextView) convertView.findViewById(R.id.tvTimeHour);
                holder.dateHourly = (TextView) convertView.findViewById(R.id.tvDateHourly);
                holder.humidity = (TextView) convertView.findViewById(R.id.tvHumidity);
                holder.rainChance = (TextView) convertView.findViewById(R.id.tvRainChanceValueDetail);
                holder.rainChanceIcon = (ImageView) convertView.findViewById(R.id.ivIconRainChanceDetail);
                holder.precipitation = (TextView) convertView.findViewById(R.id.tvPrecipitation);
                holder.windSpeed = (TextView) convertView.findViewById(R.id.tvWidSpeed);
                holder.windChill = (TextView) convertView.findViewById(R.id.tvWillChill);
                holder.dewPoint = (TextView) convertView.findViewById(R.id.tvDewPoint);
                holder.cloudCover = (TextView) convertView.findViewById(R.id.tvCloudCover);
                holder.ozone = (TextView) convertView.findViewById(R.id.tv_ozone);
                holder.pressure = (TextView) convertView.findViewById(R.id.tvPressure);
                holder.weatherIcon = (ImageView) convertView.findViewById(R.id.ivWeather);
                holder.dayWeatherIcon = (ImageView) convertView.findViewById(R.id.ivWeatherDay);
                holder.temperature = (TextView) convertView.findViewById(R.id.tvTemperature);
                holder.minTemperature = (TextView) convertView.findViewById(R.id.tvMinTemperature);
                holder.maxTemperature = (TextView) convertView.findViewById(R.id.tvMaxTemperature);
                holder.windDirection = (TextView) convertView.findViewById(R.id.tvWindDrect);
                holder.day = (TextView) convertView.findViewById(R.id.tvDay);
                holder.summary = (TextView) convertView.findViewById(R.id.tv_summary_item);
                holder.typeTemperature = (TextView) convertView.findViewById(R.id.tvTypeTemperature);
                holder.temperatureLayout = (LinearLayout) convertView.findViewById(R.id.llTemperature);
                holder.minMaxLayout = (LinearLayout) convertView.findViewById(R.id.llMinMaxTemperature);
                holder.uvIndex = (TextView) convertView.findViewById(R.id.tv_uv_index);
                holder.moonPhases = (TextView) convertView.findViewById(R.id.tv_moon_phases);
                holder.background = (ImageView) convertView.findViewById(R.id.img_background);
                holder.blurImage = convertView.findViewById(R.id.img_blur);
                holder.itemLayout = convertView.findViewById(R.id.ll_detail_weather_item);
                holder.detailContainer = convertView.findViewById(R.id.tv_detail_weather_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Reset on every bind because a recycled row may carry visibility set while it showed
            // another record.
            holder.blurImage.setVisibility(View.GONE);
            holder.dateHourly.setVisibility(View.VISIBLE);

            // Shows precipitation with at most three decimals and no trailing zeros, e.g. 0.12
            // stays "0.12" and 2.0 shows "2".
            final DecimalFormat df = new DecimalFormat("#0.###");
            // The listener is attached again on each bind so a recycled row opens the record at
            // its current position. The record is read from the list when the click happens, not
            // when the row is bound.
            holder.detailContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DataDay dataDay = null;
                    DataHour dataHour = null;

                    // One dialog helper is created lazily and reused for every row click.
                    if (detailDialog == null)
                        detailDialog = new ForecastDetailDialogs();

                    if (type.equals(FeedbackConfig.TYPE_HOURLY)) {
                        dataHour = (DataHour) hourlyItems.get(position);
                    } else if (type.equals(FeedbackConfig.TYPE_DAILY)) {
                        dataDay = (DataDay) dailyItems.get(position);
                    }

                    // When type matches one constant, exactly one of dataDay and dataHour is set
                    // and the other stays null.
                    detailDialog.showHourlyItemDialog(context, dataDay, dataHour, timeOffset, timeZone, moonPhase);
                }
            });

            // The builders collect text that is set once after the type branches. Wind direction
            // starts with its label, rain chance gets no label, and the moon phase label is added
            // when the text is set.
            StringBuilder windDirectionStringBuilder = new StringBuilder();
            windDirectionStringBuilder.append(windDirectionLabel);
            StringBuilder rainChanceStringBuilder = new StringBuilder();
            StringBuilder moonPhaseStringBuilder = new StringBuilder();

            if (type.equals(FeedbackConfig.TYPE_HOURLY)) {
                DataHour dataHour = (DataHour) hourlyItems.get(position);
                holder.day.setVisibility(View.GONE);
                holder.temperatureLayout.setVisibility(View.VISIBLE);
                holder.minMaxLayout.setVisibility(View.GONE);

                // Rows are recycled, so the rain icon is set back when the condition is rain.
                if (!WeatherUtils.isRainCondition(context, dataHour.getPrecipType())) {
                    holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
                } else {
                    holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
                }

                try {
                    // The probability is a fraction held as text: "0.5" becomes 50 and a null
                    // value counts as "0". The int cast truncates instead of rounding.
                    rainChanceStringBuilder.append((int) (Float.parseFloat(dataHour.getPrecipProbability() != null ? dataHour.getPrecipProbability() : "0") * 100));
                } catch (NumberFormatException ex) {
                    // Text that does not parse adds " 0". The leading space is removed by trim
                    // when the text is set, so the row shows "0%".
                    rainChanceStringBuilder.append(" 0");
                }

                rainChanceStringBuilder.append("%");

                holder.summary.setMaxLines(2);
                holder.summary.setText(WeatherUtils.translateCondition(dataHour.getSummary(), context));

                // Record temperatures are in Fahrenheit. They are shown unchanged when fahrenheit
                // is set and converted to Celsius otherwise, then rounded to whole degrees, e.g.
                // 71.6 shows 72.
                if (fahrenheit) {
                    holder.dewPoint.setText(dewPointLabel + String.valueOf(Math.round(dataHour.getDewPoint())));
                    holder.temperature.setText(String.valueOf(Math.round(dataHour.getTemperature())));
                    holder.typeTemperature.setText("F");
                    holder.windChill.setText(windChillLabel + String.valueOf(Math.round(dataHour.getApparentTemperature())));
                } else {
                    holder.dewPoint.setText(dewPointLabel + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getDewPoint()))));
                    holder.temperature.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getTemperature()))));
                    holder.typeTemperature.setText("C");
                    holder.windChill.setText(windChillLabel + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getApparentTemperature()))));
                }


                // The unit preference defaults to millimetres, so an unset preference shows mm.
                // Any other stored value shows the record's intensity unchanged as inches, because
                // the record holds inches and only the mm branch converts.
                if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {

                    holder.precipitation.setText(precipitationLabel + String.valueOf(df.format(WeatherUtils.inToMm(dataHour.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));

                } else
                    holder.precipitation.setText(precipitationLabel + df.format(dataHour.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));

                String windSpeedText = WeatherUtils.formatWindSpeed(context, dataHour.getWindSpeed());
                holder.windSpeed.setText(windSpeedLabel + windSpeedText);

                // The pressure preference defaults to mbar and is read again for each test. A
                // value that matches none of the tests, including that default, reaches the last
                // branch. Record pressure is in hPa, so the hPa and mbar branches show the same
                // rounded number with different unit text.
                if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {

                    holder.pressure.setText(pressureLabel + String.valueOf(Math.round(WeatherUtils.hpaToMmHg(dataHour.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
                } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {

                    // Two decimals, e.g. 1013 hPa shows 29.91.
                    holder.pressure.setText(pressureLabel + new DecimalFormat("#0.00").format(WeatherUtils.hpaToInHg(dataHour.getPressure())) + " " + context.getString(R.string.unit_inHg));
                } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString()))

                    holder.pressure.setText(pressureLabel + String.valueOf(Math.round(dataHour.getPressure())) + " " + context.getString(R.string.unit_hPa));
                else
                    holder.pressure.setText(pressureLabel + String.valueOf(Math.round(dataHour.getPressure())) + " " + context.getString(R.string.unit_mbar));


                // The int cast truncates toward zero, so 5.8 shows as 5.
                Integer uvIndex = Integer.valueOf((int) dataHour.getUvIndex());

                String stringUVIndex = uvIndexLabel + uvIndex.toString();
                holder.uvIndex.setText(stringUVIndex);
                
                if (!use12HourClock) {
                    // Record times are in seconds, and multiplying by 1000L gives milliseconds in
                    // long arithmetic. "HH:mm" gives 24-hour text such as "14:05", while "hh:mm a"
                    // gives "02:05" followed by an AM/PM marker.
                    holder.timeHour.setText(DateFormatter.formatMillis(dataHour.getTime() * 1000L, timeOffset, "HH:mm"));
                } else {
                    holder.timeHour.setText(DateFormatter.formatMillis(dataHour.getTime() * 1000L, timeOffset, "hh:mm a"));

                }
                holder.dateHourly.setText(DateFormatter.formatDateStyled(dataHour.getTime() * 1000L, timeOffset, context));
                // Cloud cover and humidity are fractions rounded to whole percents, e.g. 0.456
                // shows as 46%.
                holder.cloudCover.setText(cloudCoverLabel + String.valueOf(Math.round(dataHour.getCloudCover() * 100)) + "%");
                holder.humidity.setText(humidityLabel + Math.round(dataHour.getHumidity() * 100) + "%");
                // Ozone is shown unchanged, followed by the Dobson unit string.
                holder.ozone.setText(dataHour.getOzone() + " " + context.getString(R.string.unit_dobson));
                // The icon resource depends on both the summary and the icon field of the record.
                int weatherIcon = WeatherUtils.getSummaryIcon(dataHour.getSummary(), dataHour.getIcon());

                windDirectionStringBuilder.append(WeatherUtils.getCompassDirection(dataHour.getWindBearing(), context));
                // hourly rows use the moon phase set on the adapter
                moonPhaseStringBuilder.append(WeatherUtils.getMoonPhaseName(Double.parseDouble(moonPhase), context));

                holder.weatherIcon.setImageResource(weatherIcon);
                holder.dayWeatherIcon.setVisibility(View.GONE);
            }

            // This is a separate test, not an else. If type matches neither constant, neither
            // block runs and the row keeps the text from its last bind.
            if (type.equals(FeedbackConfig.TYPE_DAILY)) {
                DataDay dataDay = (DataDay) dailyItems.get(position);
                holder.day.setVisibility(View.VISIBLE);
                holder.temperatureLayout.setVisibility(View.GONE);
                holder.minMaxLayout.setVisibility(View.VISIBLE);

                // Same rule as the hourly rows: snow art is used unless the precipitation type
                // counts as rain.
                if (!WeatherUtils.isRainCondition(context, dataDay.getPrecipType())) {
                    holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
                } else {
                    holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
                }

                try {
                    // Parsed like the hourly value, e.g. "0.8" shows 80, and a null value or text
                    // that does not parse shows 0%.
                    rainChanceStringBuilder.append((int) (Float.parseFloat(dataDay.getPrecipProbability() != null ? dataDay.getPrecipProbability() : "0") * 100));
                } catch (NumberFormatException ex) {
                    rainChanceStringBuilder.append(" 0");
                }

                rainChanceStringBuilder.append("%");

                // Daily summaries do not set a line limit, so a recycled row keeps the two-line
                // limit it got while showing an hourly record.
                holder.summary.setText(WeatherUtils.translateCondition(dataDay.getSummary(), context));

                if (fahrenheit) {
                    // Daily wind chill shows the day's maximum apparent temperature, converted and
                    // rounded like the other temperatures.
                    holder.windChill.setText(windChillLabel + String.valueOf(Math.round(dataDay.getApparentTemperatureMax())));
                    holder.dewPoint.setText(dewPointLabel + String.valueOf(Math.round(dataDay.getDewPoint())));
                    holder.maxTemperature.setText(String.valueOf(Math.round(dataDay.getTemperatureMax())));
                    holder.minTemperature.setText(String.valueOf(Math.round(dataDay.getTemperatureMin())));
                } else {

                    holder.windChill.setText(windChillLabel + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getApparentTemperatureMax()))));
                    holder.dewPoint.setText(dewPointLabel + String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getDewPoint()))));
                    holder.maxTemperature.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))));
                    holder.minTemperature.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))));
                }


                // Same unit rule as the hourly rows: mm when the preference is unset or "mm",
                // inches otherwise.
                if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {

                    holder.precipitation.setText(precipitationLabel + String.valueOf(df.format(WeatherUtils.inToMm(dataDay.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
                } else
                    holder.precipitation.setText(precipitationLabel + df.format(dataDay.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));

                String windSpeedText = WeatherUtils.formatWindSpeed(context, dataDay.getWindSpeed());
                holder.windSpeed.setText(windSpeedLabel + windSpeedText);

                // Same order of pressure tests as the hourly rows, with the same fall-through to
                // mbar.
                if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {

                    holder.pressure.setText(pressureLabel + String.valueOf(Math.round(WeatherUtils.hpaToMmHg(dataDay.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
                } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {

                    holder.pressure.setText(pressureLabel + new DecimalFormat("#0.00").format(WeatherUtils.hpaToInHg(dataDay.getPressure())) + " " + context.getString(R.string.unit_inHg));
                } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString()))

                    holder.pressure.setText(pressureLabel + String.valueOf(Math.round(dataDay.getPressure())) + " " + context.getString(R.string.unit_hPa));
                else
                    holder.pressure.setText(pressureLabel + String.valueOf(Math.round(dataDay.getPressure())) + " " + context.getString(R.string.unit_mbar));

                // The UV index is truncated to a whole number, as in the hourly rows.
                Integer uvIndex = Integer.valueOf((int) dataDay.getUvIndex());
                String stringUVIndex = uvIndexLabel + uvIndex.toString();
                holder.uvIndex.setText(stringUVIndex);

                holder.cloudCover.setText(cloudCoverLabel + String.valueOf(Math.round(dataDay.getCloudCover() * 100)) + "%");
                // Daily rows swap the roles of the two text views: dateHourly gets the weekday
                // name worked out from the time and timeZone, and timeHour gets the styled date.
                // The day view is cleared and hidden.
                String dayName =   WeatherUtils.getDayOfWeekName(dataDay.getTime(),timeZone, context);
                holder.day.setText("");
                holder.day.setVisibility(View.GONE);
                holder.dateHourly.setText(dayName);
                holder.timeHour.setText(DateFormatter.formatDateStyled(dataDay.getTime() * 1000L, timeOffset, context));
                holder.humidity.setText(humidityLabel + Math.round(dataDay.getHumidity() * 100) + "%");
                holder.temperature.setVisibility(View.GONE);
                holder.ozone.setText(dataDay.getOzone() + " " + context.getString(R.string.unit_dobson));
                int weatherIcon = WeatherUtils.getSummaryIcon(dataDay.getSummary(), dataDay.getIcon());

                windDirectionStringBuilder.append(WeatherUtils.getCompassDirection(dataDay.getWindBearing(), context));
                // Each day uses its own phase value, parsed as a double, so text that is not
                // numeric throws NumberFormatException.
                moonPhaseStringBuilder.append(WeatherUtils.getMoonPhaseName(Double.parseDouble(dataDay.getMoonPhase()), context));

                // Daily rows show the separate day icon and hide the hourly icon view.
                holder.dayWeatherIcon.setImageResource(weatherIcon);
                holder.weatherIcon.setVisibility(View.GONE);
            }

            // trim strips leading and trailing spaces from the built text, such as the space left
            // by a failed rain-chance parse.
            holder.windDirection.setText(windDirectionStringBuilder.toString().trim());
            holder.rainChance.setText(rainChanceStringBuilder.toString().trim());
            // The moon phase label is joined here, in front of the trimmed phase name.
            holder.moonPhases.setText(moonPhasesLabel + moonPhaseStringBuilder.toString().trim());
        }
        // Returns the view whose tag holds the holder, so a later call can receive it as
        // convertView and reuse it.
        return convertView;
    }

}
