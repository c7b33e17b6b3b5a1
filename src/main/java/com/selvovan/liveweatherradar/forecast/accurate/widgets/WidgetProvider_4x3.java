/*
 * Renders a three-row weather widget that shows hourly and daily lists along with the current
 * conditions for the address picked for each widget id. updateWidget resolves the address through
 * the shared navigator and fills the header and current values. It then binds the list adapters,
 * asks for the lists to be notified and wires the navigation, refresh, list-item and open-app
 * taps. Finally it replaces the whole widget with updateAppWidget. refreshWidget only toggles the
 * refresh icon and its spinner through a partial update. Missing or stale weather triggers
 * refreshAddress while online, and a missing address gets a separate empty layout.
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

import java.util.TimeZone;

/**
 * Reads navigator, timeFormat, temperatureUnit and addressCount, which this class does not
 * declare, so their values come from BaseWidgetProvider state.
 */
public class WidgetProvider_4x3 extends BaseWidgetProvider {

    @Override
    public Class getProviderClass() {
        return WidgetProvider_4x3.class;
    }

    @Override
    public int getRowCount() {
        return 3;
    }

    /**
     * The first match wins, in this order: expanded height, then minimum height, then tall enough,
     * else the base 4x3 layout. A screen that passes several checks gets the earliest one.
     */
    public int getLayoutId(Context context) {
        int layoutId = R.layout.view_widget_4x3;
        if (fitsExpandedHeight(context)) {
            layoutId = R.layout.view_widget_4x3_note8;
        } else if (fitsMinHeight(context)) {
            layoutId = R.layout.view_widget_4x3_s8;
        } else if (isTallEnough(context)) {
            layoutId = R.layout.view_widget_4x3_hl;
        }

        return layoutId;
    }

