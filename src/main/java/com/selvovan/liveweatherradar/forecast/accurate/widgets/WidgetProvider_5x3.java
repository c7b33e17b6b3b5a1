/*
 * Draws the 5x3 weather widget for one widget id into RemoteViews. updateWidget resolves the
 * widget's address through WidgetNavigator and then takes one of three paths: it fills the layout
 * from cached weather, shows placeholders while a fetch starts, or swaps in the empty layout when
 * no address exists. refreshWidget only toggles the refresh icon against the spinner. State comes
 * from inherited fields (navigator, timeFormat, temperatureUnit, addressCount) and from
 * WidgetStore, whose loading map decides which refresh icon shows. Buttons get PendingIntents from
 * createActionIntent, and taps on the body open SettingActivity.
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
import com.selvovan.liveweatherradar.forecast.accurate.helpers.DateFormatter;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WidgetBackground;
import com.selvovan.liveweatherradar.forecast.accurate.database.ApplicationModules;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.DataDay;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.WeatherEntity;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.base.BaseWidgetProvider;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProvider_5x3 extends BaseWidgetProvider {
    @Override
    public Class getProviderClass() {
        return WidgetProvider_5x3.class;
    }

    @Override
    public int getRowCount() {
        return 3;
    }

    /**
     * Checks run from the largest layout down and the first match wins, so reordering them changes
     * which layout a device gets; the plain layout is the fallback.
     */
    public int chooseLayout(Context context) {
        if (fitsExpandedHeight(context)) {
            return R.layout.view_widget_5x3_note8;
        }
        if (fitsMinHeight(context)) {
            return R.layout.view_widget_5x3_s8;
        }
        if (isTallEnough(context)) {
            return R.layout.view_widget_5x3_hl;
        }
        return R.layout.view_widget_5x3;
    }

    @Override
    public void refreshWidget(Context context, int appWidgetId) {
        // A partial update merges only these visibility changes into the widget, leaving the text
        // and images from the last full update in place.
        RemoteViews views = new RemoteViews(context.getPackageName(), chooseLayout(context));
        if (WidgetStore.isLoading(appWidgetId)) {
            // Only one of the static icon and the spinner shows at a time.
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, views);
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The navigator is created on first use and kept for later updates.
        if (this.navigator == null) {
            this.navigator = new WidgetNavigator();
        }
        int position = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        boolean needUpdateNow = false;
        // resolveAddress also rewrites the stored id and clamped position for this widget before
        // anything is drawn.
        Address address = this.navigator.resolveAddress(context, position, appWidgetId);
        // condition stays empty here; it only feeds the default background and icon when no
        // weather is cached.
        String condition = "";
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), chooseLayout(context));
        // Without any address the whole layout is replaced by the empty one, and the button and
        // click wiring below is skipped because it lives in the other branch.
        if (address == null) {
            remoteView = buildEmptyViews(context, appWidgetId);
        } else {
            String locId = ApplicationModules.getAddressId(address);
            WeatherEntity weather = this.navigator.getWeather(context, address);
            // The device clock fills the time first; when weather is present these values are
            // overwritten using the address's own zone.
            remoteView.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            remoteView.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                remoteView.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                remoteView.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            }
            // The date header first uses the device zone and is redrawn with the weather's zone
            // once weather is present.
            remoteView.setTextViewText(R.id.tv_widget_date, formatDateHeader(context, TimeZone.getDefault().getID()));
            remoteView.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            remoteView.setImageViewResource(R.id.iv_default_background_widget, WidgetBackground.getWidgetBackground(condition));
            if (weather != null) {
                String cityTZId;
                TimeZone cityTZ;
                int timeOffset = 0;
                int rawOffset;
                // The first daily entry is taken as today and supplies sunrise, sunset and the max
                // and min temperatures.
                DataDay today = weather.getDaily().getData().get(0);
                // Offset of the address's time zone in milliseconds, daylight saving time included
                try {
                    // The offset string is in hours, so "5.5" gives 5.5 × 60 × 60 × 1000 =
                    // 19,800,000 ms. The value used below, rawOffset, comes from the device zone
                    // for the current address and from the weather's named zone otherwise. Only
                    // when something here throws does the parsed offset, or 0 if parsing failed,
                    // stand in for it.
                    timeOffset = (int) (Float.parseFloat(weather.getOffset()) * 60.0f * 60.0f * 1000.0f);
                    if (address.isCurrentAddress) {
                        rawOffset = TimeZone.getDefault().getRawOffset();
                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                            rawOffset += TimeZone.getDefault().getDSTSavings();
                        }
                        if (timeOffset == rawOffset) {
                            rawOffset = timeOffset;
                        }
                    } else {
                        cityTZId = weather.getTimezone();
                        cityTZ = TimeZone.getTimeZone(cityTZId);
                        rawOffset = cityTZ.getRawOffset();
                        if (cityTZ.inDaylightTime(Calendar.getInstance().getTime())) {
                            rawOffset += cityTZ.getDSTSavings();
                        }
                        if (timeOffset == rawOffset) {
                            rawOffset = timeOffset;
                        }
                    }
                } catch (Exception e) {
                    rawOffset = timeOffset;
                    DebugLog.loge(e);
                }
                remoteView.setTextViewText(R.id.tv_widget_date, formatDateHeader(context, weather.getTimezone()));
                // Humidity is a fraction, so 0.63 shows as 63%.
                remoteView.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weather.getCurrently().getHumidity() * 100.0d)) + "%");
                remoteView.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvLabel(context, weather.getCurrently().getUvIndex()));
                remoteView.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
                remoteView.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateCondition(weather.getCurrently().getSummary(), context));
                remoteView.setImageViewResource(R.id.iv_widget_summary, getIconResource(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
                // The background now follows the current icon rather than the empty condition used
                // before.
                remoteView.setImageViewResource(R.id.iv_default_background_widget, WidgetBackground.getWidgetBackground(weather.getCurrently().getIcon()));
                if (timeFormat.equals("12h")) {
                    // Sunrise and sunset are in seconds and are turned into milliseconds before
                    // being formatted with rawOffset.
                    remoteView.setTextViewText(R.id.tv_sunrise, DateFormatter.formatMillis(today.getSunriseTime() * 1000L, rawOffset, "hh:mm a"));
                    remoteView.setTextViewText(R.id.tv_sunset, DateFormatter.formatMillis(today.getSunsetTime() * 1000L, rawOffset, "hh:mm a"));
                    remoteView.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(rawOffset, "hh:mm"));
                    remoteView.setTextViewText(R.id.tv_widget_hour_type, DateFormatter.formatCurrentTime(rawOffset, "a"));
                } else {
                    remoteView.setTextViewText(R.id.tv_sunrise, DateFormatter.formatMillis(today.getSunriseTime() * 1000L, rawOffset, "HH:mm"));
                    remoteView.setTextViewText(R.id.tv_sunset, DateFormatter.formatMillis(today.getSunsetTime() * 1000L, rawOffset, "HH:mm"));
                    remoteView.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(rawOffset, "HH:mm"));
                    remoteView.setTextViewText(R.id.tv_widget_hour_type, "");
                }
                if (temperatureUnit.equals("C")) {
                    // The stored temperatures are converted only for the Celsius setting, which
                    // implies they are held in Fahrenheit. Each is rounded to whole degrees before
                    // the conversion, and the result is rounded again.
                    remoteView.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))));
                    remoteView.setTextViewText(R.id.tv_widget_temp_unit, "C");
                    remoteView.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteView.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    remoteView.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weather.getCurrently().getTemperature())));
                    remoteView.setTextViewText(R.id.tv_widget_temp_unit, "F");
                    remoteView.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteView.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))));
                }
                // Clears any bitmap left on this image view by an earlier update.
                remoteView.setImageViewBitmap(R.id.iv_background_widget, null);
                StringBuilder precip = new StringBuilder();
                // Types other than rain get their label in parentheses before the chance, giving
                // text such as "(label) 40%"; rain shows just " 40%".
                if (!WeatherUtils.isRainCondition(context, weather.getCurrently().getPrecipType())) {
                    precip.append("(");
                    precip.append(WeatherUtils.getPrecipitationLabel(context, weather.getCurrently().getPrecipType()));
                    precip.append(")");
                }
                try {
                    // The probability is a fraction held as a string: "0.4" gives 40, null counts
                    // as "0", and text that does not parse shows 0. The cast truncates rather than
                    // rounds.
                    precip.append(" ").append((int) (Float.parseFloat(weather.getCurrently().getPrecipProbability() == null ? "0" : weather.getCurrently().getPrecipProbability()) * 100.0f));
                } catch (NumberFormatException e2) {
                    precip.append(" ").append(0);
                }
                precip.append("%");
                remoteView.setTextViewText(R.id.tv_rain_probability, precip.toString());
                remoteView.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weather.getCurrently().getWindSpeed()));
                // Reload data older than 30 minutes
                if (System.currentTimeMillis() - weather.getUpdatedTime() >= 1800000 && UtilsLib.isNetworkConnect(context)) {
                    refreshAddress(context, address);
                }
                // The hourly and daily lists are bound only when weather exists, and the lists are
                // told to reload for this widget id right after.
                setRemoteAdapters(context, remoteView, appWidgetId);
                WeatherUtils.notifyWidgetListsChanged(context, appWidgetId);
            } else {
                // With no cached weather, a fetch starts only if none is already pending for this
                // address and the network is up; needUpdateNow then forces the spinner further
                // down.
                if (!WidgetStore.pendingAddressIds.contains(locId) && UtilsLib.isNetworkConnect(context)) {
                    refreshAddress(context, address);
                    needUpdateNow = true;
                }
                // Every field shows "--" until data arrives, including the address name.
                remoteView.setTextViewText(R.id.tv_widget_address_name, "--");
                remoteView.setTextViewText(R.id.tv_widget_summary, "--");
                remoteView.setTextViewText(R.id.tv_humidity, "--");
                remoteView.setTextViewText(R.id.tv_uv_index, "--");
                remoteView.setTextViewText(R.id.tv_wind, "--");
                remoteView.setTextViewText(R.id.tv_rain_probability, "--");
                remoteView.setTextViewText(R.id.tv_temp_max, "--");
                remoteView.setTextViewText(R.id.tv_temp_min, "--");
                remoteView.setTextViewText(R.id.tv_sunrise, "--");
                remoteView.setTextViewText(R.id.tv_sunset, "--");
                remoteView.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getConditionIconMinRes(condition));
                remoteView.setImageViewResource(R.id.iv_default_background_widget, WidgetBackground.getWidgetBackground(condition));
                remoteView.setTextViewText(R.id.tv_widget_temperature, "--");
                remoteView.setTextViewText(R.id.tv_widget_temp_unit, "");
            }
            PendingIntent pendingNext = createActionIntent(context, appWidgetId, "com.selvovan.liveweatherradarWIDGET_NEXT");
            PendingIntent pendingPre = createActionIntent(context, appWidgetId, "com.selvovan.liveweatherradarWIDGET_PREVIOUS");
            PendingIntent pendingRefresh = createActionIntent(context, appWidgetId, "com.selvovan.liveweatherradarWIDGET_REFRESH");
            // The list items use templates; each row supplies its own fill-in intent, which is
            // merged into these.
            PendingIntent pendingHourlyItem = createActionIntent(context, appWidgetId, "com.selvovan.liveweatherradar.WIDGET_HOURLY_NEXT");
            PendingIntent pendingDailyItem = createActionIntent(context, appWidgetId, "com.selvovan.liveweatherradar.WIDGET_DAILY_NEXT");
            remoteView.setOnClickPendingIntent(R.id.iv_next_widget, pendingNext);
            remoteView.setOnClickPendingIntent(R.id.iv_previous_widget, pendingPre);
            remoteView.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingRefresh);
            remoteView.setPendingIntentTemplate(R.id.widget_hourly_list, pendingHourlyItem);
            remoteView.setPendingIntentTemplate(R.id.widget_daily_list, pendingDailyItem);
            // The spinner gets its own intent with a fixed widget id of 11, so a tap while loading
            // does not trigger a refresh.
            remoteView.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));
            // Next and previous arrows are hidden when there is at most one address, since moving
            // would land on the same one.
            if (this.addressCount <= 1) {
                remoteView.setViewVisibility(R.id.iv_next_widget, View.GONE);
                remoteView.setViewVisibility(R.id.iv_previous_widget, View.GONE);
            } else {
                remoteView.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
                remoteView.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
            }
            if (WidgetStore.isLoading(appWidgetId)) {
                remoteView.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteView.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                remoteView.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                remoteView.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }
            // A fetch started in this call shows the spinner at once, overriding the loading check
            // above.
            if (needUpdateNow) {
                remoteView.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteView.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            Intent intentSetting = new Intent(context, SettingActivity.class);
            // PendingIntents compare intents by action but not by extras. Using the widget id as
            // the action keeps one widget's settings intent from replacing another's under
            // FLAG_UPDATE_CURRENT with the same request code 0.
            intentSetting.setAction(String.valueOf(appWidgetId));
            intentSetting.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            // These flags add CLEAR_TASK, unlike the ones used for the empty layout.
            intentSetting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            remoteView.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, intentSetting, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Both branches end in one full update, which replaces the whole widget layout.
        appWidgetManager.updateAppWidget(appWidgetId, remoteView);
    }

    /**
     * Builds the layout shown when no address is saved, with the device's date and time and a tap
     * that opens SettingActivity for this widget id.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        // The day name comes first, then the date as DateFormatter formats it.
        remoteView.setTextViewText(R.id.tv_day_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, ") + DateFormatter.formatDateInDefaultZone(context, System.currentTimeMillis()));
        remoteView.setImageViewResource(R.id.iv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);
        // The 12h setting adds the AM/PM marker to the time.
        if (timeFormat.equals("12h")) {
            remoteView.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteView.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        Intent intent = new Intent(context, SettingActivity.class);
        // The widget id as action keeps each widget's pending intent distinct, as in the full
        // layout.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("appWidgetId", appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        remoteView.setOnClickPendingIntent(R.id.ll_widget_empty, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        return remoteView;
    }
}
