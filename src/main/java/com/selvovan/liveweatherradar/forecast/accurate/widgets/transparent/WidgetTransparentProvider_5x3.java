/*
 * Draws a transparent 5x3 home-screen weather widget through RemoteViews. updateWidget resolves
 * the widget's saved address with a lazily created WidgetNavigator, reads that address's cached
 * weather, fills the text, icons and daily list, binds click intents, and pushes the whole view
 * set with updateAppWidget. If no address resolves, createNotFoundViews supplies placeholder views
 * instead. refreshWidget only switches between the refresh button and its spinner, using a partial
 * update. Both paths choose their layout through getLayoutId, and weather that is missing or stale
 * starts refreshAddress.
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
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.WeatherEntity;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.DateFormatter;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.WidgetNavigator;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.WidgetStore;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.base.BaseWidgetProvider;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Widget provider for the 5x3 transparent style; the base class supplies the navigator,
 * temperatureUnit and timeFormat fields and the helpers used here.
 */
public class WidgetTransparentProvider_5x3 extends BaseWidgetProvider {

    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_5x3.class;
    }

    /**
     * Number of rows this widget size occupies, matching the 3 in 5x3.
     */
    @Override
    public int getRowCount() {
        return 3;
    }

    /**
     * The checks run from the tallest fit down and the first match wins, so their order decides
     * the layout; if none match, the plain 5x3 layout is used.
     */
    public int getLayoutId(Context context) {
        int layoutId = R.layout.view_widget_transparent_5x3;
        if (fitsExpandedHeight(context)) {
            layoutId = R.layout.view_widget_transparent_5x3_note8;
        } else if (fitsMinHeight(context)) {
            layoutId = R.layout.view_widget_transparent_5x3_s8;
        } else if (isTallEnough(context)) {
            layoutId = R.layout.view_widget_transparent_5x3_hl;
        }
        return layoutId;
    }

    @Override
    public void refreshWidget(Context context, int appWidgetId) {
        // Load the layout
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // Only the two refresh views are set here, because partiallyUpdateAppWidget merges these
        // changes into the views already shown and leaves the rest of the widget as it is.
        if (WidgetStore.isLoading(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // Update the widget
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // A partial update keeps the text and list from the last full update, so this call is
        // cheap enough to use when only the loading state changes.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
    }

    @Override
    public void updateWidget(Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
        // The navigator field persists on this provider instance, so it is created on first use
        // and reused afterwards.
        if (navigator == null) {
            navigator = new WidgetNavigator();
        }
        // Determine address
        int position = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        // The position stored for this widget id selects which saved address the widget shows; a
        // null result leads to the not-found views.
        Address address = navigator.resolveAddress(context, position, appWidgetId);
        // Load the layout
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId(context));
        // No address found
        if (address == null) {
            // The not-found views replace the layout just built, so none of the binding below runs
            // and the widget gets only placeholders and a settings click target.
            views = createNotFoundViews(context, appWidgetId);
        } else {
            // Address Id
            String addressId = ApplicationModules.getAddressId(address);
            // Get the weather
            WeatherEntity weather = navigator.getWeather(context, address);
            // Address Name
            views.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            // Day
            views.setTextViewText(R.id.tv_widget_day, formatDateHeader(context, TimeZone.getDefault().getID()));
            // Set when a refresh was started, to show the loading animation
            boolean refreshStarted = false;
            // Refresh
            String refreshAction = "com.selvovan.liveweatherradarWIDGET_REFRESH";

            // Check to see if we have anything
            if (weather != null) {
                // parsedOffset stays 0 if parsing fails, and that 0 becomes the fallback offset in
                // the catch block.
                int parsedOffset = 0;
                int offset;
                try {
                    // The offset string is in hours and is converted to milliseconds; for example
                    // "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms.
                    parsedOffset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
                    //fix offset with DayLightSavings
                    if (address.isCurrentAddress) {
                        // For the device's own location the offset comes from the device time
                        // zone, raw offset plus DST savings when DST is in effect now, so the
                        // shown clock follows the current DST state.
                        offset = TimeZone.getDefault().getRawOffset();
                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()))
                            offset += TimeZone.getDefault().getDSTSavings();
                        if (parsedOffset == offset)
                            offset = parsedOffset;
                    } else {
                        // For other addresses the zone is looked up by the weather's timezone id,
                        // and DST is applied for the current instant in that zone.
                        TimeZone timeZone = TimeZone.getTimeZone(weather.getTimezone());
                        offset = timeZone.getRawOffset();
                        if (timeZone.inDaylightTime(Calendar.getInstance().getTime()))
                            offset += timeZone.getDSTSavings();
                        if (parsedOffset == offset)
                            offset = parsedOffset;
                    }
                } catch (Exception e) {
                    // A null or unparseable offset string lands here, for example through
                    // Float.parseFloat, so the clock falls back to the parsed offset, 0 when
                    // parsing itself failed.
                    DebugLog.loge(e);
                    offset = parsedOffset;
                }
                // Day
                views.setTextViewText(R.id.tv_widget_day, formatDateHeader(context, weather.getTimezone()));
                // Weather Summary
                views.setTextViewText(R.id.tv_summary, WeatherUtils.translateCondition(weather.getCurrently().getSummary(), context));

                // Humidity
                views.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weather.getCurrently().getHumidity() * 100.0)) + "%");

                // UV Index
                views.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvLabel(context, weather.getCurrently().getUvIndex()));

                // Summary Icon
                views.setImageViewResource(R.id.iv_summary, getIconResource(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
                // Moon Phases Icon
                views.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())));
                // Current Temp
                if (temperatureUnit.equals("C")) {
                    // The source temperature is treated as Fahrenheit; it is rounded before
                    // conversion and rounded again after, so the label is always a whole number.
                    views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))));
                    views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));
                    views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    views.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weather.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))));
                    views.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))));
                }
                // Time
                if (timeFormat.equals("12h")) {
                    // The clock text is built from the computed offset, not the device zone; in
                    // 12h mode the AM/PM marker goes into its own view.
                    views.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTime(offset, "hh:mm"));
                    views.setTextViewText(R.id.tv_time_type, DateFormatter.formatCurrentTime(offset, "a"));
                } else {
                    views.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTime(offset, "HH:mm"));
                    // 24h mode clears the marker view so no AM/PM text from an earlier 12h update
                    // is left behind.
                    views.setTextViewText(R.id.tv_time_type, "");
                }

                // Rain Probability
                StringBuilder rainProbability = new StringBuilder();
                // A non-rain precipitation type is shown in brackets before the percentage; rain
                // shows only the number.
                if (!WeatherUtils.isRainCondition(context, weather.getCurrently().getPrecipType())){
                    rainProbability.append("(").append(WeatherUtils.getPrecipitationLabel(context, weather.getCurrently().getPrecipType())).append(")");
                }
                try {
                    // A missing probability counts as "0", and the value is truncated, not
                    // rounded; for example "0.356" becomes 35, so the text is " 35%" with any
                    // bracket label in front.
                    String precipProbability = weather.getCurrently().getPrecipProbability() == null ? "0" : weather.getCurrently().getPrecipProbability();
                    rainProbability.append(" ");
                    rainProbability.append((int) (Float.parseFloat(precipProbability) * 100));
                } catch (NumberFormatException e) {
                    // An unparseable probability still produces a number, so the label always ends
                    // as " 0%" in this case.
                    rainProbability.append(" ").append(0);
                }
                rainProbability.append("%");
                views.setTextViewText(R.id.tv_rain_probability, rainProbability.toString());

                // Wind
                views.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weather.getCurrently().getWindSpeed()));

                // Thirty minutes, that is 1,800,000 ms; cached weather at least this old starts a
                // background refresh when the network is up, but the stale values above stay on
                // screen for now.
                long refreshInterval = 30 * 60 * 1000;
                long timeSinceUpdate = System.currentTimeMillis() - weather.getUpdatedTime();
                if (timeSinceUpdate >= refreshInterval && UtilsLib.isNetworkConnect(context)) {
                    // This refresh does not set refreshStarted, so the spinner here depends only
                    // on WidgetStore.isLoading.
                    refreshAddress(context, address);
                }

                // Get the view adapters set up
                setRemoteAdapters(context, views, appWidgetId);
                // Notify the adapters that something may have changed
                WeatherUtils.notifyDailyListChanged(context, appWidgetId);
            } else {
                // With no cached weather, a fetch starts unless one is already pending for this
                // address. That keeps repeated updates from queueing duplicate requests.
                // refreshStarted then forces the loading spinner below.
                if (!WidgetStore.pendingAddressIds.contains(addressId) && UtilsLib.isNetworkConnect(context)) {
                    refreshStarted = true;
                    refreshAddress(context, address);
                }
                // Day
                views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                // Weather Summary
                views.setTextViewText(R.id.tv_summary, "--");
                // Current Temp
                views.setTextViewText(R.id.tv_temp, "--");
                //Temperature max
                views.setTextViewText(R.id.tv_temp_max, "--");
                //Temperature min
                views.setTextViewText(R.id.tv_temp_min, "--");
                // Wind
                views.setTextViewText(R.id.tv_wind, "--");
                // Rain Probability
                views.setTextViewText(R.id.tv_rain_probability, "--");
                // Humidity
                views.setTextViewText(R.id.tv_humidity, "--");
                // UV Index
                views.setTextViewText(R.id.tv_uv_index, "--");
                // Default icon
                views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
                // Time
                if (timeFormat.equals("12h")) {
                    views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    views.setTextViewText(R.id.tv_time_type, "");
                }
            }

            // Refresh
            PendingIntent refreshPendingIntent = createActionIntent(context, appWidgetId, refreshAction);
            // Add the single pending intent for list items
            PendingIntent listPendingIntent = createActionIntent(context, appWidgetId, "com.selvovan.liveweatherradar.WIDGET_DAILY_NEXT");
            // Update the view
            views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshPendingIntent);
            // Bind the intent to the listview
            views.setPendingIntentTemplate(R.id.widget_daily_list, listPendingIntent);
            // The animation view gets a click intent with widget id 11 and a dummy action. A
            // tap on the spinner therefore sends "fake" instead of starting another refresh.
            views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));
            // Update the animation GONE or VISIBLE
            if (WidgetStore.isLoading(appWidgetId)) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }

            // This comes after the isLoading block on purpose, so a refresh started during this
            // update shows the spinner even if the loading state does not yet report it.
            if (refreshStarted) {
                views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            // Setting Activity
            Intent settingIntent = new Intent(context, SettingActivity.class);
            // The widget id is used as the action so that each widget's Intent differs.
            // PendingIntents that differ only in extras are treated as the same, and with request
            // code 0 and FLAG_UPDATE_CURRENT every widget would then share, and overwrite, one
            // settings intent.
            settingIntent.setAction(String.valueOf(appWidgetId));
            settingIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            // NEW_TASK is required when starting an activity from outside one, and with CLEAR_TASK
            // any existing task for the activity is cleared before it starts.
            settingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent settingPendingIntent = PendingIntent.getActivity(context, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Tapping anywhere on the widget root opens settings with this widget's address name
            // in the extra.
            views.setOnClickPendingIntent(R.id.rl_widget, settingPendingIntent);
        }
        // Update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Builds placeholder views for a widget whose address could not be resolved, with a localized
     * not-found label, the current device date and time, and dashes in every weather field. Only
     * the root click is bound, to SettingActivity with this widget id, so no refresh or list
     * intents are bound on this path. The caller pushes the result with updateAppWidget.
     */
    public RemoteViews createNotFoundViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
        // Address Name
        views.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
        // Day
        views.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));

        // Weather Summary
        views.setTextViewText(R.id.tv_summary, "--");
        // Current Temp
        views.setTextViewText(R.id.tv_temp, "--");

        // The daily high and low get placeholders as well, so no old values remain from an earlier
        // update.
        views.setTextViewText(R.id.tv_temp_max, "--");

        views.setTextViewText(R.id.tv_temp_min, "--");
        // Wind
        views.setTextViewText(R.id.tv_wind, "--");
        // Rain Probability
        views.setTextViewText(R.id.tv_rain_probability, "--");
        // Humidity
        views.setTextViewText(R.id.tv_humidity, "--");
        // UV Index
        views.setTextViewText(R.id.tv_uv_index, "--");
        // Default icon
        views.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

        // Time
        if (timeFormat.equals("12h")) {
            // With no weather offset available, the time uses the device's current time zone.
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            views.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            views.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            views.setTextViewText(R.id.tv_time_type, "");
        }

        // Configure
        Intent configureIntent = new Intent(context, SettingActivity.class);
        // As with the settings intent in updateWidget, the widget id as action keeps each widget's
        // PendingIntent separate even though the request code is always 0.
        configureIntent.setAction(String.valueOf(appWidgetId));
        configureIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // CLEAR_TASK is not set here, unlike the settings intent in updateWidget, so an existing
        // task for the activity is kept.
        configureIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent configurePendingActivity = PendingIntent.getActivity(context, 0, configureIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.rl_widget, configurePendingActivity);
        return views;
    }

}
