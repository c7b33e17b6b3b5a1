/*
 * Builds and pushes the home-screen views for a two-row weather widget showing a clock, date,
 * place name, current conditions, today's high and low, sunrise and sunset. updateWidget looks up
 * the address stored for the widget id through the navigator, fills the views from cached weather
 * if there is any, and starts a refresh when that data is at least 30 minutes old or missing.
 * refreshWidget only swaps the refresh icon and its spinner by partial update, so it relies on
 * updateWidget having drawn the full view first. Both build on the layout from getLayoutId, so the
 * view ids they touch match. The inherited timeFormat, temperatureUnit, addressCount and navigator
 * fields steer what is shown.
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

/**
 * Fills in the hooks of BaseWidgetProvider for the two-row widget and reads the base class's
 * display settings and address count while it builds views.
 */
public class WidgetProvider_5x2 extends BaseWidgetProvider {
    @Override
    public Class getProviderClass() {
        return WidgetProvider_5x2.class;
    }

    @Override
    public int getRowCount() {
        // Two rows is the height this provider reports to the base class.
        return 2;
    }

    /**
     * The size checks run in order and the first that passes wins, so a screen passing several of
     * them gets the earliest layout. If none passes, the plain view_widget_5x2 layout is used.
     */
    public int getLayoutId(final Context context) {
        int layout = R.layout.view_widget_5x2;

        if (fitsExpandedHeight(context)) {
            layout = R.layout.view_widget_5x2_note8;
        }
        else if (fitsMinHeight(context)) {
            layout = R.layout.view_widget_5x2_s8;
        }
        else if (isTallEnough(context)) {
            layout = R.layout.view_widget_5x2_hl;
        }
        return layout;
    }

    @Override
    public void refreshWidget(final Context context, final int appWidgetId) {

        // Sends only the refresh icons as a partial update, so the text set by updateWidget stays.
        final RemoteViews widget = new RemoteViews(context.getPackageName(), getLayoutId(context));

        // The loading flag for this widget id decides whether the static refresh icon or the
        // spinner is visible; exactly one of the two is shown.
        if (WidgetStore.isLoading(appWidgetId)) {
            widget.setViewVisibility(R.id.iv_refresh_widget,View.GONE);
            widget.setViewVisibility(R.id.iv_refresh_widget_animation,View.VISIBLE);
        }
        else {
            widget.setViewVisibility(R.id.iv_refresh_widget,View.VISIBLE);
            widget.setViewVisibility(R.id.iv_refresh_widget_animation,View.GONE);
        }

        // A partial update merges just these visibility changes into the widget's current views.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, widget);
    }

