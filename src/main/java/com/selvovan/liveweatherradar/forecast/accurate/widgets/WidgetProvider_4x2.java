/*
 * Renders a two-row home-screen weather widget for the address picked for each widget id.
 * updateWidget resolves that address through the shared navigator and fills one RemoteViews with
 * the clock, date, conditions, temperatures, rain chance and humidity. It then wires the next,
 * previous, refresh and open-app taps and replaces the whole widget with updateAppWidget.
 * refreshWidget only swaps the refresh icon and its spinner through a partial update, so it
 * depends on a full update having drawn everything else first. When no weather is cached, or the
 * cached copy is 30 minutes old or more, a fetch is started through refreshAddress while the
 * device is online, and a missing address gets a placeholder view.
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
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.WeatherEntity;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.base.BaseWidgetProvider;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Reads navigator, timeFormat, temperatureUnit and addressCount, which this class does not
 * declare, so their values come from BaseWidgetProvider state.
 */
public class WidgetProvider_4x2 extends BaseWidgetProvider {

    @Override
    public Class getProviderClass() {
        return WidgetProvider_4x2.class;
    }

    @Override
    public int getRowCount() {
        return 2;
    }

    /**
     * The checks run in a fixed order and the first match wins: expanded height, then minimum
     * height, then tall enough, else the plain 4x2 layout. If fitsExpandedHeight and isTallEnough
     * are both true, the note8 layout is used and the hl layout is not.
     */
    public int getLayoutId(Context context) {
        int layoutId = R.layout.view_widget_4x2;
        if (fitsExpandedHeight(context)) {
            layoutId = R.layout.view_widget_4x2_note8;
        } else if (fitsMinHeight(context)) {
            layoutId = R.layout.view_widget_4x2_s8;
        } else if (isTallEnough(context)) {
            layoutId = R.layout.view_widget_4x2_hl;
        }

        return layoutId;
    }

    /**
     * A cheap update for loading-state changes: partiallyUpdateAppWidget merges only these two
     * visibility changes into the views already on screen instead of replacing them.
     */
    @Override
    public void refreshWidget(Context context, int appWidgetId) {
        // Inflates through getLayoutId, so it targets the same size-specific layout that
        // updateWidget chose.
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

    /**
     * Every path ends in updateAppWidget, which replaces everything the widget showed before, so
     * each view that should show something must be set again here.
     */
    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The navigator is created on first use and then kept for later updates on this instance.
        if (navigator == null) {
            navigator = new WidgetNavigator();
        }
        // The widget's stored address position is turned into an Address; a null result means
        // there is nothing to show.
        int indexWidget = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        Address address = navigator.resolveAddress(context, indexWidget, appWidgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (address == null) {
            // With no address, the layout chosen above is dropped and the plain 4x2 empty view is
            // used on every screen size.
            remoteViews = buildEmptyViews(context, appWidgetId);
        } else {
            // Set only when this call starts a fetch itself, so that the spinner is forced on at
            // the end whatever WidgetStore.isLoading reports.
            boolean isNeedRefreshData = false;

            // Get address id
            String addressId = ApplicationModules.getAddressId(address);

            // Get weatherEntity
            WeatherEntity weatherEntity = navigator.getWeather(context, address);

            // Device-time clock as a fallback; the weather branch below overwrites it with the
            // time in the location's zone.
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");

            // In 12h mode the digits and the day-period marker (pattern "a") go to separate views;
            // for example, 14:05 shows as 02:05 followed by the marker.
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            }

            remoteViews.setTextViewText(R.id.tv_widget_date, formatDateHeader(context, TimeZone.getDefault().getID()));
            remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            // An empty icon key selects the default background until real conditions are known.
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, WidgetBackground.getWidgetBackground(""));

            if (weatherEntity != null) {
                int offset = 0;

                // The time zone's current offset (with daylight saving) replaces the reported one
                try {
                    // The reported offset is in hours and is converted to milliseconds: "5.5"
                    // gives 5.5 × 3,600,000 = 19,800,000. If this parse throws, the zone lookups
                    // below are skipped and offset stays 0.
                    offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60.0F * 60.0F * 1000.0F);

                    // The current address uses the device's default zone, and any other address
                    // uses the zone id from the weather data. After a successful parse, offset
                    // always ends up equal to that zone's offset at this moment, so the reported
                    // number only has to parse.
                    if (address.isCurrentAddress) {
                        int timeZoneOffset = TimeZone.getDefault().getRawOffset();
                        // Daylight saving is added only while it is in effect: a raw offset of
                        // -18,000,000 ms plus 3,600,000 ms of savings gives -14,400,000 ms, which
                        // is UTC-4.
                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                            timeZoneOffset = timeZoneOffset + TimeZone.getDefault().getDSTSavings();
                        }
                        if (offset != timeZoneOffset) {
                            offset = timeZoneOffset;
                        }
                    } else {
                        // TimeZone.getTimeZone returns GMT for an id it does not know, which gives
                        // an offset of 0.
                        TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());

                        int timeZoneOffset = timeZone.getRawOffset();
                        if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                            timeZoneOffset = timeZoneOffset + timeZone.getDSTSavings();
                        }

