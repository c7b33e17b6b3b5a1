/*
 * Renders a four-row weather widget for the saved address that a widget instance points at.
 * updateWidget resolves that address through the shared WidgetNavigator and fills a layout chosen
 * by selectLayout with clock, date, current conditions and temperatures. It then wires the arrow,
 * refresh, list and body click intents and pushes a full update. refreshWidget later pushes only
 * the refresh icon state. The loading flag lives in WidgetStore, keyed by widget id, and both
 * methods read it to choose between the static refresh icon and the animated one. With no
 * resolvable address, the widget shows an empty layout whose tap opens the settings screen.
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
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.WeatherEntity;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.WidgetNavigator;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.WidgetStore;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.base.BaseWidgetProvider;

import java.util.TimeZone;

public class WidgetProvider_4x4 extends BaseWidgetProvider {

    @Override
    public Class getProviderClass() {
        return WidgetProvider_4x4.class;
    }

    @Override
    public int getRowCount() {
        return 4;
    }

    /**
     * Picks the layout from the host's size checks in a fixed order, and the first check that
     * passes wins. So a host that passes both fitsExpandedHeight and fitsMinHeight gets the note8
     * layout. When no check passes, the plain 4x4 layout is kept. refreshWidget and updateWidget
     * both call this, so each update targets the same layout.
     */
    public int selectLayout(Context context) {
        int layoutRes = R.layout.view_widget_4x4;

        if (fitsExpandedHeight(context)) {
            layoutRes = R.layout.view_widget_4x4_note8;
        } else if (fitsMinHeight(context)) {
            layoutRes = R.layout.view_widget_4x4_s8;
        } else if (isTallEnough(context)) {
            layoutRes = R.layout.view_widget_4x4_hl;
        }

        return layoutRes;
    }

    /**
     * Hiển thị trạng thái loading của widget
     */
    @Override
    public void refreshWidget(Context context, int widgetId) {
        RemoteViews remoteViews;
        AppWidgetManager appWidgetManager;

        // Uses the same layout choice as updateWidget, so the view ids touched by the partial
        // update exist in the views already shown.
        int layoutId = selectLayout(context);

        appWidgetManager = AppWidgetManager.getInstance(context);
        remoteViews = new RemoteViews(context.getPackageName(), layoutId);

        if (WidgetStore.isLoading(widgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // Pushes only the refresh-state views as a partial update; the other views keep what
        // updateWidget set.
        appWidgetManager.partiallyUpdateAppWidget(widgetId, remoteViews);
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        // The navigator is created lazily on first use and then reused by later updates on this
        // provider instance.
        if (navigator == null)
            navigator = new WidgetNavigator();
        int addressPos = WidgetStore.getWidgetAddressPosition(context, widgetId);
        Address address = navigator.resolveAddress(context, addressPos, widgetId);

        int layoutId = selectLayout(context);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);

        // With no address, the views built above are discarded in favour of the empty layout, and
        // none of the click wiring below is applied.
        if (address == null){
            remoteViews = createEmptyViews(context, widgetId);
        }
        else{
            boolean loading = false;
            String addressId = ApplicationModules.getAddressId(address);
            WeatherEntity weather = navigator.getWeather(context, address);

            // The device clock and zone fill the time and date first, so they still show when no
            // weather data is cached. The weather branch below overwrites them with the location's
            // own time.
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");

            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            }

            remoteViews.setTextViewText(R.id.tv_widget_date, formatDateHeader(context, TimeZone.getDefault().getID()));
            remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            // Default background, replaced by a condition-based one when weather data exists.
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);

            if (weather != null) {
                int offset = 0;
                try {
                    // The offset is read as hours and converted to milliseconds. For example, "7"
                    // gives 25,200,000 and "5.5" gives 19,800,000. If parsing fails, the offset
                    // stays 0 and the time is formatted with no shift.
                    offset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
                remoteViews.setTextViewText(R.id.tv_widget_date, formatDateHeader(context, weather.getTimezone()));
                remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(offset, "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(offset, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_widget_hour_type, DateFormatter.formatCurrentTime(offset, "a"));
                }
                remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());

                remoteViews.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateCondition(weather.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_widget_summary, getIconResource(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, WidgetBackground.getWidgetBackground(weather.getCurrently().getIcon()));

                // Temperatures are rounded before conversion and the converted value is rounded
                // again. High and low come from the first entry of the daily list, which must be
                // non-empty here. Any unit setting other than "C" shows raw Fahrenheit values.
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));
                    remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "C");
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())));
                    remoteViews.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())));
                    remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weather.getCurrently().getTemperature())));
                    remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "F");
                }

                // Clears any bitmap previously set on this view.
                remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);
                StringBuilder rainStr = new StringBuilder();
                if (!WeatherUtils.isRainCondition(context, weather.getCurrently().getPrecipType()))
                    rainStr.append("(").append(WeatherUtils.getPrecipitationLabel(context, weather.getCurrently().getPrecipType())).append(")");
                try {
                    rainStr.append(" ");
                    // A null probability counts as "0". A value such as "0.35" becomes 35, so the
                    // text ends as " 35%", with the precipitation label in parentheses first when
                    // that branch adds one. If the value cannot be parsed, " 0" is appended after
                    // the space already added.
                    float rain = Float.parseFloat(weather.getCurrently().getPrecipProbability() == null ? "0" : weather.getCurrently().getPrecipProbability());
                    rainStr.append((int) (rain * 100));
                } catch (NumberFormatException e) {
                    rainStr.append(" ").append(0);
                }
                rainStr.append("%");
                remoteViews.setTextViewText(R.id.tv_widget_chance_of_rain, rainStr.toString());
                // Humidity is a fraction, so 0.82 is shown as "82%".
                remoteViews.setTextViewText(R.id.tv_widget_humidity, String.valueOf(Math.round(weather.getCurrently().getHumidity() * 100.0)) + "%");
                // Dữ liệu cũ hơn 30 phút thì tải lại
                if (System.currentTimeMillis() - weather.getUpdatedTime() >= 1800000L)
                    if (UtilsLib.isNetworkConnect(context))
                        refreshAddress(context, address);
                // The list adapters are attached before the list-changed notice is sent for this
                // widget.
                setRemoteAdapters(context, remoteViews, widgetId);
                WeatherUtils.notifyWidgetListsChanged(context, widgetId);
            }
            else{
                // Skips a second fetch for an address that already has one pending. The local
                // loading flag forces the spinner on this update even when WidgetStore does not
                // yet report loading for the widget.
                if (!WidgetStore.pendingAddressIds.contains(addressId)) {
                    if (UtilsLib.isNetworkConnect(context)) {
                        refreshAddress(context, address);
                        loading = true;
                    }
                }
                // Without weather data, every text and icon is set to a placeholder, so nothing
                // from an earlier address remains visible.
                remoteViews.setTextViewText(R.id.tv_widget_address_name, "--");
                remoteViews.setTextViewText(R.id.tv_widget_summary, "--");
                remoteViews.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getConditionIconMinRes(""));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, WidgetBackground.getWidgetBackground(""));
                remoteViews.setTextViewText(R.id.tv_widget_temperature, "");
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "");

                WeatherUtils.notifyWidgetListsChanged(context, widgetId);
            }

            PendingIntent mainIntent;
            PendingIntent nextIntent, previousIntent;
            PendingIntent refreshIntent;
            PendingIntent hourIntent;
            PendingIntent dailyIntent;

            // Each intent carries one of these action strings, and whatever handles them must
            // match the strings exactly, character for character.
            nextIntent = createActionIntent(context, widgetId, "com.selvovan.liveweatherradarWIDGET_NEXT");
            previousIntent = createActionIntent(context, widgetId, "com.selvovan.liveweatherradarWIDGET_PREVIOUS");
            refreshIntent = createActionIntent(context, widgetId, "com.selvovan.liveweatherradarWIDGET_REFRESH");
            hourIntent = createActionIntent(context, widgetId, "com.selvovan.liveweatherradar.WIDGET_HOURLY_NEXT");
            dailyIntent = createActionIntent(context, widgetId, "com.selvovan.liveweatherradar.WIDGET_DAILY_NEXT");

            remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
            remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, previousIntent);
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);

            // Items in the hourly and daily lists supply fill-in intents that are merged into
            // these templates when tapped.
            remoteViews.setPendingIntentTemplate(R.id.widget_hourly_list, hourIntent);
            remoteViews.setPendingIntentTemplate(R.id.widget_daily_list, dailyIntent);
            // The animated icon gets a click intent with widget id 11 so a tap during loading
            // does not fall through to the main click.
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));

            // Zero or one saved address leaves nothing to page through, so the next and previous
            // arrows are hidden.
            if (addressCount <= 1) {
                remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
            }

            if (WidgetStore.isLoading(widgetId)) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }

            // Applied after the WidgetStore check, so a fetch started in this call shows the
            // spinner regardless of the stored flag.
            if (loading) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }

            Intent detailIntent = new Intent(context, SettingActivity.class);
            // Using the widget id as the action keeps each widget's intent distinct. With request
            // code 0 and FLAG_UPDATE_CURRENT, identical intents would share one PendingIntent, and
            // the last widget's extras would replace the others'.
            detailIntent.setAction(String.valueOf(widgetId));
            detailIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            // Starting with a new, cleared task ensures the settings screen opens fresh for this
            // widget, rather than on top of an existing back stack.
            detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mainIntent = PendingIntent.getActivity(context, 0, detailIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.ll_widget, mainIntent);
        }
        // A full update replaces every view of the widget, unlike the partial update in
        // refreshWidget.
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    /**
     * Builds the fallback layout showing only the local date and time. The day label is the short
     * weekday with ", " followed by the formatted date. The clock uses "hh:mm a" for 12-hour mode
     * and "HH:mm" otherwise.
     */
    public RemoteViews createEmptyViews(Context context, int widgetId) {
        RemoteViews rvContent = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        rvContent.setTextViewText(R.id.tv_day_widget_empty,
                UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, ") + DateFormatter.formatDateInDefaultZone(context, System.currentTimeMillis()));
        if (timeFormat.equals("12h"))
            rvContent.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        else
            rvContent.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        // The widget id goes both into the action, to keep the PendingIntent unique per widget,
        // and into the "appWidgetId" extra, for the settings screen to read. Unlike the full
        // layout's intent, this one does not clear the existing task.
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(widgetId));
        intent.putExtra("appWidgetId", widgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        rvContent.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntent);
        return rvContent;
    }
}
