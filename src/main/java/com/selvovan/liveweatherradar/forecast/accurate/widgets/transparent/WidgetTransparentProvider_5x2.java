/*
 * Draws a 5x2 transparent home-screen weather widget from the cached forecast of the location
 * assigned to each widget instance. updateWidget resolves that location through the navigator,
 * fills every text and image view, shows placeholders while data is missing and starts a refresh
 * when the cache is empty or stale. It also wires the refresh tap and the tap that opens settings.
 * refreshWidget is the light path that only swaps the refresh icon and spinner, using the same
 * layout that getLayoutId picks. The navigator, unit and time-format fields come from the base
 * provider and are shared by both paths.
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

public class WidgetTransparentProvider_5x2 extends BaseWidgetProvider {

    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_5x2.class;
    }

    @Override
    public int getRowCount() {
        return 2;
    }

    /**
     * Picks the layout from the inherited height checks. They are tested in a fixed order, so the
     * first that matches wins: the expanded-height layout before the minimum-height one, then the
     * tall-enough one, else the default 5x2 layout.
     */
    public int getLayoutId(Context context) {
        int layoutId = R.layout.view_widget_transparent_5x2;
        if (fitsExpandedHeight(context)) {
            layoutId = R.layout.view_widget_transparent_5x2_note8;
        } else if (fitsMinHeight(context)) {
            layoutId = R.layout.view_widget_transparent_5x2_s8;
        } else if (isTallEnough(context)) {
            layoutId = R.layout.view_widget_transparent_5x2_hl;
        }
        return layoutId;
    }

    @Override
    public void refreshWidget(Context context, int appWidgetId) {
        // Only toggles the refresh icon against the spinner; the other fields keep what the last
        // full update set.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));
        if (WidgetStore.isLoading(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        // A partial update merges these two visibility changes into the views already on screen.
        // It therefore depends on a full update having been applied to this widget first.
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, remoteViews);
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The navigator is created on first use and then kept for later updates of any widget this
        // provider draws.
        if (navigator == null) {
            navigator = new WidgetNavigator();
        }
        int currentAddressPos = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        Address addressModel = navigator.resolveAddress(context, currentAddressPos, appWidgetId);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), getLayoutId(context));

        // With no resolvable address, the views built above are discarded and replaced by the
        // error views.
        if (addressModel == null) {
            remoteViews = buildErrorViews(context, appWidgetId);
        } else {

            final String addressId = ApplicationModules.getAddressId(addressModel);
            WeatherEntity weather = navigator.getWeather(context, addressModel);

            remoteViews.setTextViewText(R.id.tv_address_name, addressModel.getFormatted_address());
            remoteViews.setTextViewText(R.id.tv_widget_day, formatDateHeader(context, TimeZone.getDefault().getID()));

            int offsetTimeZone = 0;

            boolean isCallApi = false;

            if (weather != null) {
                // The offset shown is the zone's current offset, including daylight saving time
                try {
                    // The cached offset is in hours and is turned into milliseconds, so "5.5"
                    // gives 5.5 × 3,600,000 = 19,800,000. If parsing throws, the catch below
                    // leaves the offset at 0 and the zone checks are skipped.
                    offsetTimeZone = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);

                    if (addressModel.isCurrentAddress) {
                        final int rawOffset = TimeZone.getDefault().getRawOffset();
                        // For the device's own location, the device zone's raw offset is used,
                        // plus its DST savings when it is in daylight time now. A zone of +1 h
                        // with 1 h of savings in summer yields 7,200,000. This value replaces the
                        // parsed one whenever they differ.
                        int zoneOffset = TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()) ? rawOffset + TimeZone.getDefault().getDSTSavings() : rawOffset;
                        if (offsetTimeZone != zoneOffset) {
                            offsetTimeZone = zoneOffset;
                        }
                    } else {
                        // Other locations use the forecast's timezone ID instead. Java's
                        // TimeZone.getTimeZone returns GMT for an ID it does not know, which gives
                        // an offset of 0.
                        TimeZone tzCurrent = TimeZone.getTimeZone(weather.getTimezone());
                        int rawOffset = tzCurrent.getRawOffset();
                        int zoneOffset = tzCurrent.inDaylightTime(Calendar.getInstance().getTime()) ? rawOffset + tzCurrent.getDSTSavings() : rawOffset;
                        if (offsetTimeZone != zoneOffset) {
                            offsetTimeZone = zoneOffset;
                        }
                    }
                } catch (Exception e) {
                    DebugLog.loge(e);
                }

                remoteViews.setTextViewText(R.id.tv_widget_day, formatDateHeader(context, weather.getTimezone()));

                remoteViews.setTextViewText(R.id.tv_summary, WeatherUtils.translateCondition(weather.getCurrently().getSummary(), context));

                // Humidity arrives as a fraction and is shown as a whole percent, so 0.63 is
                // displayed as "63%".
                remoteViews.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weather.getCurrently().getHumidity() * 100.0)) + "%");

                remoteViews.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvLabel(context, weather.getCurrently().getUvIndex()));

                remoteViews.setImageViewResource(R.id.iv_summary, getIconResource(weather.getCurrently().getSummary(), weather.getCurrently().getIcon()));

                // The moon phase is read from the first daily entry and parsed as a double.
                // Neither the list access nor the parse is inside a try, so this line needs at
                // least one daily entry with a numeric phase.
                remoteViews.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())));

                // Source temperatures are in Fahrenheit. For Celsius, each value is rounded to a
                // whole Fahrenheit degree, converted, then rounded again, so 71.6 goes into the
                // conversion as 72.
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getCurrently().getTemperature())))));

                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMax())))));

                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weather.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weather.getCurrently().getTemperature()))));

                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMax()))));

                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weather.getDaily().getData().get(0).getTemperatureMin()))));
                }

                // In 12-hour mode the clock and the AM/PM marker go into separate views, both
                // formatted with the zone offset worked out above. In 24-hour mode the marker view
                // is cleared.
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTime(offsetTimeZone, "hh:mm"));

                    remoteViews.setTextViewText(R.id.tv_time_type, DateFormatter.formatCurrentTime(offsetTimeZone, "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTime(offsetTimeZone, "HH:mm"));

                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }

                // The precipitation label is shown in parentheses only when the type is not a rain
                // condition, and the probability fraction follows as a whole percent. Snow at
                // "0.5" gives "(label) 50%", and rain gives " 50%". A null or unparseable
                // probability shows " 0%".
                StringBuilder builderRainPer = new StringBuilder();
                if (!WeatherUtils.isRainCondition(context, weather.getCurrently().getPrecipType())) {
                    builderRainPer.append("(").append(WeatherUtils.getPrecipitationLabel(context, weather.getCurrently().getPrecipType())).append(")");
                }
                try {
                    builderRainPer.append(" ").append((int) (Float.parseFloat(weather.getCurrently().getPrecipProbability() == null ? "0" : weather.getCurrently().getPrecipProbability()) * 100));
                } catch (NumberFormatException exception) {
                    builderRainPer.append(" 0");
                }
                builderRainPer.append("%");

                remoteViews.setTextViewText(R.id.tv_rain_probability, builderRainPer.toString());

                remoteViews.setTextViewText(R.id.tv_wind,
                        formatWindSpeed(context, (weather.getCurrently().getWindSpeed()))
                );

                // Cached weather older than 30 minutes is fetched again
                if (System.currentTimeMillis() - weather.getUpdatedTime() >= 1800000L && UtilsLib.isNetworkConnect(context)) {
                    refreshAddress(context, addressModel);
                }

            } else {
                // With no cached weather, a fetch starts only when the address id is not already
                // in the pending set and a network is up. isCallApi records that a request was
                // started in this call.
                if (!WidgetStore.pendingAddressIds.contains(addressId) && UtilsLib.isNetworkConnect(context)) {
                    refreshAddress(context, addressModel);
                    isCallApi = true;
                }
                // With no forecast zone known, the date and the clock below use the device's
                // current time. All weather fields show "--".
                remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));

                remoteViews.setTextViewText(R.id.tv_summary, "--");

                remoteViews.setTextViewText(R.id.tv_temp, "--");

                remoteViews.setTextViewText(R.id.tv_temp_max, "--");

                remoteViews.setTextViewText(R.id.tv_temp_min, "--");

                remoteViews.setTextViewText(R.id.tv_wind, "--");

                remoteViews.setTextViewText(R.id.tv_rain_probability, "--");

                remoteViews.setTextViewText(R.id.tv_humidity, "--");

                remoteViews.setTextViewText(R.id.tv_uv_index, "--");

                remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }

            }

            // The refresh icon sends the refresh action for this widget id. The spinner gets a
            // different action with a fixed request code, so tapping it does not send that refresh
            // action.
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, createActionIntent(context, appWidgetId, "com.selvovan.liveweatherradarWIDGET_REFRESH"));
            remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));

            // The icon and spinner follow the stored loading state. The check below then forces
            // the spinner when this same call has just started a request.
            if (WidgetStore.isLoading(appWidgetId)) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
            }

            if (isCallApi) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }


            // Setting the action to the widget id makes each widget's intent differ under
            // Intent.filterEquals. Without it, all widgets would share one PendingIntent, since
            // the request code is always 0, and FLAG_UPDATE_CURRENT would overwrite the location
            // extra of one widget with another's.
            Intent intent = new Intent(context, SettingActivity.class);
            intent.setAction(String.valueOf(appWidgetId));
            intent.putExtra("KEY_LOCATION_WIDGET", addressModel.getFormatted_address());
            // CLEAR_TASK together with NEW_TASK opens the settings screen in a fresh task, so
            // tapping the widget never returns to an older activity stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        }
        // The full update replaces the widget's whole view tree, on both the normal path and the
        // error path.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Builds the error views on the transparent 4x2 layout. It shows the location-not-found label,
     * dashes in every weather field and the device-time date and clock. The tap opens settings
     * with the widget id as an extra instead of a location name, and its flags omit CLEAR_TASK. As
     * in updateWidget, the action is set to the widget id so the PendingIntent is unique per
     * widget.
     */
    public RemoteViews buildErrorViews(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);

        remoteViews.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));

        remoteViews.setTextViewText(R.id.tv_widget_day, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));

        remoteViews.setTextViewText(R.id.tv_summary, "--");

        remoteViews.setTextViewText(R.id.tv_temp, "--");

        remoteViews.setTextViewText(R.id.tv_temp_max, "--");

        remoteViews.setTextViewText(R.id.tv_temp_min, "--");

        remoteViews.setTextViewText(R.id.tv_wind, "--");

        remoteViews.setTextViewText(R.id.tv_rain_probability, "--");

        remoteViews.setTextViewText(R.id.tv_humidity, "--");

        remoteViews.setTextViewText(R.id.tv_uv_index, "--");

        remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);

        if (timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
            remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
            remoteViews.setTextViewText(R.id.tv_time_type, "");
        }

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.rl_widget, pendingIntent);
        return remoteViews;
    }

}
