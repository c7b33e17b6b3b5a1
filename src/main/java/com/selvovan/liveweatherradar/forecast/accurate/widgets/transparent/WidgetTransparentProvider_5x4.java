/*
 * Builds the 5x4 transparent weather widget from the address tied to each widget id and that
 * address's stored forecast. updateWidget resolves the address, falls back to buildErrorViews when
 * there is none, and otherwise fills current conditions, local time, refresh controls and click
 * targets, then binds the hourly and daily lists. When stored weather is older than thirty
 * minutes, or missing, it asks for a refresh through refreshAddress. refreshWidget only switches
 * between the static refresh icon and its animation based on WidgetStore.isLoading. Temperature
 * unit, time format and navigator come from BaseWidgetProvider state.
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

public class WidgetTransparentProvider_5x4 extends BaseWidgetProvider {

    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_5x4.class;
    }

    @Override
    public int getRowCount() {
        return 4;
    }

    /**
     * The height checks run in order and the first match picks the layout variant. If none match,
     * the base 5x4 layout is kept.
     */
    public int getLayoutId(Context context) {
        int id = R.layout.view_widget_transparent_5x4;
        if (fitsExpandedHeight(context)) {
            id = R.layout.view_widget_transparent_5x4_note8;
        } else if (fitsMinHeight(context)) {
            id = R.layout.view_widget_transparent_5x4_s8;
        } else if (isTallEnough(context)) {
            id = R.layout.view_widget_transparent_5x4_hl;
        }
        return id;
    }

    @Override
    public void refreshWidget(Context context, int appWidgetId) {
        // This is sent as a partial update, so only the two refresh views change and the rest of
        // the widget keeps its current content.
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (WidgetStore.isLoading(appWidgetId)) {
            remoteView.setViewVisibility(R.id.iv_refresh_widget, View.GONE);

            remoteView.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteView.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);

            remoteView.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, remoteView);
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The navigator is created on first use, so any earlier call must not assume it exists.
        if (navigator == null) {
            navigator = new WidgetNavigator();
        }
        int addressPosition = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        // A null address sends the widget to the error layout instead of the forecast layout.
        Address address = navigator.resolveAddress(context, addressPosition, appWidgetId);
        RemoteViews remoteView;
        if (address == null) {
            remoteView = buildErrorViews(context, appWidgetId);
        } else {
            remoteView = new RemoteViews(context.getPackageName(), getLayoutId(context));
            final String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity weather = navigator.getWeather(context, address);
            boolean requestNow = false;
            remoteView.setTextViewText(R.id.tv_address_name, address.getFormatted_address());

            // The date header is first set for the device zone. It is overwritten with the
            // forecast's zone when weather is present.
            remoteView.setTextViewText(R.id.tv_widget_day, formatDateHeader(context, TimeZone.getDefault().getID()));
            int timezoneOffset = 0;
            if (weather != null) {
                int offset = 0;
                try {
                    // The offset string is in hours and is turned into milliseconds, e.g. "5.5"
                    // becomes 5.5 * 3,600,000 = 19,800,000.
                    offset = (int) (Float.parseFloat(weather.getOffset()) * 60f * 60f * 1000);
                    // The current-location address uses the device zone. Others use the forecast's
                    // timezone id. Daylight saving is added while it is in effect.
                    if (address.isCurrentAddress) {
                        timezoneOffset = TimeZone.getDefault().getRawOffset();
                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()))
                            timezoneOffset += TimeZone.getDefault().getDSTSavings();
                        // This branch reassigns an equal value, so the zone-derived offset is kept
                        // either way.
                        if (offset == timezoneOffset) {
                            timezoneOffset = offset;
                        }
                    } else {
                        TimeZone timeZone = TimeZone.getTimeZone(weather.getTimezone());
                        timezoneOffset = timeZone.getRawOffset();
                        if (timeZone.inDaylightTime(Calendar.getInstance().getTime()))
                            timezoneOffset += timeZone.getDSTSavings();
                        if (offset == timezoneOffset) {
                            timezoneOffset = offset;
                        }
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                    // If parsing fails, offset is still 0 and so is the clock offset. If the
                    // failure comes later, the parsed offset is used.
                    timezoneOffset = offset;
                }
                remoteView.setTextViewText(R.id.tv_widget_day, formatDateHeader(context, weather.getTimezone()));

                remoteView.setTextViewText(R.id.tv_summary, WeatherUtils.translateCondition(weather.getCurrently().getSummary(), context));
                // Humidity is a fraction scaled to a percent, e.g. 0.63 becomes "63%".
                remoteView.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weather.getCurrently().getHumidity() * 100.0)) + "%");
                remoteView.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvLabel(context, weather.getCurrently().getUvIndex()));
                remoteView.setImageViewResource(R.id.iv_summary, getIconResource(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
                // The moon phase comes from the first daily entry and is parsed as a double.
                remoteView.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())));

                // Stored temperatures are treated as Fahrenheit. Only the Celsius setting passes
                // them through fahrenheitToCelsius, and the display is rounded to whole degrees.
                if (temperatureUnit.equals("C")) {

                    // Each temperature is rounded before conversion and rounded again after it.
                    remoteView.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))));
                    remoteView.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteView.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));

                } else {
                    // The outer round leaves the already whole number unchanged.
                    remoteView.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weather.getCurrently().getTemperature()))));

                    remoteView.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))));

                    remoteView.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))));
                }

                // The clock uses the computed offset. In 12h mode the am/pm marker goes in its own
                // view.
                if (timeFormat.equals("12h")) {
                    remoteView.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTime(timezoneOffset, "hh:mm"));
                    remoteView.setTextViewText(R.id.tv_time_type, DateFormatter.formatCurrentTime(timezoneOffset, "a"));
                } else {
                    remoteView.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTime(timezoneOffset, "HH:mm"));
                    remoteView.setTextViewText(R.id.tv_time_type, "");
                }
                StringBuilder rain = new StringBuilder();
                // A non-rain precipitation type gets its label in parentheses. Rain shows only the
                // number.
                if (!WeatherUtils.isRainCondition(context, weather.getCurrently().getPrecipType()))
                    rain.append("(").append(WeatherUtils.getPrecipitationLabel(context, weather.getCurrently().getPrecipType())).append(")");

                try {
                    // A null probability counts as "0". A value of "0.35" becomes 35, giving e.g.
                    // " 35%" for rain.
                    int precipPercent = (int) (Float.parseFloat(weather.getCurrently().getPrecipProbability() == null ? "0" : weather.getCurrently().getPrecipProbability()) * 100);
                    rain.append(" ").append(precipPercent);
                } catch (NumberFormatException ex) {
                    // An unparsable probability shows as 0%.
                    rain.append(" 0");
                }
                rain.append("%");
                remoteView.setTextViewText(R.id.tv_rain_probability, rain.toString());
                remoteView.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weather.getCurrently().getWindSpeed()));

                // 30 * 60 * 1000 = 1,800,000 ms. Stale data is still shown while a refresh is
                // requested, if the device is online.
                long diff = System.currentTimeMillis() - weather.getUpdatedTime();
                if (diff >= 30 * 60 * 1000 && UtilsLib.isNetworkConnect(context)) {
                    refreshAddress(context, address);
                }

                // Binding the adapters and notifying the lists makes the list factories run
                // onDataSetChanged and reload.
                setRemoteAdapters(context, remoteView, appWidgetId);
                WeatherUtils.notifyDailyListChanged(context, appWidgetId);
                WeatherUtils.notifyWidgetListsChanged(context, appWidgetId);
            } else {
                // pendingAddressIds prevents a second request for the same address. requestNow
                // makes the animation show for the request just started.
                if (!WidgetStore.pendingAddressIds.contains(addressId) && UtilsLib.isNetworkConnect(context)) {
                    requestNow = true;
                    refreshAddress(context, address);
                }
                // With no weather, the date and time come from the device clock and every value
                // shows dashes.
                remoteView.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));

                remoteView.setTextViewText(R.id.tv_summary, "--");
                remoteView.setTextViewText(R.id.tv_temp, "--");
                remoteView.setTextViewText(R.id.tv_temp_max, "--");
                remoteView.setTextViewText(R.id.tv_temp_min, "--");
                remoteView.setTextViewText(R.id.tv_wind, "--");
                remoteView.setTextViewText(R.id.tv_rain_probability, "--");
                remoteView.setTextViewText(R.id.tv_humidity, "--");
                remoteView.setTextViewText(R.id.tv_uv_index, "--");
                remoteView.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
                if (timeFormat.equals("12h")) {
                    remoteView.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    remoteView.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    remoteView.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    remoteView.setTextViewText(R.id.tv_time_type, "");
                }
            }

            // Each action intent is created for this widget id.
            PendingIntent buttonRefreshIntent = createActionIntent(context, appWidgetId, "com.selvovan.liveweatherradarWIDGET_REFRESH");
            PendingIntent hlTemplate = createActionIntent(context, appWidgetId, "com.selvovan.liveweatherradar.WIDGET_HOURLY_NEXT");
            PendingIntent dlTemplate = createActionIntent(context, appWidgetId, "com.selvovan.liveweatherradar.WIDGET_DAILY_NEXT");

            remoteView.setOnClickPendingIntent(R.id.iv_refresh_widget, buttonRefreshIntent);
            // Clicks on list items merge these templates with each row's fill-in intent. The daily
            // rows add the address name and id.
            remoteView.setPendingIntentTemplate(R.id.widget_hourly_list, hlTemplate);
            remoteView.setPendingIntentTemplate(R.id.widget_daily_list, dlTemplate);

            // This is a fixed widget id with a dummy action. The animated icon gets a click
            // target that does not trigger a refresh.
            PendingIntent pendingFake = createActionIntent(context, 11, "fake");
            remoteView.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, pendingFake);



            // This is the same loading check as refreshWidget, applied to the full update.
            if (WidgetStore.isLoading(appWidgetId)) {
                remoteView.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteView.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                remoteView.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                remoteView.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }

            // This overrides the loading check because the refresh was just requested in this
            // call.
            if (requestNow) {
                remoteView.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteView.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            Intent intentAddressDetail = new Intent(context, SettingActivity.class);
            // The widget id as the action makes each widget's intent differ under
            // Intent.filterEquals, so PendingIntents with request code 0 stay separate per widget.
            // FLAG_UPDATE_CURRENT then replaces their extras.
            intentAddressDetail.setAction(String.valueOf(appWidgetId));
            intentAddressDetail.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            intentAddressDetail.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intentAddressDetail, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteView.setOnClickPendingIntent(R.id.rl_widget, pIntent);
        }
        // This full update replaces the whole widget view, including the error layout case.
        appWidgetManager.updateAppWidget(appWidgetId, remoteView);
    }

    /**
     * The error view uses the 4x2 transparent layout with dashes and a location-not-found label.
     * Its click passes the widget id extra rather than an address.
     */
    public RemoteViews buildErrorViews(Context context, int appWidgetId) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
        rv.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        rv.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));

        rv.setTextViewText(R.id.tv_summary, "--");
        rv.setTextViewText(R.id.tv_temp, "--");
        rv.setTextViewText(R.id.tv_temp_max, "--");
        rv.setTextViewText(R.id.tv_temp_min, "--");
        rv.setTextViewText(R.id.tv_wind, "--");
        rv.setTextViewText(R.id.tv_rain_probability, "--");
        rv.setTextViewText(R.id.tv_humidity, "--");
        rv.setTextViewText(R.id.tv_uv_index, "--");
        rv.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
        if (timeFormat.equals("12h")) {
            rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            rv.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            rv.setTextViewText(R.id.tv_time_type, "");
        }
        Intent intentAddressDetail = new Intent(context, SettingActivity.class);
        intentAddressDetail.setAction(String.valueOf(appWidgetId));
        intentAddressDetail.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intentAddressDetail.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intentAddressDetail, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.rl_widget, pIntent);
        return rv;
    }

}
