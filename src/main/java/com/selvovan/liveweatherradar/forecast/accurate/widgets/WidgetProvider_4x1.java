/*
 * Renders a one-row 4x1 weather widget for the address at the widget's stored position, with the
 * layout variant chosen by height checks. updateWidget first writes device-local time and date as
 * placeholders. If a forecast is cached, it overwrites them with the time in the location's zone
 * (the device zone for the current-location address) and adds condition, icon, background and
 * temperature. A missing forecast, or one at least 30 minutes old, triggers refreshAddress only
 * while the network is connected. WidgetStore's loading state plus a local flag decide whether the
 * refresh spinner shows, and refreshWidget redraws only that spinner state.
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
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.WeatherEntity;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WidgetBackground;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.DateFormatter;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.base.BaseWidgetProvider;

import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProvider_4x1 extends BaseWidgetProvider {

    @Override
    public Class getProviderClass() {
        return WidgetProvider_4x1.class;
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    /**
     * The checks run in this fixed order and the first that passes wins, so reordering them
     * changes which layout a size gets. If none passes, the plain 4x1 layout is used.
     */
    public int getLayoutId(Context context) {
        if (fitsExpandedHeight(context)) {
            return R.layout.view_widget_4x1_note8;
        }

        if (fitsMinHeight(context)) {
            return R.layout.view_widget_4x1_s8;
        }

        if (isTallEnough(context)) {
            return R.layout.view_widget_4x1_hl;
        }

        return R.layout.view_widget_4x1;
    }

    /**
     * Applies only the refresh icon and spinner visibility through partiallyUpdateAppWidget,
     * leaving every other view as last set.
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

        // The navigator field is built on first use and reused afterwards.
        if (navigator == null) {
            navigator = new WidgetNavigator();
        }

        int position = WidgetStore.getWidgetAddressPosition(context, widgetId);
        // A null address switches to the separately built not-found layout.
        Address address = navigator.resolveAddress(context, position, widgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));

        if (address == null) {
            remoteViews = buildNotFoundViews(context, widgetId);
        } else {
            String addressId = ApplicationModules.getAddressId(address);
            boolean isRefreshingAddress = false;
            WeatherEntity weather = navigator.getWeather(context, address);

            // Device-local clock and date are written first as placeholders, and the weather
            // branch overwrites them with the location's time.
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
            }

            remoteViews.setTextViewText(R.id.tv_widget_date, formatDateHeader(context, TimeZone.getDefault().getID()));

            remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
            // The background starts from the lookup for an empty condition and is replaced once a
            // condition is known.
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, WidgetBackground.getWidgetBackground(""));

            if (weather != null) {
                // For the current-location address the clock offset is the device zone's raw
                // offset plus DST savings when now is in daylight time. For any other address the
                // same is computed from the forecast's named timezone.
                int timezoneOffset = 0;
                int offset;
                try {
                    float hourOffset = Float.parseFloat(weather.getOffset());
                    timezoneOffset = (int) (hourOffset * 60 * 60 * 1000);
                    if (address.isCurrentAddress) {
                        offset = TimeZone.getDefault().getRawOffset();
                        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())){
                            offset += TimeZone.getDefault().getDSTSavings();
                        }
                        if (timezoneOffset == offset) {
                            offset = timezoneOffset;
                        }

                    } else {
                        TimeZone tz = TimeZone.getTimeZone(weather.getTimezone());
                        offset = tz.getRawOffset();
                        if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                            offset += tz.getDSTSavings();
                        }
                        if (timezoneOffset == offset) {
                            offset = timezoneOffset;
                        }
                    }
                } catch (Exception e) {
                    // If parsing the forecast offset throws, timezoneOffset is still 0 and the
                    // clock shows UTC. If a later step throws, the parsed offset is used instead,
                    // so "-5" gives -18000000 ms.
                    offset = timezoneOffset;
                    DebugLog.loge(e);
                }

                // The date header now follows the forecast's timezone id rather than the device's.
                remoteViews.setTextViewText(R.id.tv_widget_date, formatDateHeader(context, weather.getTimezone()));
                remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(offset, "HH:mm"));
                remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
                // 12-hour mode puts hh:mm and the AM/PM marker in separate views.
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatCurrentTime(offset, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_widget_hour_type, DateFormatter.formatCurrentTime(offset, "a"));
                }

                remoteViews.setTextViewText(R.id.tv_widget_address_name, address.getFormatted_address());
                remoteViews.setTextViewText(R.id.tv_widget_summary, WeatherUtils.translateCondition(weather.getCurrently().getSummary(), context));
                // The icon uses both the summary and the icon code, while the background uses only
                // the icon code.
                remoteViews.setImageViewResource(R.id.iv_widget_summary, getIconResource(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, WidgetBackground.getWidgetBackground(weather.getCurrently().getIcon()));
                // The temperature is treated as Fahrenheit. For Celsius the reading is rounded,
                // converted and rounded again, so 71.6 becomes 72 before conversion.
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "C");
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_temperature, String.valueOf(Math.round(weather.getCurrently().getTemperature())));
                    remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "F");
                }

                remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);

                // The precipitation text is the type label in parentheses unless the type counts
                // as rain, then the probability as a whole percent. "0.35" gives 35%, while a null
                // or unparsable value gives 0%.
                StringBuilder info = new StringBuilder();
                if (!WeatherUtils.isRainCondition(context, weather.getCurrently().getPrecipType())) {
                    info.append("(").append(WeatherUtils.getPrecipitationLabel(context, weather.getCurrently().getPrecipType())).append(")");
                }
                try {
                    String p = weather.getCurrently().getPrecipProbability() == null ? "0" : weather.getCurrently().getPrecipProbability();
                    info.append(" ").append((int) (Float.parseFloat(p) * 100));
                } catch (NumberFormatException e) {
                    info.append(" 0");
                }
                info.append("%");

                // The forecast counts as stale after 1800000 ms (30 minutes). A refresh is
                // requested only with a network connection, and the current values stay on screen
                // meanwhile.
                final long timeSinceUpdate = System.currentTimeMillis() - weather.getUpdatedTime();
                if (timeSinceUpdate >= 1800000L) {
                    if (UtilsLib.isNetworkConnect(context)) {
                        refreshAddress(context, address);
                    }
                }
            } else {
                // Unlike a stale forecast, a missing one also sets isRefreshingAddress, so the
                // spinner shows at once. The pendingAddressIds check stops a duplicate fetch, and
                // when offline nothing starts and the dashes remain.
                if (!WidgetStore.pendingAddressIds.contains(addressId) && UtilsLib.isNetworkConnect(context)) {
                    refreshAddress(context, address);
                    isRefreshingAddress = true;
                }
                remoteViews.setTextViewText(R.id.tv_widget_address_name, "--");
                remoteViews.setTextViewText(R.id.tv_widget_summary, "--");
                remoteViews.setImageViewResource(R.id.iv_widget_summary, WeatherUtils.getConditionIconMinRes(""));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, WidgetBackground.getWidgetBackground(""));
                remoteViews.setTextViewText(R.id.tv_widget_temperature, "--");
                remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "");
            }

            PendingIntent pendingNext = createActionIntent(context, widgetId, "com.selvovan.liveweatherradarWIDGET_NEXT");
            PendingIntent pendingPrevious = createActionIntent(context, widgetId, "com.selvovan.liveweatherradarWIDGET_PREVIOUS");
            PendingIntent pendingRefresh = createActionIntent(context, widgetId, "com.selvovan.liveweatherradarWIDGET_REFRESH");
            // The spinner view gets its own action intent, with id 11 and action "fake", so
            // tapping it while a refresh runs does not send the refresh action.
            PendingIntent fakePending = createActionIntent(context, 11, "fake");

            remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, pendingNext);
            remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, pendingPrevious);
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingRefresh);
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, fakePending);


            // The next and previous arrows are hidden when addressCount is 0 or 1.
            if (addressCount <= 1) {
                remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.iv_next_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_previous_widget, View.VISIBLE);
            }


            // The loading flag sets the spinner first, and a refresh started by this call then
            // forces it on regardless.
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

            // The action holds the widget id, so settings intents for different widgets stay
            // distinct under Intent.filterEquals, which ignores extras. With request code 0 and
            // FLAG_UPDATE_CURRENT they would otherwise collapse into one PendingIntent.
            Intent appIntent = new Intent(context, SettingActivity.class);
            appIntent.setAction(String.valueOf(widgetId));
            appIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
            appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        }

        // Replaces the whole widget view, on both the found and not-found paths.
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    /**
     * Always inflates the base 4x1 layout, not the size-specific variant getLayoutId may pick. It
     * fills that layout with device-local date and time, dashes and a cloudy icon.
     */
    public RemoteViews buildNotFoundViews(Context context, int widgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_4x1);
        remoteViews.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEE, ") + DateFormatter.formatDateInDefaultZone(context, System.currentTimeMillis()));
        remoteViews.setTextViewText(R.id.tv_widget_hour_type, "");
        remoteViews.setTextViewText(R.id.tv_widget_temp_unit, "");
        remoteViews.setTextViewText(R.id.tv_widget_address_name, "--");
        remoteViews.setTextViewText(R.id.tv_widget_temperature, "--");
        remoteViews.setTextViewText(R.id.tv_widget_summary, "--");
        remoteViews.setImageViewResource(R.id.iv_widget_summary, R.drawable.ic_cloudy_max);

        // Here the 12-hour time and the AM/PM marker share one view, and the marker view was
        // cleared above.
        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent appIntent = new Intent(context, SettingActivity.class);
        appIntent.setAction(String.valueOf(widgetId));
        // Passes the widget id instead of an address. It shares action and request code with
        // updateWidget's settings intent for the same widget, so the extras come from whichever
        // intent was built last.
        appIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);

        return remoteViews;
    }

}
