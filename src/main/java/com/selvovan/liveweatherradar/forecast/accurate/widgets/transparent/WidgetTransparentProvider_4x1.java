/*
 * Draws a 4x1 transparent home-screen widget showing the address, date, current condition,
 * temperature, today's high and low, and the local time. updateWidget resolves the address through
 * WidgetNavigator, reads cached weather, picks the layout in getLayoutId and pushes a full update.
 * refreshWidget later sends only the refresh icon state. When the cache is missing or older than
 * thirty minutes and a network is connected, it calls refreshAddress. With no address,
 * buildLocationNotFoundViews supplies a dashed view that opens the settings screen.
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
import com.selvovan.liveweatherradar.forecast.accurate.helpers.DateFormatter;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.WeatherEntity;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.WidgetNavigator;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.WidgetStore;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.base.BaseWidgetProvider;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetTransparentProvider_4x1 extends BaseWidgetProvider {

    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_4x1.class;
    }

    @Override
    public int getRowCount() {
        // Row count this provider reports to BaseWidgetProvider.
        return 1;
    }

    /**
     * The checks run in this order and the first that passes wins, with the default 4x1 layout
     * when none pass. refreshWidget uses the same choice, so its partial update targets matching
     * view ids.
     */
    public int getLayoutId(Context context) {
        int resId = R.layout.view_widget_transparent_4x1;
        if(fitsExpandedHeight(context)) resId = R.layout.view_widget_transparent_4x1_note8;
        else if (fitsMinHeight(context)) resId = R.layout.view_widget_transparent_4x1_s8;
        else if (isTallEnough(context)) resId = R.layout.view_widget_transparent_4x1_hl;
        return resId;
    }

    @Override
    public void refreshWidget(Context context, int appWidgetId) {
        // Sends only the refresh-icon visibility as a partial update; the rest of the widget keeps
        // what updateWidget set.
        RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutId(context));

        // While WidgetStore marks this widget as loading, the animated icon stands in for the
        // refresh button.
        if(WidgetStore.isLoading(appWidgetId)) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, rv);
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // navigator can be unset at this point, so it is created here before use.
        if(navigator == null) navigator = new WidgetNavigator();
        int addressPosition = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        Address currentAddress =navigator.resolveAddress(context, addressPosition, appWidgetId);
        RemoteViews rv =new RemoteViews(context.getPackageName(), getLayoutId(context));
        // Set before the address check. On the not-found path rv is replaced and this header is
        // dropped.
        rv.setTextViewText(R.id.tv_widget_date, formatDateHeader(context, TimeZone.getDefault().getID()));
        if(currentAddress == null) {
            rv = buildLocationNotFoundViews(context, appWidgetId);
        } else {
            String addressId = ApplicationModules.getAddressId(currentAddress);
            WeatherEntity weather = navigator.getWeather(context, currentAddress);
            rv.setTextViewText(R.id.tv_address_name, currentAddress.getFormatted_address());
            // Set when this call itself starts a fetch, so the spinner shows even before
            // WidgetStore reports loading.
            Boolean loading = false;
            if(weather != null) {
                int utcOffset = 0;
                int timeZoneOffset;
                try {
                    // The offset text is in hours and is converted to milliseconds. It also serves
                    // as the fallback for the shown time.
                    utcOffset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000f);
                    // Calculate Daylight Savings Time of address
                    if(currentAddress.isCurrentAddress) {
                        // For the device's own location the device zone gives the offset: its raw
                        // offset plus DST savings when daylight time is in effect now.
                        timeZoneOffset = TimeZone.getDefault().getRawOffset();
                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                            timeZoneOffset += TimeZone.getDefault().getDSTSavings();
                        }
                        if (utcOffset == timeZoneOffset) {
                            timeZoneOffset = utcOffset;
                        }
                    } else {
                        // Other addresses use the zone ID from the weather data. Example: a raw
                        // -18000000 ms (-5 h) plus 3600000 ms of DST gives -14400000 ms (-4 h). An
                        // unknown ID yields GMT, with offset 0.
                        TimeZone timeZone = TimeZone.getTimeZone(weather.getTimezone());
                        timeZoneOffset = timeZone.getRawOffset();
                        if(timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                            timeZoneOffset += timeZone.getDSTSavings();
                        }
                        if(utcOffset == timeZoneOffset) {
                            timeZoneOffset = utcOffset;
                        }
                    }
                } catch (Exception ex) {
                    // Any failure, such as an unparsable offset, falls back to utcOffset, which
                    // stays 0 if its own parse failed.
                    DebugLog.loge(ex);
                    timeZoneOffset = utcOffset;
                }
                // tv_widget_day uses the address's time zone, while tv_widget_date set earlier
                // uses the device zone.
                rv.setTextViewText(R.id.tv_widget_day, formatDateHeader(context, weather.getTimezone()));
                rv.setTextViewText(R.id.tv_summary, WeatherUtils.translateCondition(weather.getCurrently().getSummary(), context));
                rv.setImageViewResource(R.id.iv_summary, getIconResource(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
                if(temperatureUnit.equals("C")) {
                    // Source temperatures are Fahrenheit. Each is rounded to a whole degree,
                    // converted, then rounded again, e.g. 71.6 becomes 72 before conversion. Daily
                    // entry 0 supplies today's high and low.
                    rv.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))));
                    rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
                    rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    rv.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weather.getCurrently().getTemperature()))));
                    rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))));
                    rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))));
                }
                if(timeFormat.equals("12h")) {
                    // 12-hour mode splits the clock into hh:mm and a separate AM/PM marker view,
                    // while 24-hour mode blanks the marker.
                    rv.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTime(timeZoneOffset, "hh:mm"));
                    rv.setTextViewText(R.id.tv_time_type,  DateFormatter.formatCurrentTime(timeZoneOffset, "a"));
                } else {
                    rv.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTime(timeZoneOffset, "HH:mm"));
                    rv.setTextViewText(R.id.tv_time_type,  "");
                }
                // Cached weather older than 1800000 ms (30 minutes) starts a refresh when a
                // network is connected. The stale values are still shown meanwhile.
                if((System.currentTimeMillis() - weather.getUpdatedTime() >= 1800000L) && UtilsLib.isNetworkConnect(context)) {
                    refreshAddress(context, currentAddress);
                }
            } else {
                // pendingAddressIds stops a second fetch for an address whose fetch is already
                // pending, e.g. when several widgets share it.
                if (!WidgetStore.pendingAddressIds.contains(addressId) && UtilsLib.isNetworkConnect(context)) {
                    refreshAddress(context, currentAddress);
                    loading = true;
                }
                rv.setTextViewText(R.id.tv_widget_day, formatDateHeader(context, TimeZone.getDefault().getID()));
                rv.setTextViewText(R.id.tv_summary, "--");
                rv.setTextViewText(R.id.tv_temp, "--");
                rv.setTextViewText(R.id.tv_temp_max, "--");
                rv.setTextViewText(R.id.tv_temp_min, "--");
                rv.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
                if(timeFormat.equals("12h")) {
                    // Without weather no offset is known, so the clock falls back to device local
                    // time.
                    rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    rv.setTextViewText(R.id.tv_time_type,  UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    rv.setTextViewText(R.id.tv_time_type,  "");
                }
            }
            // Setup button touch
            rv.setOnClickPendingIntent(R.id.iv_refresh_widget, createActionIntent(context, appWidgetId, "com.selvovan.liveweatherradarWIDGET_REFRESH"));
            // The spinning icon gets its own pending intent with a different action and request
            // code, so a tap during loading does not send the refresh action.
            rv.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));

            if(WidgetStore.isLoading(appWidgetId)) {
                rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }
            // Applied after the WidgetStore check, so a fetch started in this call overrides a
            // not-loading state.
            if(loading) {
                rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            // Handle open setting screen
            String locationKey = currentAddress.getFormatted_address();
            Intent clickIntent = new Intent(context, SettingActivity.class);
            // Using the widget id as the action keeps each widget's PendingIntent distinct,
            // because intent matching compares actions but not extras. With request code 0 and
            // FLAG_UPDATE_CURRENT, widgets would otherwise share one intent and overwrite each
            // other's location extra.
            clickIntent.setAction(String.valueOf(appWidgetId));
            clickIntent.putExtra("KEY_LOCATION_WIDGET", locationKey);
            // CLEAR_TASK together with NEW_TASK starts the settings screen in a fresh task,
            // removing activities already in it.
            clickIntent.setFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK
            );
            PendingIntent clickPI = PendingIntent.getActivity(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setOnClickPendingIntent(R.id.rl_widget, clickPI);
        }
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    /**
     * Builds a full widget with dashes for every value and the missing-location label, using the
     * transparent 4x2 layout rather than getLayoutId. The date and time come from the device
     * clock.
     */
    public RemoteViews buildLocationNotFoundViews(Context context, int appWidgetId) {

        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
        rv.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        rv.setTextViewText(R.id.tv_widget_day,  UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        rv.setTextViewText(R.id.tv_summary, "--");
        rv.setTextViewText(R.id.tv_temp, "--");
        rv.setTextViewText(R.id.tv_temp_max, "--");
        rv.setTextViewText(R.id.tv_temp_min, "--");
        rv.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

        if(timeFormat.equals("12h")) {
            rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            rv.setTextViewText(R.id.tv_time_type,  UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            rv.setTextViewText(R.id.tv_time_type,  "");
        }

        // Handle open setting screen
        Intent clickIntent = new Intent(context, SettingActivity.class);
        clickIntent.setAction(String.valueOf(appWidgetId));
        // This path passes the widget id as an extra instead of a location and omits
        // FLAG_ACTIVITY_CLEAR_TASK, so an existing task is kept.
        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        clickIntent.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        PendingIntent clickPI = PendingIntent.getActivity(
                context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT
        );
        rv.setOnClickPendingIntent(R.id.rl_widget, clickPI);

        return rv;
    }
}
