/*
 * Builds and shows three modal detail dialogs from forecast model objects: current conditions, an
 * extended current-conditions sheet, and a single day or hour entry. Each show method inflates its
 * layout only on first use, caches the child views in fields, and on later calls refills that same
 * view and attaches it to a new Dialog. Temperatures, wind, precipitation and pressure are shown
 * either as stored or after a WeatherUtils conversion chosen by unit preferences read from
 * SharedPreference. Times arrive as epoch seconds and are formatted by DateFormatter with the
 * caller's offset. isFahrenheit and is12HourClock read PreferenceHelper and are the switches all
 * three dialogs consult.
 */
package com.selvovan.liveweatherradar.forecast.accurate.fragments;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.DateFormatter;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.database.PreferenceHelper;
import com.selvovan.liveweatherradar.forecast.accurate.models.Precipitation;
import com.selvovan.liveweatherradar.forecast.accurate.models.Pressure;
import com.selvovan.liveweatherradar.forecast.accurate.models.WindSpeed;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.Currently;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.DataDay;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.DataHour;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.WeatherEntity;

import java.text.DecimalFormat;

/**
 * One instance owns three cached dialog views; each View keeps a reference to the context it was
 * inflated with, so the instance keeps those views and contexts reachable for as long as it lives.
 */
public class ForecastDetailDialogs {

    //info currently detail
    private View currentView;
    /**
     * Children of currentView, resolved once when the layout is first inflated and then
     * overwritten with new text on every showCurrentlyDetailDialog call.
     */
    private TextView currentDate, currentHour, currentTemperature, currentTemperatureUnit, currentMaxTemperature, currentMinTemperature, currentWind, currentRainProbability, currentSummary;
    private ImageView currentSummaryIcon, currentCloseButton;
    private View currentContainer;

    //info weather detail
    private View weatherDetailView;
    /**
     * Children of weatherDetailView; like the current-dialog fields, they stay bound to the first
     * inflation and are only refilled afterwards.
     */
    private TextView weatherHumidity, weatherChanceOfRain, weatherPrecipitation, weatherApparentTemperature, weatherSunrise, weatherDewPoint, weatherCloudCover, weatherUvIndex;
    private TextView weatherPressure, weatherSunset, weatherMoonPhase;
    private ImageView weatherIcon, weatherMoonIcon, weatherCloseButton;

    //info item detail
    private View itemView;
    /**
     * Package-private, unlike the other two groups, and filled by showHourlyItemDialog from either
     * a day entry or an hour entry.
     */
    TextView itemTemperatureUnit;
    TextView itemSummary, itemTime, itemDate, itemHumidity, itemChanceOfRain, itemPrecipitation, itemWindSpeed, itemApparentTemperature, itemDewPoint, itemCloudCover,
            itemPressure,
            itemTemperature, itemMinTemperature, itemMaxTemperature,
            itemWindDirection, itemOzone, itemDay, itemUvIndex, itemSunrise, itemSunset, itemMoonPhase;
    ImageView itemIcon;
    /**
     * These containers switch between the single-temperature layout (hour mode) and the min/max
     * layout (day mode).
     */
    LinearLayout itemTemperatureLayout, itemMinMaxLayout;
    /**
     * Typed as a plain View because the only thing done with it is attaching a click listener.
     */
    View itemCloseButton;

    /**
     * Holds no state until one of the show methods inflates its layout.
     */
    public ForecastDetailDialogs() {
    }

