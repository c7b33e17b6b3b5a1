/*
 * Renders a one-row transparent weather widget for the saved address at the widget's stored
 * position, and keeps the refresh button's spinner in sync. updateWidget resolves the address
 * through the navigator. A null address gives a not-found view. Otherwise it fills time, date,
 * address, condition, icon and temperature, using the current reading when it falls in the present
 * hour and otherwise the matching hourly entry. A missing or stale forecast triggers
 * refreshAddress. WidgetStore's loading state and pending address ids decide whether the spinner
 * replaces the refresh icon, and refreshWidget redraws only that spinner state.
 */
package com.selvovan.liveweatherradar.forecast.accurate.widgets;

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
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.DataHour;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.WeatherEntity;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.DateFormatter;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.base.BaseWidgetProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProviderTrans extends BaseWidgetProvider {

    /**
     * Gives the base class this provider's concrete class.
     */
    @Override
    public Class getProviderClass() {
        return WidgetProviderTrans.class;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    /**
     * Returns the same 3x2 transparent layout for any context, and buildNotFoundViews inflates
     * that layout too.
     */
    public int getLayoutId(Context context) {
        return R.layout.view_widget_trans_3x2;
    }

    /**
     * Builds views only to toggle the refresh icon and its animated twin, so exactly one is
     * visible. partiallyUpdateAppWidget merges them into the widget's current views, so the text
     * and images set by updateWidget stay as they are.
     */
    @Override
    public void refreshWidget(Context context, int widgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        boolean isWidgetRefreshing = WidgetStore.isLoading(widgetId);

        if (isWidgetRefreshing) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, remoteViews);
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        // The navigator field is built on first use and reused on later updates.
        if (navigator == null) {
            navigator = new WidgetNavigator();
        }

        // The stored position picks which saved address this widget shows. A null result from
        // resolveAddress routes to the not-found layout.
        int position = WidgetStore.getWidgetAddressPosition(context, widgetId);
        Address address = navigator.resolveAddress(context, position, widgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));

        if (address == null) {
            remoteViews = buildNotFoundViews(context, widgetId);
        } else {
            // This key is checked against WidgetStore.pendingAddressIds so a second refresh is not
            // started for an address that is already being fetched.
            String addressId = ApplicationModules.getAddressId(address);
            boolean isRefreshingAddress = false;
            WeatherEntity weather = navigator.getWeather(context, address);

            // The header is the weekday abbreviation and the formatted current date, joined by a
            // space.
            String dayOfWeek = DateFormatter.formatCurrentWithPattern(context, "EEE");
            String dateOfMonth = DateFormatter.formatCurrentDate(context);
            String abbrDate = dayOfWeek + " " + dateOfMonth;
            // Device offset in milliseconds is the raw zone offset plus DST savings when the
            // present moment is in daylight time. For a zone one hour ahead of UTC during summer
            // time that is 3600000 + 3600000 = 7200000.
            int offset = TimeZone.getDefault().getRawOffset();
            if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())){
                offset += TimeZone.getDefault().getDSTSavings();
            }
            String timeNow = DateFormatter.formatCurrentTime(offset, "HH:mm");
            // Only the exact value "12h" switches to the 12-hour pattern, and only "C" selects
            // Celsius below. Any other value gives 24-hour time and Fahrenheit.
            if (timeFormat.equals("12h")) {
                timeNow = DateFormatter.formatCurrentTime(offset, "hh:mm a");
            }
            remoteViews.setTextViewText(R.id.tv_date_time, timeNow);
            remoteViews.setTextViewText(R.id.tv_day_widget, abbrDate);
            remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
            
            if (weather != null) {
                int timezoneOffset = 0;
                try {
                    // The forecast offset is a decimal hour string, so "5.5" becomes 5.5 × 3600000
                    // = 19800000 ms. If it can't be parsed, the value stays 0 and the error is
                    // only logged.
                    float hourOffset = Float.parseFloat(weather.getOffset());
                    timezoneOffset = (int) (hourOffset * 60 * 60 * 1000);
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
                // This widget always shows the device's local time
                if (timezoneOffset != offset) {
                    timezoneOffset = offset;
                }
                timeNow = DateFormatter.formatCurrentTime(timezoneOffset, "HH:mm");
                if (timeFormat.equals("12h")) {
                    timeNow = DateFormatter.formatCurrentTime(timezoneOffset, "hh:mm a");
                }
                // Both keys are year-month-day-hour, so they match only when the current reading
                // falls in the same clock hour. At 14:20 now with a reading taken at 13:05, the
                // keys end in 14 and 13, and the hourly list is searched instead. API times are in
                // seconds, hence the × 1000L.
                String nowAtChosenLocation = DateFormatter.formatCurrentTime(timezoneOffset, "yyMMddHH");
                String currentlyHour = DateFormatter.formatMillis(weather.getCurrently().getTime() * 1000L, timezoneOffset, "yyMMddHH");

                // A null key from formatMillis counts as a mismatch.
                if (currentlyHour == null || !nowAtChosenLocation.equals(currentlyHour)) {
                    // Current data is outdated: look for the hourly entry of the present hour
                    boolean foundMatchingHour = false;
                    ArrayList<DataHour> hourlyData = weather.getHourly().getData();
                    DataHour matchingHour = null;
                    // The scan stops at the first non-null hourly entry whose hour key equals the
                    // present one, and null entries are skipped.
                    for (int index = 0; index < hourlyData.size(); index++) {
                        DataHour dataHour = hourlyData.get(index);
                        if (dataHour != null && nowAtChosenLocation.equals(DateFormatter.formatMillis(dataHour.getTime() * 1000L, timezoneOffset, "yyMMddHH"))) {
                            matchingHour = dataHour;
                            foundMatchingHour = true;
                            break;
                        }
                    }

                    // If no hourly entry covers the present hour, summary, icon and temperature
                    // are left unset and no refresh is requested on this path.
                    if (foundMatchingHour) {
                        remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                        remoteViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateCondition(matchingHour.getSummary(), context));
                        remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getConditionIconMinRes(matchingHour.getIcon()));
                        // The source temperature is treated as Fahrenheit. For Celsius it is
                        // rounded to a whole degree, converted and rounded again, so 71.6 is first
                        // rounded to 72 before conversion.
                        if (temperatureUnit.equals("C"))
                            remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(matchingHour.getTemperature()))));
                        else
                            remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(matchingHour.getTemperature()));

                        if (temperatureUnit.equals("C"))
                            remoteViews.setTextViewText(R.id.tv_temperature_type, "O C");
                        else
                            remoteViews.setTextViewText(R.id.tv_temperature_type, "O F");

                        // Clears any bitmap previously set on the background view.
                        remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);

                        // A refresh is requested when the cached forecast is at least 1800000 ms
                        // (30 minutes) old. This check runs only on the hourly-fallback path, not
                        // when the current reading matches the present hour.
                        final long timeSinceUpdate = System.currentTimeMillis() - weather.getUpdatedTime();
                        if (timeSinceUpdate >= 1800000L) {
                            refreshAddress(context, address);
                        }
                    }
                } else {
                    // The current reading belongs to the present hour, so the views are filled
                    // straight from it with the same unit rules as the hourly path.
                    remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    remoteViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateCondition(weather.getCurrently().getSummary(), context));
                    remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getConditionIconMinRes(weather.getCurrently().getIcon()));
                    if (temperatureUnit.equals("C"))
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature()))));
                    else
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weather.getCurrently().getTemperature()));

                    if (temperatureUnit.equals("C"))
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "O C");
                    else
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "O F");

                    remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);
                }

            } else {
                // With no forecast cached, a fetch starts unless one is already pending for this
                // address. The flag records that this call started it, so the spinner shows
                // immediately.
                if (!WidgetStore.pendingAddressIds.contains(addressId)) {
                    refreshAddress(context, address);
                    isRefreshingAddress = true;
                }
                // Dashes stand in until data arrives, and the icon and background are looked up
                // with an empty condition.
                remoteViews.setTextViewText(R.id.tv_address_widget, "--");
                remoteViews.setTextViewText(R.id.tv_summary_widget, "--");
                remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getConditionIconMinRes(""));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getWidgetBackgroundRes(""));
                remoteViews.setTextViewText(R.id.tv_temperature_widget, "");
                remoteViews.setTextViewText(R.id.tv_temperature_type, "");
            }

            // Next, previous and refresh taps each get an action intent tied to this widget id.
            PendingIntent pendingNext = createActionIntent(context, widgetId, "com.selvovan.liveweatherradarWIDGET_NEXT");
            PendingIntent pendingPrevious = createActionIntent(context, widgetId, "com.selvovan.liveweatherradarWIDGET_PREVIOUS");
            PendingIntent pendingRefresh = createActionIntent(context, widgetId, "com.selvovan.liveweatherradarWIDGET_REFRESH");

            remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, pendingNext);
            remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, pendingPrevious);
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingRefresh);

            DebugLog.loge("isWidgetRefreshing: " + WidgetStore.isLoading(widgetId));

            // Spinner state is set from WidgetStore's loading flag, then forced on below if this
            // call itself started a refresh.
            if (WidgetStore.isLoading(widgetId)) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }

            if (isRefreshingAddress) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            // Tapping the widget opens settings with the address text. The action is the widget
            // id, so each widget's Intent differs under Intent.filterEquals, which ignores extras.
            // With request code 0 and FLAG_UPDATE_CURRENT, widgets would otherwise share one
            // PendingIntent and overwrite each other's extras.
            Intent appIntent = new Intent(context, SettingActivity.class);
            appIntent.setAction(String.valueOf(widgetId));
            appIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.ll_widget, pendingIntent);
        }

        // Runs on both branches and replaces the whole widget view, unlike the partial update in
        // refreshWidget.
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    /**
     * Fallback view when no address resolves: a location-not-found label, device-local date and
     * time, dashes for weather and a cloudy icon.
     */
    public RemoteViews buildNotFoundViews(Context context, int widgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_trans_3x2);
        remoteViews.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
        remoteViews.setTextViewText(R.id.tv_summary, "--");
        remoteViews.setTextViewText(R.id.tv_temp, "--");
        remoteViews.setTextViewText(R.id.tv_temp_max, "--");
        remoteViews.setTextViewText(R.id.tv_temp_min, "--");
        remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

        // 12-hour mode splits the clock and the AM/PM marker into two text views, and 24-hour mode
        // leaves the marker empty.
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        }else{
            remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_time_type, "");
        }

        Intent appIntent = new Intent(context, SettingActivity.class);
        appIntent.setAction(String.valueOf(widgetId));
        // Carries the widget id rather than an address. Both settings intents for a widget share
        // action and request code, so whichever was built last supplies the extras through
        // FLAG_UPDATE_CURRENT.
        appIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);

        return remoteViews;
    }

}
