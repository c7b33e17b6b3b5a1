/*
 * Builds and pushes the full view of the 5x4 weather widget for one widget id: clock, date,
 * address, current conditions, sunrise and sunset, today's range, and the hourly and daily lists.
 * updateWidget resolves the widget's address through the inherited navigator, picks a layout by
 * screen height, and fills the views from the cached forecast, or with dashes and a fetch request
 * when nothing is cached. When no address resolves at all, createEmptyView supplies a placeholder
 * that opens settings. refreshWidget is the light path that only swaps the refresh icon and its
 * loading animation through a partial update.
 */
package com.selvovan.liveweatherradar.forecast.accurate.widgets.hourly;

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
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WidgetBackground;
import com.selvovan.liveweatherradar.forecast.accurate.database.ApplicationModules;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.DataDay;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.WeatherEntity;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.WidgetNavigator;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.WidgetStore;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.base.BaseWidgetProvider;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Supplies its own class and a row count of four to BaseWidgetProvider; the navigator, timeFormat,
 * temperatureUnit and addressCount fields and helpers such as refreshAddress and setRemoteAdapters
 * are inherited.
 */
public class WidgetProvider_5x4 extends BaseWidgetProvider {

    @Override
    public Class<?> getProviderClass() {
        return WidgetProvider_5x4.class;
    }

    @Override
    public int getRowCount() {
        return 4;
    }

    /**
     * The checks run in a fixed order and the first match wins, so a screen that passes
     * fitsExpandedHeight gets the note8 layout even if a later check would also pass; the plain
     * layout is the fallback.
     */
    public int getLayoutId(Context context) {
        int layoutId = R.layout.view_widget_5x4;
        if (fitsExpandedHeight(context)) {
            layoutId = R.layout.view_widget_5x4_note8;
        } else if (fitsMinHeight(context)) {
            layoutId = R.layout.view_widget_5x4_s8;
        } else if (isTallEnough(context)) {
            layoutId = R.layout.view_widget_5x4_hl;
        }
        return layoutId;
    }