    /**
     * Touches only the refresh icon and spinner. partiallyUpdateAppWidget merges this into the
     * views already shown, so the lists and data stay as they are.
     */
    @Override
    public void refreshWidget(Context context, int appWidgetId) {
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
     * Every path ends in updateAppWidget, which replaces the previous views entirely, so adapters
     * and click intents must be set again on each call.
     */
    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The navigator is created on first use and then reused by later updates on this instance.
        if (navigator == null) {
            navigator = new WidgetNavigator();
        }
        int indexWidget = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        Address address = navigator.resolveAddress(context, indexWidget, appWidgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (address == null) {
            // With no address, the widget switches to the separate view_widget_empty layout,
            // dropping the size-specific layout chosen above.
            remoteViews = buildEmptyViews(context, appWidgetId);

        } else {
            // Set only when this call starts a fetch itself, so the spinner is forced on at the
            // end.
            boolean isNeedRefreshData = false;

            // Get address id
            String addressId = ApplicationModules.getAddressId(address);

            // Get weatherEntity
            WeatherEntity weatherEntity = navigator.getWeather(context, address);

            // Device-time clock as a fallback; the weather branch overwrites it using the
            // location's offset.
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");

            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            }
            // Clears the marker view in both formats, so without cached weather a 12h clock shows
            // only digits; the weather branch sets the marker again.
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
            remoteViews.setTextViewText(R.id.tv_widget_date, formatDateHeader(context, TimeZone.getDefault().getID()));
            remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            // A fixed background drawable stays in place until real conditions choose one below.
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);

            if (weatherEntity != null) {
                int offset = 0;

                try {
                    // The offset comes only from the reported hours value, converted to
                    // milliseconds: "-3" gives -3 × 3,600,000 = -10,800,000. No zone or daylight
                    // lookup is done, and a parse failure leaves it at 0.
                    offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60.0F * 60.0F * 1000.0F);
                } catch (Exception e) {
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
                remoteViews.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateCondition(weatherEntity.getCurrently().getSummary(),context));
                remoteViews.setImageViewResource(R.id.iv_widget_summary, getIconResource(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, WidgetBackground.getWidgetBackground(weatherEntity.getCurrently().getIcon()));

                // High and low are always filled here, from the first daily entry. For Celsius,
                // each Fahrenheit value is rounded, converted and rounded again, so 71.6 becomes
                // 72 before conversion. Any setting other than "C" shows Fahrenheit.
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                    remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "C");
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_temperature_max, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())));
                    remoteViews.setTextViewText(R.id.tv_widget_temperature_min, String.valueOf(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())));
                    remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
                    remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "F");
                }

                remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);

                StringBuilder chanceRain = new StringBuilder();
                // The text is built as an optional "(label)" prefix, then " N", then "%". Rain
                // gives " 40%"; any other precipitation type gives "(label) 40%".
                if (!WeatherUtils.isRainCondition(context, weatherEntity.getCurrently().getPrecipType())) {
                    chanceRain.append("(").append(WeatherUtils.getPrecipitationLabel(context, weatherEntity.getCurrently().getPrecipType())).append(")");
                }

                try {
                    // A null probability counts as 0. The fraction is scaled and truncated, so
                    // "0.5" gives 50 and "0.257" gives 25.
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
                    // Data 1,800,000 ms (30 minutes) old or older is still shown while a fetch
                    // starts, and only when the device is online.
                    if (UtilsLib.isNetworkConnect(context)) {
                        refreshAddress(context, address);
                    }
                }

                // The list adapters are bound only when weather exists. WeatherUtils is then asked
                // to notify this widget's lists that their data changed.
                setRemoteAdapters(context, remoteViews, appWidgetId);
                WeatherUtils.notifyWidgetListsChanged(context, appWidgetId);
            } else {
                // A fetch starts only if this address is not already pending and the device is
                // online, so repeated updates do not call refreshAddress again for the same
                // pending address.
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
                remoteViews.setTextViewText(R.id.tv_widget_temperature, "");
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "");

                // The lists are notified here too, even though no adapter is bound in this pass.
                WeatherUtils.notifyWidgetListsChanged(context, appWidgetId);
            }

            PendingIntent pendingIntentToNext = createActionIntent(context, appWidgetId, "com.selvovan.liveweatherradarWIDGET_NEXT");
            PendingIntent pendingIntentToBefore = createActionIntent(context, appWidgetId, "com.selvovan.liveweatherradarWIDGET_PREVIOUS");
            PendingIntent pendingIntentRefresh = createActionIntent(context, appWidgetId, "com.selvovan.liveweatherradarWIDGET_REFRESH");

            // These two actions have a dot before WIDGET that the other three lack. Actions must
            // match exactly where they are handled, so keep each spelling as it is.
            PendingIntent pendingIntentToHourly = createActionIntent(context, appWidgetId, "com.selvovan.liveweatherradar.WIDGET_HOURLY_NEXT");
            PendingIntent pendingIntentToDaily = createActionIntent(context, appWidgetId, "com.selvovan.liveweatherradar.WIDGET_DAILY_NEXT");

            remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, pendingIntentToNext);
            remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, pendingIntentToBefore);
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntentRefresh);
            // A list takes one template intent; items that set a fill-in intent have it merged
            // into this template when tapped.
            remoteViews.setPendingIntentTemplate(R.id.widget_hourly_list, pendingIntentToHourly);
            remoteViews.setPendingIntentTemplate(R.id.widget_daily_list, pendingIntentToDaily);
            // The spinner gets its own intent, with request code 11 and action "fake", so a tap
            // during loading does not send the refresh action.
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));

            // Show or hide button next and before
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
            // The widget id as the action keeps each widget's PendingIntent distinct. Extras are
            // ignored when PendingIntents are matched, so with request code 0 and
            // FLAG_UPDATE_CURRENT, widgets would otherwise share one intent.
            intent.setAction(String.valueOf(appWidgetId));
            intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            // CLEAR_TASK together with NEW_TASK clears the activity's existing task before
            // starting it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.ll_widget, pendingIntent);
        }
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Builds the placeholder from its own empty layout, with only the date, the time and a fixed
     * background. The date is the weekday pattern "EEE, " followed by the helper's default-zone
     * date. A tap opens SettingActivity with the widget id as an extra and without CLEAR_TASK.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        remoteViews.setTextViewText(R.id.tv_day_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, ") + DateFormatter.formatDateInDefaultZone(context, System.currentTimeMillis()));
        remoteViews.setImageViewResource(R.id.iv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);

        if (timeFormat.equals("12h")) {
            // In 12h mode the time and its marker share one view, because this layout has no
            // separate marker view set here.
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntent);
        return remoteViews;
    }
}