    /**
     * Shows current conditions with the day's min and max taken from dataDay. The layout is
     * inflated from the first caller's context and reused; every call rewrites the text, creates a
     * new Dialog and rebinds the close button to it. Any exception, such as a null summary or a
     * null dataDay, is caught and printed, and no dialog is shown.
     */
    public void showCurrentlyDetailDialog(Context context, Currently currently, int timeOffset, DataDay dataDay) {
        // Inflated with no parent root, so the view is free to be handed to whichever Dialog is
        // created below.
        if (currentView == null) {
            currentView = LayoutInflater.from(context).inflate(R.layout.dialog_detail_currently, null);
            currentDate = currentView.findViewById(R.id.tvDate);
            currentHour = currentView.findViewById(R.id.tvHour);
            currentTemperature = currentView.findViewById(R.id.tvTemperature);
            currentTemperatureUnit = currentView.findViewById(R.id.tvTypeTemperature);
            currentMaxTemperature = currentView.findViewById(R.id.tvMaxTemperature);
            currentMinTemperature = currentView.findViewById(R.id.tvMinTemperature);
            currentRainProbability = currentView.findViewById(R.id.tv_rain_probability);
            currentWind = currentView.findViewById(R.id.tvWind);
            currentSummary = currentView.findViewById(R.id.tvSummary);
            currentSummaryIcon = currentView.findViewById(R.id.iv_summary);
            currentCloseButton = currentView.findViewById(R.id.iv_close_dialog);
            currentContainer = currentView.findViewById(R.id.rl_dialog_container);
        }

        //set data and setup close button
        try {

            // A View can have only one parent, and the cached view may still sit in the previous
            // Dialog's content frame; setContentView would throw IllegalStateException if it were
            // not detached first, and removeAllViews empties that old parent.
            if (currentView.getParent() != null) {
                ((ViewGroup) currentView.getParent()).removeAllViews();
            }

            // The icon comes from the untranslated condition key; a summary containing the
            // case-sensitive substring "Humid", e.g. "Humid and Overcast", replaces it with the
            // humidity drawable.
            int iconRes = WeatherUtils.getConditionIconMaxRes(currently.getIcon());
            if (currently.getSummary().contains("Humid"))
                iconRes = R.drawable.humidity;

            currentSummaryIcon.setImageResource(iconRes);
            // Epoch seconds times 1000L gives milliseconds in long arithmetic, and DateFormatter
            // applies the caller's timeOffset to both the date and the hour string.
            String date = DateFormatter.formatMillis(currently.getTime() * 1000L, timeOffset, "EEE.MM/dd/yyyy");

            String hour = DateFormatter.formatMillis(currently.getTime() * 1000L, timeOffset, "HH:mm");

            // Translation is for display only; the Humid check above works on the raw summary.
            String summary = WeatherUtils.translateCondition(currently.getSummary(), context);


            currentDate.setText(date);
            currentHour.setText(hour);
            currentSummary.setText(summary);

            // Fahrenheit mode shows the model values rounded as stored; Celsius mode converts
            // first and rounds after, e.g. 50.2 converts to about 10.11 and displays 10.
            if (isFahrenheit(context)) {
                currentTemperature.setText(Math.round(currently.getTemperature()) + "");
                // Min and max come from dataDay, not currently, so a null dataDay throws here and
                // the outer catch keeps the dialog from showing.
                currentMinTemperature.setText(Math.round(dataDay.getTemperatureMin()) + "");
                currentMaxTemperature.setText(Math.round(dataDay.getTemperatureMax()) + "");
                currentTemperatureUnit.setText("F");

            } else {
                if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                    currentTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                } else {
                    currentTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                }

                currentMinTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin())) + "");
                currentMaxTemperature.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax())) + "");
                currentTemperatureUnit.setText("C");
            }

            // Builds "(label) NN%": in this dialog the precipitation label is always included,
            // then the probability string is parsed as a fraction and scaled, e.g. "0.4" gives
            // "(label) 40%".
            StringBuilder rainAndChance = new StringBuilder();
            rainAndChance.append("(")
                    .append(WeatherUtils.getPrecipitationLabel(context, currently.getPrecipType()))
                    .append(")");
            // The int cast truncates rather than rounds, so "0.999" gives 99; a null probability
            // counts as "0", and a non-numeric string falls into the catch and also shows 0.
            try {
                rainAndChance.append(" ")
                        .append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                rainAndChance.append(" 0");
            }
            rainAndChance.append("%");

            currentRainProbability.setText(rainAndChance.toString().trim());
            StringBuilder stringBuilder = new StringBuilder();
            // The wind unit preference is stored as an enum's toString and defaults to Kmh; each
            // branch reads it again, and a value matching none of Kmh, Ms, Knot or Fts falls
            // through to the stored speed rounded, with the miles label.
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                stringBuilder.append(String.valueOf(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed()))));
                stringBuilder.append(" " + context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                stringBuilder.append(String.valueOf(Math.round(WeatherUtils.mphToMs(currently.getWindSpeed()))));
                stringBuilder.append(" " + context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                stringBuilder.append(String.valueOf(Math.round(WeatherUtils.mphToKnots(currently.getWindSpeed()))));
                stringBuilder.append(" " + context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                stringBuilder.append(String.valueOf(Math.round(WeatherUtils.mphToFts(currently.getWindSpeed()))));
                stringBuilder.append(" " + context.getString(R.string.distance_fts));
            } else {
                stringBuilder.append(String.valueOf(Math.round(currently.getWindSpeed())));
                stringBuilder.append(" " + context.getString(R.string.distance_mi));
            }

            currentWind.setText(WeatherUtils.getCompassDirection(currently.getWindBearing(), context));
            // The wind field shows the direction followed by the speed; the rain label and chance
            // stay in currentRainProbability.
            currentWind.append(" " + stringBuilder);
            // A new Dialog is built on every call; requestWindowFeature must come before
            // setContentView, because Android throws if a window feature is requested after
            // content is set.
            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(currentView);
            // The window attributes are read and overwritten only after show, copying the current
            // ones so only width, height and gravity change; MATCH_PARENT makes the card span the
            // screen width.
            dialog.show();
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(lp);
            // The listener is replaced on every call, so the cached button always dismisses the
            // Dialog created in this call, not an earlier one.
            currentCloseButton.setOnClickListener(v -> {
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                    DebugLog.loge(ex);
                }
            });
        } catch (Exception e) {
            // Because the views are cached, any fields set before a failure keep their new text
            // until the next call overwrites them.
            e.printStackTrace();
        }
    }

    /**
     * Shows the extended current-conditions sheet: cloud cover, humidity, dew point, feels-like,
     * precipitation, pressure, UV and chance of rain from currently, plus sunrise, sunset and moon
     * phase from the first daily entry of weatherEntity. It uses the same pattern of inflating
     * once, refilling, and creating a new Dialog, and it logs failures through DebugLog.
     */
    public void showWeatherDetailDialog(Context context, WeatherEntity weatherEntity, Currently currently, int timeOffset) {
        if (weatherDetailView == null) {
            weatherDetailView = LayoutInflater.from(context).inflate(R.layout.dialog_weather_detail, null);
            weatherHumidity = weatherDetailView.findViewById(R.id.tvHumidity);
            weatherChanceOfRain = weatherDetailView.findViewById(R.id.tv_chance_of_rain);
            weatherPrecipitation = weatherDetailView.findViewById(R.id.tvPrecipitation);
            weatherApparentTemperature = weatherDetailView.findViewById(R.id.tvWillHome);
            weatherSunrise = weatherDetailView.findViewById(R.id.tvSunrise);
            weatherDewPoint = weatherDetailView.findViewById(R.id.tvDewPoint);
            weatherCloudCover = weatherDetailView.findViewById(R.id.tvCloudCover);
            weatherUvIndex = weatherDetailView.findViewById(R.id.tv_uv_index);
            weatherPressure = weatherDetailView.findViewById(R.id.tvPressure);
            weatherSunset = weatherDetailView.findViewById(R.id.tvSunset);
            weatherMoonPhase = weatherDetailView.findViewById(R.id.tv_moon_phases);
            weatherIcon = weatherDetailView.findViewById(R.id.ivWeatherHome);
            weatherMoonIcon = weatherDetailView.findViewById(R.id.iv_moon_phases);
            weatherCloseButton = weatherDetailView.findViewById(R.id.iv_close_dialog);
        }

        //set data and setup close button
        try {
            // The view is detached from its previous Dialog for the same single-parent reason as
            // in showCurrentlyDetailDialog.
            if (weatherDetailView.getParent() != null) {
                ((ViewGroup) weatherDetailView.getParent()).removeAllViews();
            }

            int iconRes = WeatherUtils.getConditionIconMaxRes(currently.getIcon());
            if (currently.getSummary().contains("Humid"))
                iconRes = R.drawable.humidity;

            // Cloud cover and humidity are treated as fractions and scaled to whole percents, e.g.
            // 0.456 shows as 46%.
            weatherCloudCover.setText(Math.round(currently.getCloudCover() * 100.0) + "%");
            weatherIcon.setImageResource(iconRes);
            weatherHumidity.setText(Math.round(currently.getHumidity() * 100.0) + "%");
            // Dew point and feels-like follow the same rule as the main temperature: shown as
            // stored in Fahrenheit mode, converted and then rounded otherwise.
            if (isFahrenheit(context)) {
                weatherDewPoint.setText(String.valueOf(Math.round(currently.getDewPoint())));
                weatherApparentTemperature.setText(String.valueOf(Math.round(currently.getApparentTemperature())));
            } else {
                weatherDewPoint.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint()))));
                weatherApparentTemperature.setText(String.valueOf(Math.round((WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())))));
            }

            // The pattern allows up to six fraction digits and drops trailing zeros, so 0.0125
            // shows as 0.0125 and 0 as 0. The mm branch passes the value through inToMm first; any
            // other preference shows it as stored with the inch label.
            DecimalFormat numberFormat = new DecimalFormat("#0.######");
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                weatherPrecipitation.setText(String.valueOf(numberFormat.format(WeatherUtils.inToMm(currently.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
            } else {
                weatherPrecipitation.setText(numberFormat.format(currently.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }

            // Pressure defaults to mbar. mmHg is rounded to a whole number, inHg keeps two
            // decimals via #0.00 (29.9213 gives 29.92), and hPa and the fallback both show the
            // stored value rounded, differing only in the unit label.
            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                weatherPressure.setText(String.valueOf(Math.round(WeatherUtils.hpaToMmHg(currently.getPressure())) + " " + context.getString(R.string.unit_mmHg)));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                weatherPressure.setText(new DecimalFormat("#0.00").format(WeatherUtils.hpaToInHg(currently.getPressure())) + " " + context.getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                weatherPressure.setText(Math.round(currently.getPressure()) + " " + context.getString(R.string.unit_hPa));
            } else {
                weatherPressure.setText(Math.round(currently.getPressure()) + " " + context.getString(R.string.unit_mbar));
            }

            // The number is cast, not rounded, so 5.8 shows as 5, while getUvLabel receives the
            // unrounded value.
            StringBuilder uvIndex = new StringBuilder();
            uvIndex.append((int) currently.getUvIndex()).append(" ");
            uvIndex.append("(").append(WeatherUtils.getUvLabel(context, currently.getUvIndex())).append(")");
            weatherUvIndex.setText(uvIndex.toString());

            StringBuilder rainAndChance = new StringBuilder();
            // Unlike the current dialog, this one leaves out the bracketed type label when
            // isRainCondition reports rain, leaving " NN%"; the trim below then strips the leading
            // space, e.g. " 30%" becomes "30%".
            if (!WeatherUtils.isRainCondition(context, currently.getPrecipType()))
                rainAndChance.append("(")
                        .append(WeatherUtils.getPrecipitationLabel(context, currently.getPrecipType()))
                        .append(")");

            try {
                rainAndChance.append(" ")
                        .append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                rainAndChance.append(" 0");
            }
            rainAndChance.append("%");

            weatherChanceOfRain.setText(rainAndChance.toString().trim());
            // When is12HourClock is false the time uses 24-hour HH:mm, e.g. 18:05; when true it
            // uses hh:mm a, e.g. 06:05 with an AM/PM marker. Index 0 of the daily list is read, so
            // an empty list throws and the catch skips the dialog.
            if (!is12HourClock(context)) {
                weatherSunrise.setText(DateFormatter.formatMillis(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
                weatherSunset.setText(DateFormatter.formatMillis(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));
            } else {
                weatherSunrise.setText(DateFormatter.formatMillis(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a"));
                weatherSunset.setText(DateFormatter.formatMillis(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a"));
            }

            // The moon phase is a string parsed to double for both the name and the icon;
            // non-numeric text throws NumberFormatException, which the outer catch logs.
            weatherMoonPhase.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase()), context));
            weatherMoonIcon.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));

            // The window is set up as in the current dialog: the feature is requested before the
            // content is set, and the attributes are adjusted after show.
            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(weatherDetailView);
            dialog.show();
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(lp);

            weatherCloseButton.setOnClickListener(v -> {
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                    DebugLog.loge(ex);
                }
            });
        } catch (Exception e) {
            // Logged through DebugLog; when anything before show fails, the dialog does not
            // appear.
            DebugLog.loge(e);
        }
    }

    /**
     * Fills one shared layout from either a day (dataDay) or an hour (dataHour), and dataDay wins
     * when both are given. Day mode shows min/max, sunrise and sunset, and reads the moon phase
     * from dataDay; hour mode shows a single temperature, hides the sunrise and sunset rows, and
     * takes the moon phase from the moonPhase argument. There is no try/catch here, so exceptions
     * from nulls or parsing reach the caller.
     */
    public void showHourlyItemDialog(Context context, DataDay dataDay, DataHour dataHour, int timeOffset, String timeZone, String moonPhase) {
        if (itemView == null) {
            itemView = LayoutInflater.from(context).inflate(R.layout.dialog_weather_detail_item, null);
            itemSummary = itemView.findViewById(R.id.tv_summary_item);
            itemTime = itemView.findViewById(R.id.tvTimeHour);
            itemDate = itemView.findViewById(R.id.tvDateHourly);
            itemHumidity = itemView.findViewById(R.id.tvHumidity);
            itemChanceOfRain = itemView.findViewById(R.id.tv_chance_of_rain);
            itemPrecipitation = itemView.findViewById(R.id.tvPrecipitation);
            itemWindSpeed = itemView.findViewById(R.id.tvWidSpeed);
            itemApparentTemperature = itemView.findViewById(R.id.tvWillChill);
            itemDewPoint = itemView.findViewById(R.id.tvDewPoint);
            itemCloudCover = itemView.findViewById(R.id.tvCloudCover);
            itemPressure = itemView.findViewById(R.id.tvPressure);
            itemIcon = itemView.findViewById(R.id.ivWeather);
            itemTemperature = itemView.findViewById(R.id.tvTemperature);
            itemMinTemperature = itemView.findViewById(R.id.tvMinTemperature);
            itemMaxTemperature = itemView.findViewById(R.id.tvMaxTemperature);
            itemWindDirection = itemView.findViewById(R.id.tvWindDrect);
            itemDay = itemView.findViewById(R.id.tvDay);
            itemTemperatureUnit = itemView.findViewById(R.id.tvTypeTemperature);
            itemTemperatureLayout = itemView.findViewById(R.id.llTemperature);
            itemMinMaxLayout = itemView.findViewById(R.id.llMinMaxTemperature);
            itemOzone = itemView.findViewById(R.id.tv_ozone);
            itemUvIndex = itemView.findViewById(R.id.tv_uv_index);
            itemSunrise = itemView.findViewById(R.id.tv_sunrise);
            itemSunset = itemView.findViewById(R.id.tv_sunset);
            itemMoonPhase = itemView.findViewById(R.id.tv_moon_phases);
            itemCloseButton = itemView.findViewById(R.id.iv_close_dialog);
        }
        // Allows at most five fraction digits and drops trailing zeros, so 0.123456 shows as
        // 0.12346.
        DecimalFormat numberFormat = new DecimalFormat("#0.#####");
        // When both dataDay and dataHour are null, neither branch runs: only this cloudy icon is
        // applied, and the view shows whatever text an earlier call or the layout left in it.
        int iconRes = R.drawable.ic_cloudy_max;
        // Both branches set every visibility explicitly because the same view alternates between
        // day and hour mode; leaving one out would keep the previous mode's rows visible.
        if (dataDay != null) {
            // The sunrise and sunset rows are looked up on each call instead of being cached with
            // the other fields.
            LinearLayout llSunrise = itemView.findViewById(R.id.ll_sunrise);
            LinearLayout llSunset = itemView.findViewById(R.id.ll_sunset);
            llSunrise.setVisibility(View.VISIBLE);
            llSunset.setVisibility(View.VISIBLE);
            itemDay.setVisibility(View.VISIBLE);
            itemTemperatureLayout.setVisibility(View.GONE);
            itemMinMaxLayout.setVisibility(View.VISIBLE);
            if (isFahrenheit(context)) {
                // Day mode fills the feels-like field with the day's maximum apparent temperature.
                itemApparentTemperature.setText(String.valueOf(Math.round(dataDay.getApparentTemperatureMax())));
                itemDewPoint.setText(String.valueOf(Math.round(dataDay.getDewPoint())));
                itemMaxTemperature.setText(String.valueOf(Math.round(dataDay.getTemperatureMax())));
                itemMinTemperature.setText(String.valueOf(Math.round(dataDay.getTemperatureMin())));
            } else {
                itemApparentTemperature.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getApparentTemperatureMax()))));
                itemDewPoint.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getDewPoint()))));
                itemMaxTemperature.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))));
                itemMinTemperature.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))));
            }

            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                itemPrecipitation.setText(String.valueOf(numberFormat.format(WeatherUtils.inToMm(dataDay.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
            } else {
                itemPrecipitation.setText(numberFormat.format((dataDay.getPrecipIntensity())) + " " + context.getString(R.string.unit_in));
            }

            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                itemPressure.setText(String.valueOf(Math.round(WeatherUtils.hpaToMmHg(dataDay.getPressure())) + " " + context.getString(R.string.unit_mmHg)));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                itemPressure.setText(new DecimalFormat("#0.00").format(WeatherUtils.hpaToInHg(dataDay.getPressure())) + " " + context.getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                itemPressure.setText(Math.round(dataDay.getPressure()) + " " + context.getString(R.string.unit_hPa));
            } else {
                itemPressure.setText(Math.round(dataDay.getPressure()) + " " + context.getString(R.string.unit_mbar));
            }

            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                itemWindSpeed.setText(Math.round(WeatherUtils.mphToKmh(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                itemWindSpeed.setText(Math.round(WeatherUtils.mphToMs(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                itemWindSpeed.setText(Math.round(WeatherUtils.mphToKnots(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                itemWindSpeed.setText(Math.round(WeatherUtils.mphToFts(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_fts));
            } else {
                itemWindSpeed.setText(Math.round(dataDay.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
            }

            StringBuilder uvIndex = new StringBuilder();
            uvIndex.append((int) dataDay.getUvIndex()).append(" ");
            uvIndex.append("(").append(WeatherUtils.getUvLabel(context, dataDay.getUvIndex())).append(")");
            itemUvIndex.setText(uvIndex.toString());

            // Day and hour modes put a space before the percent sign, e.g. 0.8 gives "80 %".
            itemCloudCover.setText(Math.round((dataDay.getCloudCover() * 100.0)) + " %");
            // The weekday name goes into itemDate and itemDay is cleared, while itemTime gets the
            // date in the user's date-format preference; timeZone is used only to find the weekday
            // name.
            String day = WeatherUtils.getDayOfWeekName(dataDay.getTime(), timeZone, context);
            String summary = WeatherUtils.translateCondition(dataDay.getSummary(), context);
            itemSummary.setText(summary);
            itemDay.setText("");
            itemDate.setText(day);
            itemTime.setText(DateFormatter.formatMillis((dataDay.getTime()) * 1000L, timeOffset, WeatherUtils.getDateFormatPreference(context)));
            itemHumidity.setText(String.valueOf(Math.round(dataDay.getHumidity() * 100.0)) + " %");
            itemTemperature.setVisibility(View.GONE);
            // The same 24-hour or 12-hour rule as the weather sheet applies to this day's sunrise
            // and sunset.
            if (!is12HourClock(context)) {
                itemSunrise.setText(DateFormatter.formatMillis(dataDay.getSunriseTime() * 1000L, timeOffset, "HH:mm"));
                itemSunset.setText(DateFormatter.formatMillis(dataDay.getSunsetTime() * 1000L, timeOffset, "HH:mm"));
            } else {
                itemSunrise.setText(DateFormatter.formatMillis(dataDay.getSunriseTime() * 1000L, timeOffset, "hh:mm a"));
                itemSunset.setText(DateFormatter.formatMillis(dataDay.getSunsetTime() * 1000L, timeOffset, "hh:mm a"));
            }
            itemWindDirection.setText(WeatherUtils.getCompassDirection(dataDay.getWindBearing(), context));
            // Double.parseDouble throws NumberFormatException on non-numeric text and
            // NullPointerException on null, and neither is caught in this method.
            itemMoonPhase.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(dataDay.getMoonPhase()), context));

            StringBuilder rainAndChance = new StringBuilder();

            // The bracketed label appears only for non-rain types, as in the weather sheet.
            if (!WeatherUtils.isRainCondition(context, dataDay.getPrecipType()))
                rainAndChance.append("(")
                        .append(WeatherUtils.getPrecipitationLabel(
                                context, dataDay.getPrecipType()))
                        .append(")");

            try {
                rainAndChance.append(" ")
                        .append((int) (Float.parseFloat(dataDay.getPrecipProbability() == null ? "0" : dataDay.getPrecipProbability()) * 100));

            } catch (NumberFormatException e) {
                rainAndChance.append(" 0");
            }
            rainAndChance.append("%");
            itemChanceOfRain.setText(rainAndChance.toString().trim());
            // Ozone is added exactly as returned, with no rounding, followed by the Dobson unit
            // label.
            itemOzone.setText(dataDay.getOzone() + " " + context.getString(R.string.unit_dobson));
            // The day icon replaces the cloudy default, and the same Humid override is checked
            // against the raw summary.
            iconRes = WeatherUtils.getConditionIconMaxRes(dataDay.getIcon());
            if (dataDay.getSummary().contains("Humid"))
                iconRes = R.drawable.humidity;
        } else if (dataHour != null) {
            // Hour mode reverses every visibility set in day mode and also shows itemTemperature
            // again, which day mode hides separately.
            LinearLayout llSunrise = itemView.findViewById(R.id.ll_sunrise);
            LinearLayout llSunset = itemView.findViewById(R.id.ll_sunset);
            llSunrise.setVisibility(View.GONE);
            llSunset.setVisibility(View.GONE);
            itemDay.setVisibility(View.GONE);
            itemTemperatureLayout.setVisibility(View.VISIBLE);
            itemTemperature.setVisibility(View.VISIBLE);
            itemMinMaxLayout.setVisibility(View.GONE);

            if (isFahrenheit(context)) {
                itemDewPoint.setText(String.valueOf(Math.round(dataHour.getDewPoint())));
                itemApparentTemperature.setText(String.valueOf(Math.round(dataHour.getApparentTemperature())));
                itemTemperature.setText(String.valueOf(Math.round(dataHour.getTemperature())));
                // Only hour mode writes the unit letter, next to the single temperature.
                itemTemperatureUnit.setText("F");
            } else {
                itemDewPoint.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getDewPoint()))));
                itemApparentTemperature.setText(String.valueOf(Math.round((WeatherUtils.fahrenheitToCelsius(dataHour.getApparentTemperature())))));
                itemTemperature.setText(String.valueOf(Math.round((WeatherUtils.fahrenheitToCelsius(dataHour.getTemperature())))));
                itemTemperatureUnit.setText("C");
            }

            if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                itemPressure.setText(String.valueOf(Math.round(WeatherUtils.hpaToMmHg(dataHour.getPressure())) + " " + context.getString(R.string.unit_mmHg)));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                itemPressure.setText(new DecimalFormat("#0.00").format(WeatherUtils.hpaToInHg(dataHour.getPressure())) + " " + context.getString(R.string.unit_inHg));
            } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                itemPressure.setText(Math.round(dataHour.getPressure()) + " " + context.getString(R.string.unit_hPa));
            } else {
                itemPressure.setText(Math.round(dataHour.getPressure()) + " " + context.getString(R.string.unit_mbar));
            }

            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                itemPrecipitation.setText(String.valueOf(numberFormat.format(WeatherUtils.inToMm(dataHour.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
            } else {
                itemPrecipitation.setText(numberFormat.format(dataHour.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
            }
            if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                itemWindSpeed.setText(Math.round(WeatherUtils.mphToKmh(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_km));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                itemWindSpeed.setText(Math.round(WeatherUtils.mphToMs(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_ms));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                itemWindSpeed.setText(Math.round(WeatherUtils.mphToKnots(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_knot));
            } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                itemWindSpeed.setText(Math.round(WeatherUtils.mphToFts(dataHour.getWindSpeed())) + " " + context.getString(R.string.distance_fts));
            } else {
                itemWindSpeed.setText(Math.round(dataHour.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
            }

            StringBuilder uvIndex = new StringBuilder();
            uvIndex.append((int) dataHour.getUvIndex()).append(" ");
            uvIndex.append("(").append(WeatherUtils.getUvLabel(context, dataHour.getUvIndex())).append(")");
            itemUvIndex.setText(uvIndex.toString());

            // Hour mode puts the clock time in itemTime and the formatted date in itemDate via
            // formatDateWithOffset, so the two fields swap roles compared with day mode.
            if (!is12HourClock(context)) {
                itemTime.setText(DateFormatter.formatMillis(dataHour.getTime() * 1000L, timeOffset, "HH:mm"));
            } else {
                itemTime.setText(DateFormatter.formatMillis(dataHour.getTime() * 1000L, timeOffset, "hh:mm a"));
            }
            itemSummary.setText(WeatherUtils.translateCondition(dataHour.getSummary(), context));
            itemDate.setText(DateFormatter.formatDateWithOffset(context, dataHour.getTime() * 1000L, timeOffset));
            itemCloudCover.setText(Math.round(dataHour.getCloudCover() * 100.0) + " %");
            itemHumidity.setText(Math.round(dataHour.getHumidity() * 100.0) + " %");
            itemWindDirection.setText(WeatherUtils.getCompassDirection(dataHour.getWindBearing(), context));
            // Hour entries take the moon phase from the caller's moonPhase string, parsed the same
            // way, so null or non-numeric text throws here.
            itemMoonPhase.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(moonPhase), context));
            StringBuilder rainAndChance = new StringBuilder();

            // In hour mode the label is always included, as in the current dialog, e.g. "(label)
            // 20%".
            rainAndChance.append("(")
                    .append(WeatherUtils.getPrecipitationLabel(
                            context, dataHour.getPrecipType()))
                    .append(")");

            try {
                rainAndChance.append(" ")
                        .append((int) (Float.parseFloat(dataHour.getPrecipProbability() == null ? "0" : dataHour.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                rainAndChance.append(" 0");
            }
            rainAndChance.append("%");
            itemChanceOfRain.setText(rainAndChance.toString().trim());
            itemOzone.setText(dataHour.getOzone() + " " + context.getString(R.string.unit_dobson));
            iconRes = WeatherUtils.getConditionIconMaxRes(dataHour.getIcon());
            if (dataHour.getSummary().contains("Humid"))
                iconRes = R.drawable.humidity;

        }

        // Set after both branches so the cloudy default still applies when neither entry is given.
        itemIcon.setImageResource(iconRes);

        //set data and setup close button
        if (itemView.getParent() != null) {
            ((ViewGroup) itemView.getParent()).removeAllViews();
        }

        // The window setup matches the other dialogs: full width, wrapped height, centred.
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(itemView);
        dialog.show();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);
        // Rebinding on every call ties the shared close button to this call's Dialog.
        itemCloseButton.setOnClickListener(v -> {
            try {
                dialog.dismiss();
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }
        });
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any letter case; a missing value (null) or
     * any other string gives false, so Celsius is the default.
     */
    public boolean isFahrenheit(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", context));
    }

    /**
     * The same parsing rule applies here: the 24-hour format is used unless the stored string is
     * "true".
     */
    public boolean is12HourClock(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }
}
