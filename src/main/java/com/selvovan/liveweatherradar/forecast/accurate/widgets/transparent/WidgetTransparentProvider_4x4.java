/*
 * Draws a 4x4 transparent weather widget through RemoteViews. updateWidget gets the address stored
 * for this widget from the inherited WidgetNavigator and loads its cached WeatherEntity. It fills
 * in current conditions, today's range, a local clock, wind, rain, humidity, UV and moon phase,
 * wires the refresh, list-row and settings taps, and pushes the whole view set. A missing address
 * shows a not-found placeholder, and missing weather shows dashes while a fetch starts.
 * refreshWidget sends only the refresh-icon state, and selectLayout supplies the same layout to
 * both paths.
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
import com.selvovan.liveweatherradar.forecast.accurate.helpers.DateFormatter;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.database.ApplicationModules;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.WeatherEntity;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.WidgetNavigator;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.WidgetStore;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.base.BaseWidgetProvider;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetTransparentProvider_4x4 extends BaseWidgetProvider {

    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_4x4.class;
    }

    @Override
    public int getRowCount() {
        return 4;
    }

    /**
     * Partial update: only the two refresh-icon visibilities are sent, so the text and lists
     * already on screen stay as they are. The icons follow WidgetStore's loading flag for this
     * widget id.
     */
    @Override
    public void refreshWidget(Context context, int appWidgetId) {
            RemoteViews views = new RemoteViews(context.getPackageName(), selectLayout(context));
            if (WidgetStore.isLoading(appWidgetId)) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }else {
                views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }
            AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, views);

    }

    /**
     * The inherited height checks are tried in order, and the first that passes picks the layout.
     * The plain 4x4 layout is the fallback. refreshWidget uses this too, so its partial update
     * targets the layout that updateWidget drew.
     */
    public int selectLayout(Context context) {
        if (fitsExpandedHeight(context)) {
            return R.layout.view_widget_transparent_4x4_note8;
        } else if (fitsMinHeight(context)) {
            return R.layout.view_widget_transparent_4x4_s8;
        } else if (isTallEnough(context)) {
            return R.layout.view_widget_transparent_4x4_hl;
        } else {
            return R.layout.view_widget_transparent_4x4;
        }
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // navigator is an inherited field that is created on first use and kept for later calls.
        if (navigator == null) {
            navigator = new WidgetNavigator();
        }
        int currentPosition = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        Address currentAddress = navigator.resolveAddress(context, currentPosition, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), selectLayout(context));
        boolean fetchData = false;
        // When no address resolves, the placeholder is pushed and the method returns, so every
        // later step can rely on currentAddress being non-null.
        if (currentAddress == null) {
            views = buildNotFoundViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, views);
            return;
        }
        final String addressId = ApplicationModules.getAddressId(currentAddress);
        WeatherEntity weather = navigator.getWeather(context, currentAddress);
        views.setTextViewText(R.id.tv_address_name, currentAddress.getFormatted_address());
        views.setTextViewText(R.id.tv_widget_day, formatDateHeader(context, TimeZone.getDefault().getID()));
        if (weather != null) {
            // timeOffset is in milliseconds and drives the clock text. The weather's offset string
            // is read as hours, so "5.5" gives 5.5 × 3,600,000 = 19,800,000. That value is then
            // replaced by the zone's current offset: its raw offset, plus the DST savings when
            // daylight time is in effect now.
            int timeOffset = 0;
            try {
                timeOffset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
                // The device's own location uses the default zone, so its clock matches the phone.
                // Other addresses use the zone named in the weather data. For example, a raw
                // offset of -18,000,000 during daylight time with 3,600,000 of savings gives
                // -14,400,000.
                if (currentAddress.isCurrentAddress) {
                    int offset = TimeZone.getDefault().getRawOffset();
                    if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                        offset += TimeZone.getDefault().getDSTSavings();
                    }
                    if (timeOffset != offset) {
                        timeOffset = offset;
                    }
                } else {
                    TimeZone timezone = TimeZone.getTimeZone(weather.getTimezone());
                    int offset = timezone.getRawOffset();
                    if (timezone.inDaylightTime(Calendar.getInstance().getTime())) {
                        offset += timezone.getDSTSavings();
                    }
                    if (timeOffset != offset) {
                        timeOffset = offset;
                    }
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            views.setTextViewText(R.id.tv_widget_day, formatDateHeader(context, weather.getTimezone()));
            views.setTextViewText(R.id.tv_summary, WeatherUtils.translateCondition(weather.getCurrently().getSummary(), context));
            // Humidity arrives as a fraction, so 0.63 is shown as 63%.
            views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weather.getCurrently().getHumidity() * 100)) + "%");
            views.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvLabel(context,weather.getCurrently().getUvIndex()));

            views.setImageViewResource(R.id.iv_summary, getIconResource(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
            // Index 0 of the daily data is taken as today, so that entry must exist. Its moon
            // phase must parse as a double.
            views.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())));

            // temperatureUnit and timeFormat are inherited settings. Values are read as Fahrenheit
            // and rounded to whole degrees before conversion, so 71.6 is converted as 72, and the
            // Celsius result is rounded again.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));

            } else {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weather.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))));
            }
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTime(timeOffset, "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, DateFormatter.formatCurrentTime(timeOffset, "a"));
            } else {
                views.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTime(timeOffset, "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }

            // Non-rain types get a "(label)" prefix. Then come a space and the probability as a
            // whole percent: "0.35" gives " 35%", with the int cast truncating. A null probability
            // counts as "0", and an unparsable one also yields " 0".
            StringBuilder sb = new StringBuilder();
            if(!WeatherUtils.isRainCondition(context,weather.getCurrently().getPrecipType()))
                sb.append("(").append(WeatherUtils.getPrecipitationLabel(context, weather.getCurrently().getPrecipType())).append(")");
            try {
                sb.append(" ").append((int) (Float.parseFloat(weather.getCurrently().getPrecipProbability() != null ? weather.getCurrently().getPrecipProbability() : "0") * 100));
            } catch (NumberFormatException e) {
                sb.append(" 0");
            }
            views.setTextViewText(R.id.tv_rain_probability, sb.append("%").toString());

            views.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weather.getCurrently().getWindSpeed()));

            // refresh data older than 30 minutes
            if ((System.currentTimeMillis() - weather.getUpdatedTime()) >= 1800000L) {
                if (UtilsLib.isNetworkConnect(context)) {
                    refreshAddress(context, currentAddress);
                }
            }
            // The list adapters and the daily-list notice are set up only when weather exists.
            setRemoteAdapters(context, views, appWidgetId);
            WeatherUtils.notifyDailyListChanged(context, appWidgetId);
        } else {
            // A fetch starts only if none is pending for this address and the device is online.
            // fetchData then forces the spinner further down.
            if (!WidgetStore.pendingAddressIds.contains(addressId)) {
                if (UtilsLib.isNetworkConnect(context)) {
                    refreshAddress(context, currentAddress);
                    fetchData = true;
                }
            }
            views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            views.setTextViewText(R.id.tv_summary, "--");
            views.setTextViewText(R.id.tv_temp, "--");
            views.setTextViewText(R.id.tv_temp_max, "--");
            views.setTextViewText(R.id.tv_temp_min, "--");
            views.setTextViewText(R.id.tv_wind, "--");
            views.setTextViewText(R.id.tv_rain_probability, "--");
            views.setTextViewText(R.id.tv_humidity, "--");
            views.setTextViewText(R.id.tv_uv_index, "--");
            views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));

            } else {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }
        }

        // The list templates are merged with each row's fill-in intent when a row is tapped. Every
        // action intent here is keyed by this widget id.
        PendingIntent pendingRefresh = createActionIntent(context, appWidgetId, "com.selvovan.liveweatherradarWIDGET_REFRESH");
        PendingIntent pendingHourlyNext = createActionIntent(context, appWidgetId, "com.selvovan.liveweatherradar.WIDGET_HOURLY_NEXT");
        PendingIntent pendingDailyNext = createActionIntent(context, appWidgetId, "com.selvovan.liveweatherradar.WIDGET_DAILY_NEXT");

        views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingRefresh);
        views.setPendingIntentTemplate(R.id.widget_hourly_list, pendingHourlyNext);
        views.setPendingIntentTemplate(R.id.widget_daily_list, pendingDailyNext);

        // The spinning icon gets its own pending intent under the fixed widget id 11.
        PendingIntent pendingFake = createActionIntent(context, 11, "fake");
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, pendingFake);


        // Visibility first follows the loading flag, and then fetchData overrides it. This order
        // lets a fetch started in this same call show the spinner.
        if (WidgetStore.isLoading(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        if (fetchData) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent settingIntent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action keeps each widget's settings PendingIntent distinct.
        // Extras are ignored when PendingIntents are matched, and the request code here is always
        // 0, so FLAG_UPDATE_CURRENT replaces only this widget's extras.
        settingIntent.setAction(String.valueOf(appWidgetId));
        settingIntent.putExtra("KEY_LOCATION_WIDGET", currentAddress.getFormatted_address());
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Builds the placeholder for an address that did not resolve, on the transparent 4x2 layout
     * with a not-found label and dashes. Its settings intent carries the widget id as
     * EXTRA_APPWIDGET_ID rather than an address, and it leaves out FLAG_ACTIVITY_CLEAR_TASK.
     */
    public RemoteViews buildNotFoundViews(Context context, int appWidgetId){
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
        views.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        views.setTextViewText(R.id.tv_summary, "--");
        views.setTextViewText(R.id.tv_temp, "--");
        views.setTextViewText(R.id.tv_temp_max, "--");
        views.setTextViewText(R.id.tv_temp_min, "--");
        views.setTextViewText(R.id.tv_wind, "--");
        views.setTextViewText(R.id.tv_rain_probability, "--");
        views.setTextViewText(R.id.tv_humidity, "--");
        views.setTextViewText(R.id.tv_uv_index, "--");
        views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));

        } else {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_time_type, "");
        }

        Intent settingIntent = new Intent(context, SettingActivity.class);
        settingIntent.setAction(String.valueOf(appWidgetId));
        settingIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);

        return views;
    }

}
