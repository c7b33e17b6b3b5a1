/*
 * Renders a two-row, transparent weather widget for each widget instance, filling it with an
 * address's current conditions, its first daily forecast entry and the local time. updateWidget
 * resolves the widget's address via a WidgetNavigator, then builds either an error view, a filled
 * view or a placeholder view, and it asks for a data refresh when data is missing or older than
 * thirty minutes. refreshWidget only swaps the static refresh icon and its animation, using the
 * loading state kept in WidgetStore. Unit and clock settings come from the inherited
 * temperatureUnit and timeFormat fields.
 */
package com.selvovan.liveweatherradar.forecast.accurate.widgets.transparent;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.activities.SettingActivity;
import com.selvovan.liveweatherradar.forecast.accurate.database.ApplicationModules;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.WeatherEntity;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.DateFormatter;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.WidgetNavigator;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.WidgetStore;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.base.BaseWidgetProvider;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Provider for the 4x2 transparent widget; the inherited base class supplies the navigator,
 * setting fields, height checks and helpers used here.
 */
public class WidgetTransparentProvider_4x2 extends BaseWidgetProvider {
    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_4x2.class;
    }

    @Override
    public int getRowCount() {
        return 2;
    }

    /**
     * Picks a device-specific layout when one of the height checks matches, and the default
     * transparent layout otherwise.
     */
    public int getLayoutId(Context context) {
        int layoutId = R.layout.view_widget_transparent_4x2;
        if (fitsExpandedHeight(context)) {
            layoutId = R.layout.view_widget_transparent_4x2_note8;
        } else if (fitsMinHeight(context)) {
            layoutId = R.layout.view_widget_transparent_4x2_s8;
        } else if (isTallEnough(context)) {
            layoutId = R.layout.view_widget_transparent_4x2_hl;
        }
        return layoutId;
    }

    @Override
    public void refreshWidget(Context context, int appWidgetId) {
        // A partial update sends only these two visibility changes, so text and images already on
        // the widget stay as they are.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (WidgetStore.isLoading(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, remoteViews);
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // Created on first use and then reused by later updates on this provider instance.
        if (this.navigator == null) {
            this.navigator = new WidgetNavigator();
        }
        int widgetAddressPosition = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        Address address = this.navigator.resolveAddress(context, widgetAddressPosition, appWidgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // With no address, the error views replace the layout chosen above, so the widget falls
        // back to the default layout regardless of the height checks.
        if (address == null) {
            remoteViews = buildErrorViews(context, appWidgetId);
        } else {
            String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity weather = this.navigator.getWeather(context, address);
            remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            // Placeholder header; both branches below set tv_widget_day again.
            remoteViews.setTextViewText(R.id.tv_widget_day, formatDateHeader(context, formatDateHeader(context, TimeZone.getDefault().getID())));
            boolean refreshStarted = false;
            if (weather != null) {
                // offset in milliseconds used to show the location's current time
                int offsetMillis = 0;
                int rawOffset;
                try {
                    // An offset of "5.5" hours gives 5.5 * 60 * 60 * 1000 = 19,800,000 ms; if
                    // parsing throws here, offsetMillis stays 0.
                    offsetMillis = (int) (Float.parseFloat(weather.getOffset()) * 60.0f * 60.0f * 1000.0f);
                    // The device's own zone is used for the current location, and the zone named
                    // by the weather data for any other address; in both cases DST savings are
                    // added when that zone is in daylight time now.
                    if (address.isCurrentAddress) {
                        rawOffset = TimeZone.getDefault().getRawOffset();
                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                            rawOffset += TimeZone.getDefault().getDSTSavings();
                        }
                        if (offsetMillis == rawOffset) {
                            rawOffset = offsetMillis;
                        }
                    } else {
                        // TimeZone.getTimeZone returns GMT for an ID it does not recognize, so an
                        // unknown zone name shows GMT time rather than throwing.
                        TimeZone timeZone = TimeZone.getTimeZone(weather.getTimezone());
                        rawOffset = timeZone.getRawOffset();
                        if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                            rawOffset += timeZone.getDSTSavings();
                        }
                        if (offsetMillis == rawOffset) {
                            rawOffset = offsetMillis;
                        }
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                    // Only on failure does the parsed offset become the display offset; on success
                    // the clock follows the zone rules computed above.
                    rawOffset = offsetMillis;
                }
                remoteViews.setTextViewText(R.id.tv_widget_day, formatDateHeader(context, weather.getTimezone()));
                remoteViews.setTextViewText(R.id.tv_summary, WeatherUtils.translateCondition(weather.getCurrently().getSummary(), context));
                // Humidity is a fraction: 0.63 becomes Math.round(63.0) = 63, shown as "63%".
                remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weather.getCurrently().getHumidity() * 100.0d)) + "%");
                remoteViews.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvLabel(context, weather.getCurrently().getUvIndex()));
                remoteViews.setImageViewResource(R.id.iv_summary, getIconResource(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
                // The moon phase icon, like the max and min temperatures, is taken from the first
                // entry of the daily data.
                remoteViews.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())));
                // Temperatures are rounded to whole degrees before conversion, so 71.6 becomes 72
                // and only then goes through fahrenheitToCelsius, whose result is rounded again.
                if (this.temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weather.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))));
                }
                // The 12h clock splits the time ("hh:mm") and the AM/PM marker ("a") across two
                // views; the 24h clock clears the marker view.
                if (this.timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTime(rawOffset, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, DateFormatter.formatCurrentTime(rawOffset, "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTime(rawOffset, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
                StringBuilder sb = new StringBuilder();
                // Non-rain precipitation gets its label in parentheses before the percentage; rain
                // shows only the percentage.
                if (!WeatherUtils.isRainCondition(context, weather.getCurrently().getPrecipType())) {
                    sb.append("(");
                    sb.append(WeatherUtils.getPrecipitationLabel(context, weather.getCurrently().getPrecipType()));
                    sb.append(")");
                }
                try {
                    sb.append(" ");
                    // A probability of "0.5" gives (int) (0.5 * 100) = 50, so the text ends as "
                    // 50%"; a null probability is read as "0" and gives " 0%".
                    sb.append((int) (Float.parseFloat(weather.getCurrently().getPrecipProbability() == null ? "0" : weather.getCurrently().getPrecipProbability()) * 100.0f));
                } catch (NumberFormatException e) {
                    // Non-numeric probability text also ends as " 0%" rather than failing the
                    // whole update.
                    sb.append(" 0");
                }
                sb.append("%");
                remoteViews.setTextViewText(R.id.tv_rain_probability, sb.toString());
                remoteViews.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weather.getCurrently().getWindSpeed()));
                // 1,800,000 ms is 30 minutes; stale data is still drawn now and a refresh runs
                // only when a network connection is present.
                if (System.currentTimeMillis() - weather.getUpdatedTime() >= 1800000 && UtilsLib.isNetworkConnect(context)) {
                    refreshAddress(context, address);
                }
            } else {
                // Checking pendingAddressIds keeps repeated updates from queuing a second request
                // for an address already being fetched.
                if (!WidgetStore.pendingAddressIds.contains(addressId) && UtilsLib.isNetworkConnect(context)) {
                    refreshAddress(context, address);
                    // Marks that a fetch began during this update so the loading animation can be
                    // forced on further down.
                    refreshStarted = true;
                }
                // Without weather data, the date and clock come from the device's current time
                // instead of the location's time zone.
                remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                remoteViews.setTextViewText(R.id.tv_summary, "--");
                remoteViews.setTextViewText(R.id.tv_temp, "--");
                remoteViews.setTextViewText(R.id.tv_temp_max, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min, "--");
                remoteViews.setTextViewText(R.id.tv_wind, "--");
                remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
                remoteViews.setTextViewText(R.id.tv_humidity, "--");
                remoteViews.setTextViewText(R.id.tv_uv_index, "--");
                remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
                if (this.timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
            }
            // The refresh intent carries the widget id in its action, so each widget instance
            // gets its own pending intent.
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, createActionIntent(context, appWidgetId, "com.selvovan.liveweatherradarWIDGET_REFRESH"));
            // The animation gets its own pending intent with a fixed request code and action,
            // separate from the per-widget refresh intent.
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));
            // Exactly one of the refresh icon and its animation is visible at a time.
            if (WidgetStore.isLoading(appWidgetId)) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }
            // Applied after the isLoading check so the animation shows as soon as a fetch has been
            // started here, whatever isLoading reported.
            if (refreshStarted) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            Intent intent = new Intent(context, SettingActivity.class);
            // Intents that differ only in extras count as equal for PendingIntent lookup, so using
            // the widget id as the action gives each widget its own pending intent even though the
            // request code is always 0.
            intent.setAction(String.valueOf(appWidgetId));
            intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // FLAG_UPDATE_CURRENT makes an existing matching pending intent carry the newest
            // address extra.
            remoteViews.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // A full update replaces everything the widget shows with whichever views were built
        // above.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Builds the "location not found" view with dashes in every data field and the device's
     * current date and time; the caller shows it as is.
     */
    public RemoteViews buildErrorViews(Context context, int appWidgetId) {
        // Always the default layout, without the height-based choice made by getLayoutId.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
        remoteViews.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        remoteViews.setTextViewText(R.id.tv_summary, "--");
        remoteViews.setTextViewText(R.id.tv_temp, "--");
        remoteViews.setTextViewText(R.id.tv_temp_max, "--");
        remoteViews.setTextViewText(R.id.tv_temp_min, "--");
        remoteViews.setTextViewText(R.id.tv_wind, "--");
        remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
        remoteViews.setTextViewText(R.id.tv_humidity, "--");
        remoteViews.setTextViewText(R.id.tv_uv_index, "--");
        remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
        if (this.timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_time_type, "");
        }
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        // Unlike the normal view, this intent carries the widget id as an extra instead of an
        // address, and its flags omit FLAG_ACTIVITY_CLEAR_TASK.
        intent.putExtra("appWidgetId", appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        return remoteViews;
    }
}