                        if (offset != timeZoneOffset) {
                            offset = timeZoneOffset;
                        }
                    }

                } catch (Exception e) {
                    // A failure is only logged, and the widget still renders with whatever offset
                    // had been reached.
                    DebugLog.loge(e);
                }

                // Redraws the date header in the location's zone, replacing the device-zone header
                // set earlier.
                remoteViews.setTextViewText(R.id.tv_widget_date, formatDateHeader(context, weatherEntity.getTimezone()));
                remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(offset, "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");

                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(offset, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_widget_hour_type, DateFormatter.formatCurrentTime(offset, "a"));
                }

                remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
                // The summary text is translated for display, while the raw summary and icon keys
                // choose the drawable.
                remoteViews.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateCondition(weatherEntity.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_widget_summary, getIconResource(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, WidgetBackground.getWidgetBackground(weatherEntity.getCurrently().getIcon()));

                // Temperatures in the data are Fahrenheit. Only the "C" setting converts: the
                // value is rounded, converted and rounded again, so 71.6 becomes 72 before
                // conversion. Any other setting shows Fahrenheit.
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "C");

                    // The high and low come from the first daily entry and are filled only when
                    // isTallEnough holds.
                    if (isTallEnough(context)) {
                        remoteViews.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                        remoteViews.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                    }
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                    remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "F");

                    if (isTallEnough(context)) {
                        remoteViews.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())));
                        remoteViews.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())));
                    }
                }

                remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);
                StringBuilder chanceRain = new StringBuilder();
                // The text is built as an optional "(label)" prefix, then " N", then "%". A rain
                // condition gives " 40%"; any other precipitation type gives "(label) 40%".
                if (!WeatherUtils.isRainCondition(context, weatherEntity.getCurrently().getPrecipType())) {
                    chanceRain.append("(").append(WeatherUtils.getPrecipitationLabel(context, weatherEntity.getCurrently().getPrecipType())).append(")");
                }

                try {
                    // A null probability counts as 0. The fraction is scaled and truncated, not
                    // rounded, so "0.5" gives 50 and "0.257" gives 25.
                    String chanceValue = weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability();
                    float chance = Float.parseFloat(chanceValue);
                    int chancePercent = (int) (chance * 100.0F);
                    chanceRain.append(" ").append(chancePercent);
                } catch (NumberFormatException e) {
                    // An unparseable probability shows as 0% instead of breaking the render.
                    chanceRain.append(" 0");
                }
                chanceRain.append("%");
                remoteViews.setTextViewText(R.id.tv_widget_chance_of_rain, chanceRain.toString());
                // Humidity is a fraction rounded to a whole percent; for example, 0.634 gives 63%.
                remoteViews.setTextViewText(R.id.tv_widget_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100.0)) + "%");
                // Refresh data older than 30 minutes
                if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L) {
                    if (UtilsLib.isNetworkConnect(context)) {
                        refreshAddress(context, address);
                    }
                }

            } else {

                // With no cached weather, a fetch starts only if this address is not already
                // pending and the device is online, so repeated updates do not call refreshAddress
                // again for an address that is already pending.
                if (!WidgetStore.pendingAddressIds.contains(addressId)) {
                    if (UtilsLib.isNetworkConnect(context)) {
                        isNeedRefreshData = true;
                        refreshAddress(context, address);
                    }
                }

                // Show loading
                remoteViews.setTextViewText(R.id.tv_widget_address_name, "--");
                remoteViews.setTextViewText(R.id.tv_widget_summary, "--");
                remoteViews.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getConditionIconMinRes(""));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, WidgetBackground.getWidgetBackground(""));
                remoteViews.setTextViewText(R.id.tv_widget_temperature, "--");
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "");
            }

            // Each tap action is built with this widget's id.
            PendingIntent pendingIntentToNext = createActionIntent(context, appWidgetId, "com.selvovan.liveweatherradarWIDGET_NEXT");
            PendingIntent pendingIntentToBack = createActionIntent(context, appWidgetId, "com.selvovan.liveweatherradarWIDGET_PREVIOUS");
            PendingIntent pendingIntentRefresh = createActionIntent(context, appWidgetId, "com.selvovan.liveweatherradarWIDGET_REFRESH");

            remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, pendingIntentToNext);
            remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, pendingIntentToBack);
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntentRefresh);
            // The spinner gets its own intent, with request code 11 and action "fake", so a tap
            // during loading does not send the refresh action.
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));

            // Show or hide button next and previous
            if (addressCount <= 1) {
                remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
            }

            // Animation refresh widget
            if (WidgetStore.isLoading(appWidgetId)) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }

            // Placed after the isLoading check, so a fetch started in this call turns the spinner
            // on whatever that check found.
            if (isNeedRefreshData) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            //Open app
            Intent intent = new Intent(context, SettingActivity.class);
            // Using the widget id as the action keeps each widget's PendingIntent distinct. Extras
            // do not count when PendingIntents are matched, so with request code 0 and
            // FLAG_UPDATE_CURRENT, all widgets would otherwise share one intent and the last
            // extras set would win.
            intent.setAction(String.valueOf(appWidgetId));
            intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            // CLEAR_TASK together with NEW_TASK clears the activity's existing task before
            // starting it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        }
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Placeholder used when no address resolves. It always uses the base 4x2 layout and shows
     * dashes for data, with the device clock and date. Its tap opens SettingActivity with the
     * widget id as an extra instead of a location name. Unlike the full view, it wires no next,
     * previous or refresh taps and omits CLEAR_TASK.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_4x2);
        remoteViews.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, ")+DateFormatter.formatDateInDefaultZone(context, System.currentTimeMillis()));
        remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
        remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "");
        remoteViews.setTextViewText(R.id.tv_widget_address_name, "--");
        remoteViews.setTextViewText(R.id.tv_widget_temperature, "--");
        remoteViews.setTextViewText(R.id.tv_widget_summary, "--");
        remoteViews.setImageViewResource(R.id.iv_widget_summary, R.drawable.ic_cloudy_max);

        if (timeFormat.equals("12h")) {
            // Here 12h mode puts the time and the marker in one view, because the hour-type view
            // is cleared above.
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        return remoteViews;
    }
}
