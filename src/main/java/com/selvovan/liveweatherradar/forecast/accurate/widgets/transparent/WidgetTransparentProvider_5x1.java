/*
 * Draws a one-row transparent weather widget through RemoteViews. updateWidget gets the address
 * stored for the widget from the inherited WidgetNavigator and loads its cached weather. It fills
 * in the summary, icon, current temperature, today's high and low and a local clock, then wires
 * the refresh and settings taps and pushes the full view set. A missing address shows a not-found
 * placeholder, and missing weather shows dashes and starts a fetch. refreshWidget only switches
 * between the static and the animated refresh icon, using the layout that selectLayout also gives
 * updateWidget.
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

public class WidgetTransparentProvider_5x1 extends BaseWidgetProvider {

    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_5x1.class;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    /**
     * Sends only the refresh-icon visibilities as a partial update, so the other content already
     * on screen is kept. The loading flag in WidgetStore decides which icon shows.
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
     * The first inherited height check that passes picks the variant, and the plain 5x1 layout is
     * the fallback. Both update paths call this, so they inflate the same layout.
     */
    public int selectLayout(Context context) {
        if (fitsExpandedHeight(context)) {
            return R.layout.view_widget_transparent_5x1_note8;
        } else if (fitsMinHeight(context)) {
            return R.layout.view_widget_transparent_5x1_s8;
        } else if (isTallEnough(context)) {
            return R.layout.view_widget_transparent_5x1_hl;
        } else {
            return R.layout.view_widget_transparent_5x1;
        }
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The inherited navigator is built on first use and reused afterwards.
        if (navigator == null) {
            navigator = new WidgetNavigator();
        }
        int currentPosition = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        Address currentAddress = navigator.resolveAddress(context, currentPosition, appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), selectLayout(context));
        boolean fetchData = false;
        // Returning right after the placeholder push guarantees that currentAddress is non-null in
        // everything below.
        if (currentAddress == null) {
            views = buildNotFoundViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, views);
            return;
        }
        // This id is looked up in WidgetStore.pendingAddressIds so that a second fetch for the
        // same address is not started.
        final String addressId = ApplicationModules.getAddressId(currentAddress);
        WeatherEntity weather = navigator.getWeather(context, currentAddress);
        views.setTextViewText(R.id.tv_address_name, currentAddress.getFormatted_address());
        views.setTextViewText(R.id.tv_widget_day, formatDateHeader(context, TimeZone.getDefault().getID()));
        if (weather != null) {
            // The clock offset is in milliseconds. The stored offset is read as hours, for example
            // "-4" gives -14,400,000. It is then overwritten by the current offset of the chosen
            // zone: raw offset plus DST savings if daylight time applies now.
            int timeOffset = 0;
            try {
                timeOffset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
                // The device's current location follows the phone's default zone, and any other
                // address follows the zone given by the weather data.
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

            views.setImageViewResource(R.id.iv_summary, getIconResource(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
            // Temperatures are treated as Fahrenheit and rounded before conversion, so 71.6
            // becomes 72 first, and the Celsius value is rounded again. Today's range comes from
            // daily index 0, which must exist.
            if (temperatureUnit.equals("C")) {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));

            } else {
                views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weather.getCurrently().getTemperature()))));
                views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))));
                views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))));
            }
            // Only the exact value "12h" gives the 12-hour clock with an AM/PM field. Anything
            // else shows 24-hour time and blanks that field.
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTime(timeOffset, "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, DateFormatter.formatCurrentTime(timeOffset, "a"));
            } else {
                views.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTime(timeOffset, "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }

            // refresh data older than 30 minutes
            if ((System.currentTimeMillis() - weather.getUpdatedTime()) >= 1800000L) {
                if (UtilsLib.isNetworkConnect(context)) {
                    refreshAddress(context, currentAddress);
                }
            }
        } else {
            // A fetch starts only when none is pending for this address and a connection exists.
            // fetchData records that a fetch started here so that the spinner can be forced on.
            if (!WidgetStore.pendingAddressIds.contains(addressId)) {
                if (UtilsLib.isNetworkConnect(context)) {
                    refreshAddress(context, currentAddress);
                    fetchData = true;
                }
            }

            // The placeholders use the current device time through UtilsLib and dashes for each
            // reading.
            views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
            views.setTextViewText(R.id.tv_summary, "--");
            views.setTextViewText(R.id.tv_temp, "--");
            views.setTextViewText(R.id.tv_temp_max, "--");
            views.setTextViewText(R.id.tv_temp_min, "--");
            views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
            if (timeFormat.equals("12h")) {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));

            } else {
                views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                views.setTextViewText(R.id.tv_time_type, "");
            }
        }

        // Both intents come from the inherited createActionIntent. The refresh intent is keyed by
        // this widget id.
        PendingIntent pendingRefresh = createActionIntent(context, appWidgetId, "com.selvovan.liveweatherradarWIDGET_REFRESH");
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingRefresh);

        PendingIntent pendingFake = createActionIntent(context, 11, "fake");
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, pendingFake);

        // The loading flag sets the icons first, and fetchData may then override them. This order
        // shows the spinner for a fetch begun in this call.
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
        // Setting the widget id as the action gives each widget its own settings PendingIntent
        // even though the request code is 0. FLAG_UPDATE_CURRENT then replaces that widget's
        // address extra.
        settingIntent.setAction(String.valueOf(appWidgetId));
        settingIntent.putExtra("KEY_LOCATION_WIDGET", currentAddress.getFormatted_address());
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Builds the not-found placeholder on the transparent 4x2 layout, showing a not-found label
     * and dashes. Its settings intent passes the widget id as EXTRA_APPWIDGET_ID instead of an
     * address and has no FLAG_ACTIVITY_CLEAR_TASK.
     */
    public RemoteViews buildNotFoundViews(Context context, int appWidgetId){
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
        views.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        views.setTextViewText(R.id.tv_summary, "--");
        views.setTextViewText(R.id.tv_temp, "--");
        views.setTextViewText(R.id.tv_temp_max, "--");
        views.setTextViewText(R.id.tv_temp_min, "--");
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