    @Override
    public void updateWidget(final Context context, final AppWidgetManager appWidgetManager,
                             final int appWidgetId) {

        // The navigator is created on first use and kept in the field for later updates.
        if (navigator == null) {
            navigator = new WidgetNavigator();
        }

        int addressPosition = WidgetStore.getWidgetAddressPosition(context, appWidgetId);

        // A null result means no address is tied to this widget, which leads to the empty views
        // below.
        Address address = navigator.resolveAddress(context, addressPosition, appWidgetId);

        RemoteViews widget = new RemoteViews(context.getPackageName(), getLayoutId(context));

        if (address == null) {
            // The empty views replace the layout built above, so this widget gets no next,
            // previous or refresh actions and no location extra.
            widget = createEmptyViews(context, appWidgetId);
        }
        else {

            boolean shouldRequestWeather = false;

            String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity weather = navigator.getWeather(context, address);
            // The device clock fills the hour first; when weather is present these values are
            // overwritten with the time at the place's offset.
            widget.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            widget.setTextViewText(R.id.tv_widget_hour_type, "");

            // In 12-hour mode the digits and the AM/PM marker go to separate views, for example
            // "03:45" and "PM"; in 24-hour mode the marker view stays empty.
            if (timeFormat.equals("12h")) {
                widget.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                widget.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            }

            // The date starts in the device zone and is redrawn in the weather's zone further down
            // once weather is known.
            widget.setTextViewText(R.id.tv_widget_date, formatDateHeader(context, TimeZone.getDefault().getID()));
            widget.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            widget.setImageViewResource(R.id.iv_default_background_widget, WidgetBackground.getWidgetBackground(""));

            if (weather != null) {

                // The first daily entry is taken as today, so the daily list must hold at least
                // one entry.
                DataDay today = weather.getDaily().getData().get(0);

                int currentOffset = 0;
                int offset;

                try {
                    // The reported offset is in hours and is turned into milliseconds: "5.5" gives
                    // 5.5 × 3,600,000 = 19,800,000. A null or unparsable value throws, and the
                    // catch below then leaves both offsets at 0.
                    currentOffset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
                    // The device's own zone is used for the current location, and the weather's
                    // named zone for other places. TimeZone.getTimeZone returns GMT for an unknown
                    // id, giving an offset of 0.
                    if (address.isCurrentAddress) {
                        offset = TimeZone.getDefault().getRawOffset();
                        // Daylight saving is added when it is in effect now: a raw offset of
                        // -18,000,000 (UTC-5) plus 3,600,000 gives -14,400,000.
                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                            offset = offset + TimeZone.getDefault().getDSTSavings();
                        }
                    }
                    else {
                        TimeZone timeZone = TimeZone.getTimeZone(weather.getTimezone());
                        offset = timeZone.getRawOffset();
                        if (timeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                            offset = offset + timeZone.getDSTSavings();
                        }
                    }

                    if (currentOffset == offset) {
                        offset = currentOffset;
                    }
                } catch (Exception e) {
                    // Fall back to the offset reported with the weather data
                    offset = currentOffset;
                    DebugLog.loge(e);
                }

                widget.setTextViewText(R.id.tv_widget_date, formatDateHeader(context, weather.getTimezone()));
                // Humidity arrives as a fraction: 0.63 × 100 rounds to 63, shown as "63%".
                widget.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weather.getCurrently().getHumidity() * 100d)) + "%");
                widget.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvLabel(context, weather.getCurrently().getUvIndex()));
                widget.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
                widget.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateCondition(weather.getCurrently().getSummary(), context));
                widget.setImageViewResource(R.id.iv_widget_summary, getIconResource(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
                widget.setImageViewResource(R.id.iv_default_background_widget, WidgetBackground.getWidgetBackground(weather.getCurrently().getIcon()));

                if (timeFormat.equals("12h")) {
                    // Sunrise and sunset are in seconds; the 1000L factor makes the product a long
                    // in milliseconds before it is formatted at the computed offset.
                    widget.setTextViewText(R.id.tv_sunrise, DateFormatter.formatMillis(today.getSunriseTime() * 1000L, offset, "hh:mm a"));
                    widget.setTextViewText(R.id.tv_sunset, DateFormatter.formatMillis(today.getSunsetTime() * 1000L, offset, "hh:mm a"));
                    widget.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(offset, "hh:mm"));
                    widget.setTextViewText(R.id.tv_widget_hour_type, DateFormatter.formatCurrentTime(offset, "a"));
                }
                else {
                    widget.setTextViewText(R.id.tv_sunrise, DateFormatter.formatMillis(today.getSunriseTime() * 1000L, offset, "HH:mm"));
                    widget.setTextViewText(R.id.tv_sunset, DateFormatter.formatMillis(today.getSunsetTime() * 1000L, offset, "HH:mm"));
                    widget.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(offset, "HH:mm"));
                    widget.setTextViewText(R.id.tv_widget_hour_type, "");

                }

                // Temperatures are held in Fahrenheit. For Celsius the value is rounded to a whole
                // number first, for example 71.6 to 72, then converted by WeatherUtils and rounded
                // again.
                if (temperatureUnit.equals("C")) {
                    widget.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(
                            WeatherUtils
                                    .fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))));
                    widget.setTextViewText(R.id.tv_widget_temp_unit, "C");

                    widget.setTextViewText(R.id.tv_temp_max,
                            String.valueOf(
                                    Math.round(
                                            WeatherUtils.fahrenheitToCelsius(
                                                    Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))
                                    )
                            ));

                    widget.setTextViewText(R.id.tv_temp_min,
                            String.valueOf(
                                    Math.round(
                                            WeatherUtils.fahrenheitToCelsius(
                                                    Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))
                                    )
                            ));
                }
                else {
                    // Any unit other than "C" falls through to Fahrenheit, shown as the rounded
                    // value.
                    widget.setTextViewText(R.id.tv_widget_temperature, String.valueOf(
                            Math.round(weather.getCurrently().getTemperature())));
                    widget.setTextViewText(R.id.tv_widget_temp_unit, "F");

                    widget.setTextViewText(R.id.tv_temp_max,
                            String.valueOf(
                                    Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))
                            ));

                    widget.setTextViewText(R.id.tv_temp_min,
                            String.valueOf(
                                    Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))
                            ));
                }

                // Clears any bitmap left on the background view from an earlier update.
                widget.setImageViewBitmap(R.id.iv_background_widget, null);

                StringBuilder rainContent = new StringBuilder();

                // The precipitation type is written in parentheses only when it is not a rain
                // condition, giving text such as "(Snow) 40%"; for rain only the percentage shows.
                if (!WeatherUtils.isRainCondition(context, weather.getCurrently().getPrecipType())) {
                    rainContent.append("(")
                            .append(WeatherUtils.getPrecipitationLabel(context, weather.getCurrently().getPrecipType()))
                            .append(")");
                }

                try {
                    // The probability is a fraction string: "0.4" gives 40. A null value is
                    // treated as "0", an unparsable one gives "0", and the int cast drops any
                    // fraction.
                    rainContent.append(" ").append((int) (Float.parseFloat(weather.getCurrently().getPrecipProbability() != null ? weather.getCurrently().getPrecipProbability() : "0") * 100));
                } catch (NumberFormatException e) {
                    rainContent.append(" ").append("0");
                }
                rainContent.append("%");

                widget.setTextViewText(R.id.tv_rain_probability, rainContent.toString());

                widget.setTextViewText(R.id.tv_wind,
                        formatWindSpeed(context, weather.getCurrently().getWindSpeed()));

                // 30 × 60 × 1000 = 1,800,000 ms. Data at least that old is still shown, and a
                // refresh is only asked for while the network is connected.
                if (((System.currentTimeMillis() - weather.getUpdatedTime()) >= (30 * 60 * 1000)) && UtilsLib.isNetworkConnect(context)) {
                    refreshAddress(context, address);
                }

            } else {

                // The pending set stops a second request for an address that is already being
                // fetched. When a request starts here, shouldRequestWeather later forces the
                // spinner on.
                if (!WidgetStore.pendingAddressIds.contains(addressId) && UtilsLib.isNetworkConnect(context)) {
                    shouldRequestWeather = true;

                    refreshAddress(context, address);
                }

                // Without weather every field shows dashes, the place name included, even though
                // the address is known.
                widget.setTextViewText(R.id.tv_widget_address_name, "--");
                widget.setTextViewText(R.id.tv_widget_summary, "--");
                widget.setTextViewText(R.id.tv_humidity, "--");
                widget.setTextViewText(R.id.tv_uv_index, "--");
                widget.setTextViewText(R.id.tv_wind, "--");
                widget.setTextViewText(R.id.tv_rain_probability, "--");
                widget.setTextViewText(R.id.tv_temp_max, "--");
                widget.setTextViewText(R.id.tv_temp_min, "--");
                widget.setTextViewText(R.id.tv_sunrise, "--");
                widget.setTextViewText(R.id.tv_sunset, "--");
                widget.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getConditionIconMinRes(""));
                widget.setImageViewResource(R.id.iv_default_background_widget, WidgetBackground.getWidgetBackground(""));
                widget.setTextViewText(R.id.tv_widget_temperature, "--");
                widget.setTextViewText(R.id.tv_widget_temp_unit, "");
            }

            // Each action PendingIntent is built from this widget's id, so taps on next, previous
            // or refresh reach the provider for this widget.
            PendingIntent pendingNextIntent = createActionIntent(context, appWidgetId, "com.selvovan.liveweatherradarWIDGET_NEXT");
            PendingIntent pendingPreviousIntent = createActionIntent(context, appWidgetId, "com.selvovan.liveweatherradarWIDGET_PREVIOUS");
            PendingIntent pendingRefreshIntent = createActionIntent(context, appWidgetId, "com.selvovan.liveweatherradarWIDGET_REFRESH");

            widget.setOnClickPendingIntent(R.id.iv_next_widget, pendingNextIntent);
            widget.setOnClickPendingIntent(R.id.iv_previous_widget, pendingPreviousIntent);
            widget.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingRefreshIntent);
            widget.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));

            // The arrows only appear when there is more than one address to step through; with
            // zero or one they are hidden.
            if (addressCount <= 1) {
                widget.setViewVisibility(R.id.iv_next_widget, View.GONE);
                widget.setViewVisibility(R.id.iv_previous_widget, View.GONE);
            }
            else {
                widget.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
                widget.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
            }

            // Same icon choice as refreshWidget, so a full update keeps the spinner state that
            // partial updates set.
            if (WidgetStore.isLoading(appWidgetId)) {
                widget.setViewVisibility(R.id.iv_refresh_widget,View.GONE);
                widget.setViewVisibility(R.id.iv_refresh_widget_animation,View.VISIBLE);
            }
            else {
                widget.setViewVisibility(R.id.iv_refresh_widget,View.VISIBLE);
                widget.setViewVisibility(R.id.iv_refresh_widget_animation,View.GONE);
            }

            // A request started in this update shows the spinner even if the loading flag was not
            // yet set when it was read above.
            if (shouldRequestWeather) {
                widget.setViewVisibility(R.id.iv_refresh_widget,View.GONE);
                widget.setViewVisibility(R.id.iv_refresh_widget_animation,View.VISIBLE);
            }

            Intent i = new Intent(context, SettingActivity.class);
            // The widget id as action keeps intents from different widgets unequal under
            // Intent.filterEquals, so each widget keeps its own PendingIntent although all use
            // request code 0.
            i.setAction(String.valueOf(appWidgetId));
            i.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            // NEW_TASK with CLEAR_TASK starts the settings screen in a fresh task, clearing any
            // activities already in it.
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
            // the location name stays current.
            widget.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        // The full update replaces everything on the widget, whether the filled-in views or the
        // empty ones.
        appWidgetManager.updateAppWidget(appWidgetId, widget);
    }

    /**
     * Builds the views for a widget with no address: dashes, a cloudy icon, the local clock and
     * date, and a tap that opens settings with the widget id.
     */
    public RemoteViews createEmptyViews(final Context context, final int appWidgetId) {
        RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.view_widget_4x2);

        // The day name is formatted on its own and the already formatted date is appended to it.
        widget.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, ") + DateFormatter.formatDateInDefaultZone(context, System.currentTimeMillis()));
        widget.setTextViewText(R.id.tv_widget_hour_type, "");
        widget.setTextViewText(R.id.tv_widget_temp_unit, "");
        widget.setTextViewText(R.id.tv_widget_address_name, "--");

        widget.setTextViewText(R.id.tv_widget_temperature, "--");
        widget.setTextViewText(R.id.tv_widget_summary, "--");

        // A fixed cloudy icon stands in for the condition while there is no data.
        widget.setImageViewResource(R.id.iv_widget_summary, R.drawable.ic_cloudy_max);

        // Here the 12-hour marker is part of the hour text, for example "03:45 PM", because the
        // marker view was cleared above.
        if (timeFormat.equals("12h")) {
            widget.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        }
        else {
            widget.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent i = new Intent(context, SettingActivity.class);
        i.setAction(String.valueOf(appWidgetId));
        // The widget id goes in as an extra in place of the location name, because no address is
        // known.
        i.putExtra("appWidgetId", appWidgetId);
        // Without CLEAR_TASK, any task the settings screen is already in is kept.
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        widget.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);

        return widget;
    }
}