    @Override
    public void refreshWidget(Context context, int appWidgetId) {
        // Only the refresh controls are set on this fresh RemoteViews; partiallyUpdateAppWidget
        // merges them into the widget's current views instead of replacing the whole layout.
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
        // Created on first use if the inherited field is still null, since resolveAddress and
        // getWeather below need it.
        if (navigator == null) {
            navigator = new WidgetNavigator();
        }
        // The stored address position for this widget is turned into an Address; a null result
        // switches to the empty placeholder layout.
        int widgetAddressPosition = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        Address address = navigator.resolveAddress(context, widgetAddressPosition, appWidgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (address == null) {
            remoteViews = createEmptyView(context, appWidgetId);
        } else {
            boolean needRefresh = false;
            String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity weatherForecast = navigator.getWeather(context, address);
            // The clock starts from device-local time and is overwritten below with
            // offset-adjusted time when weather data exists, so these values remain only when the
            // forecast is missing.
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            }
            // The date header likewise starts in the device zone and is redone in the forecast's
            // timezone once data is present.
            remoteViews.setTextViewText(R.id.tv_widget_date, formatDateHeader(context, TimeZone.getDefault().getID()));
            remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, WidgetBackground.getWidgetBackground(""));
            if (weatherForecast != null) {
                int timeOffset = 0;
                int timeOffSetInMillisecond = 0;
                // Index 0 of the daily data is taken as today for sunrise, sunset and the high and
                // low.
                DataDay currentDay = weatherForecast.getDaily().getData().get(0);
                try {
                    // The forecast offset is a decimal number of hours turned into milliseconds,
                    // e.g. "5.5" gives 5.5 × 3,600,000 = 19,800,000.
                    timeOffset = (int) (Float.parseFloat(weatherForecast.getOffset()) * 60 * 60 * 1000);
                    // For the device's own location the device zone is used; otherwise the
                    // forecast's timezone id is looked up. Either way the DST saving is added to
                    // the raw offset while daylight time is in effect, e.g. a +1 h zone with a 1 h
                    // saving gives 7,200,000 ms.
                    if (address.isCurrentAddress) {
                        timeOffSetInMillisecond = TimeZone.getDefault().getRawOffset();
                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                            timeOffSetInMillisecond += TimeZone.getDefault().getDSTSavings();
                        }
                        if (timeOffset == timeOffSetInMillisecond) {
                            timeOffSetInMillisecond = timeOffset;
                        }
                    } else {
                        // TimeZone.getTimeZone falls back to GMT for an id it does not recognise,
                        // which makes the raw offset 0 here.
                        TimeZone timeZone = TimeZone.getTimeZone(weatherForecast.getTimezone());
                        timeOffSetInMillisecond = timeZone.getRawOffset();
                        if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                            timeOffSetInMillisecond += timeZone.getDSTSavings();
                        }
                        if (timeOffset == timeOffSetInMillisecond) {
                            timeOffSetInMillisecond = timeOffset;
                        }
                    }
                } catch (Exception e) {
                    // On any failure the forecast offset is used instead, and it stays 0 if
                    // parsing the offset string was what failed.
                    timeOffSetInMillisecond = timeOffset;
                    DebugLog.loge(e);
                }
                remoteViews.setTextViewText(R.id.tv_widget_date, formatDateHeader(context, weatherForecast.getTimezone()));
                // Humidity arrives as a fraction, e.g. 0.634 × 100 = 63.4, rounded to 63 and shown
                // as "63%".
                remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherForecast.getCurrently().getHumidity() * 100)) + "%");
                remoteViews.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvLabel(context, weatherForecast.getCurrently().getUvIndex()));
                remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
                remoteViews.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateCondition(weatherForecast.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_widget_summary, getIconResource(weatherForecast.getCurrently().getSummary(), weatherForecast.getCurrently().getIcon()));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget,
                        WidgetBackground.getWidgetBackground(weatherForecast.getCurrently().getIcon()));

                if (timeFormat.equals("12h")) {
                    // Sunrise and sunset are epoch seconds, scaled to milliseconds and formatted
                    // together with the offset computed above.
                    remoteViews.setTextViewText(R.id.tv_sunrise, DateFormatter.formatMillis(currentDay.getSunriseTime() * 1000L, timeOffSetInMillisecond, "hh:mm a"));
                    remoteViews.setTextViewText(R.id.tv_sunset, DateFormatter.formatMillis(currentDay.getSunsetTime() * 1000L, timeOffSetInMillisecond, "hh:mm a"));
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(timeOffSetInMillisecond, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_widget_hour_type, DateFormatter.formatCurrentTime(timeOffSetInMillisecond, "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_sunrise, DateFormatter.formatMillis(currentDay.getSunriseTime() * 1000L, timeOffSetInMillisecond, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_sunset, DateFormatter.formatMillis(currentDay.getSunsetTime() * 1000L, timeOffSetInMillisecond, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(timeOffSetInMillisecond, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
                }

                if (temperatureUnit.equals("C")) {
                    // For Celsius the stored reading is rounded, passed through
                    // fahrenheitToCelsius and rounded again; for Fahrenheit it is only rounded.
                    remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherForecast.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "C");

                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherForecast.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherForecast.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherForecast.getCurrently().getTemperature())));
                    remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "F");

                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherForecast.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherForecast.getDaily().getData().get(0).getTemperatureMin()))));
                }

                remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);
                StringBuilder precipText = new StringBuilder();
                // Non-rain precipitation types get their label in parentheses ahead of the chance,
                // while rain shows only the percentage.
                if (!WeatherUtils.isRainCondition(context, weatherForecast.getCurrently().getPrecipType())) {
                    precipText.append("(").append(WeatherUtils.getPrecipitationLabel(context, weatherForecast.getCurrently().getPrecipType())).append(")");
                }
                try {
                    // The probability is a fractional string: null counts as "0", and "0.5" gives
                    // " 50", so the text ends as " 50%"; an unparseable string falls back to " 0".
                    precipText.append(" ").append((int) (Float.parseFloat(weatherForecast.getCurrently().getPrecipProbability() == null ? "0" : weatherForecast.getCurrently().getPrecipProbability()) * 100));
                } catch (NumberFormatException e) {
                    precipText.append(" 0");
                }
                precipText.append("%");
                remoteViews.setTextViewText(R.id.tv_rain_probability, precipText.toString());
                remoteViews.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherForecast.getCurrently().getWindSpeed()));
                // Reload when the cached data is older than 30 minutes
                if (System.currentTimeMillis() - weatherForecast.getUpdatedTime() >= 30 * 60 * 1000 && UtilsLib.isNetworkConnect(context)) {
                    // The cached values are still drawn in this pass; refreshAddress only asks for
                    // newer data, and nothing is asked for while offline.
                    refreshAddress(context, address);
                }
                // The list adapters are attached only in the branch with forecast data, before
                // updateAppWidget at the end pushes these views.
                setRemoteAdapters(context, remoteViews, appWidgetId);
                WeatherUtils.notifyWidgetListsChanged(context, appWidgetId);
            } else {
                // No new request is made when this address is already in
                // WidgetStore.pendingAddressIds or there is no network; a request started here
                // sets needRefresh, so the spinner shows whatever WidgetStore.isLoading returns.
                if (!WidgetStore.pendingAddressIds.contains(addressId) && UtilsLib.isNetworkConnect(context)) {
                    refreshAddress(context, address);
                    needRefresh = true;
                }
                remoteViews.setTextViewText(R.id.tv_widget_address_name, "--");
                remoteViews.setTextViewText(R.id.tv_widget_summary, "--");

                remoteViews.setTextViewText(R.id.tv_humidity, "--");
                remoteViews.setTextViewText(R.id.tv_uv_index, "--");
                remoteViews.setTextViewText(R.id.tv_wind, "--");
                remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
                remoteViews.setTextViewText(R.id.tv_temp_max, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min, "--");
                remoteViews.setTextViewText(R.id.tv_sunrise, "--");
                remoteViews.setTextViewText(R.id.tv_sunset, "--");
                remoteViews.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getConditionIconMinRes(""));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, WidgetBackground.getWidgetBackground(""));
                remoteViews.setTextViewText(R.id.tv_widget_temperature, "--");
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "");

            }

            // Each button and each list gets its own pending intent for this widget id; the two
            // list templates are completed by the fill-in intents that the list rows set, such as
            // the address extras from DailyWidgetFactory.
            PendingIntent nextPendingIntent = createActionIntent(context, appWidgetId, "com.selvovan.liveweatherradarWIDGET_NEXT");
            PendingIntent previousPendingIntent = createActionIntent(context, appWidgetId, "com.selvovan.liveweatherradarWIDGET_PREVIOUS");
            PendingIntent refreshPendingIntent = createActionIntent(context, appWidgetId, "com.selvovan.liveweatherradarWIDGET_REFRESH");
            PendingIntent hourlyItemClickIntent = createActionIntent(context, appWidgetId, "com.selvovan.liveweatherradar.WIDGET_HOURLY_NEXT");
            PendingIntent dailyItemClickIntent = createActionIntent(context, appWidgetId, "com.selvovan.liveweatherradar.WIDGET_DAILY_NEXT");

            remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, nextPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, previousPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshPendingIntent);
            remoteViews.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyItemClickIntent);
            remoteViews.setPendingIntentTemplate(R.id.widget_daily_list, dailyItemClickIntent);
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));

            // With zero or one saved address there is nothing to step to, so both arrows are
            // hidden.
            if (addressCount <= 1) {
                remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
            }

            if (WidgetStore.isLoading(appWidgetId)) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }

            // Placed after the isLoading check, so a fetch started in this pass overrides it and
            // shows the animation.
            if (needRefresh) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            Intent settingIntent = new Intent(context, SettingActivity.class);
            // Intents that differ only in extras share one PendingIntent, so using the widget id
            // as the action keeps each widget's settings intent, and its location extra, separate
            // under FLAG_UPDATE_CURRENT.
            settingIntent.setAction(String.valueOf(appWidgetId));
            settingIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            // CLEAR_TASK together with NEW_TASK starts settings in a fresh task and drops any
            // activities already in it.
            settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        }
        // Runs for both the filled view and the empty placeholder, replacing whatever the widget
        // showed before.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Placeholder for a widget with no resolvable address: the device-local weekday and date, the
     * clock in the chosen 12 or 24 hour format, and a tap target that opens settings.
     */
    public RemoteViews createEmptyView(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        remoteViews.setTextViewText(R.id.tv_day_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, ") + DateFormatter.formatDateInDefaultZone(context, System.currentTimeMillis()));
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        Intent settingIntent = new Intent(context, SettingActivity.class);
        settingIntent.setAction(String.valueOf(appWidgetId));
        // Unlike the filled view's settings intent, this one passes the widget id rather than a
        // location name and does not clear the task.
        settingIntent.putExtra("appWidgetId", appWidgetId);
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntent);
        return remoteViews;
    }

}
