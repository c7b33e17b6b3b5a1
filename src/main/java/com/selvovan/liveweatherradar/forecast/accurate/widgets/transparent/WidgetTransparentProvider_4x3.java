/*
 * Renders a 4x3 home-screen weather widget with RemoteViews and pushes it through
 * AppWidgetManager. updateWidget reads the address saved for the widget's position and the cached
 * weather for that address. It then fills in time, temperatures, conditions and list adapters, or
 * shows placeholders and starts a fetch when nothing is cached. refreshWidget swaps only the
 * refresh and spinner icons, driven by WidgetStore's loading flag. The navigator, unit and
 * time-format fields come from BaseWidgetProvider, and updateWidget creates the navigator on first
 * use.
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

public class WidgetTransparentProvider_4x3 extends BaseWidgetProvider {

  @Override
  public Class getProviderClass() {
    return WidgetTransparentProvider_4x3.class;
  }

  @Override
  public int getRowCount() {
    return 3;
  }

  /**
   * Picks the layout by trying the height checks in a fixed order, and the first match wins. If
   * fitsExpandedHeight and fitsMinHeight both hold, the note8 layout is chosen. If none hold, the
   * default 4x3 layout stays.
   */
  public int getLayoutId(Context context) {
    int layoutId = R.layout.view_widget_transparent_4x3;
    if (fitsExpandedHeight(context)) {
      layoutId = R.layout.view_widget_transparent_4x3_note8;
    } else if (fitsMinHeight(context)) {
      layoutId = R.layout.view_widget_transparent_4x3_s8;
    } else if (isTallEnough(context)) {
      layoutId = R.layout.view_widget_transparent_4x3_hl;
    }
    return layoutId;
  }

  @Override
  public void refreshWidget(Context context, int appWidgetId) {
    // Only the two icon visibilities are set on this RemoteViews, so partiallyUpdateAppWidget
    // keeps every other view as it was. A full updateAppWidget would replace the widget with a
    // nearly empty layout.
    RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutId(context));
    if (WidgetStore.isLoading(appWidgetId)) {
      rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
      rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
    } else {
      rv.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
      rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
    }

    AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(appWidgetId, rv);
  }

  @Override
  public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    if (navigator == null) {
      navigator = new WidgetNavigator();
    }

    final int position = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
    boolean shouldReloadNetwork = false;
    Address selectedAddress = navigator.resolveAddress(context, position, appWidgetId);
    int offset = 0;
    RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutId(context));
    String currentDate = formatDateHeader(context, TimeZone.getDefault().getID());
    currentDate = formatDateHeader(context, currentDate);
    rv.setTextViewText(R.id.tv_widget_day, currentDate);
    if (selectedAddress == null) {
      // An unresolved address replaces the whole view tree with the not-found views. Everything
      // set on rv above is discarded.
      rv = buildNotFoundViews(context, appWidgetId);
    } else {
      // Key used below to check WidgetStore.pendingAddressIds, so one address is not fetched twice
      // at once.
      String addressCacheKey = ApplicationModules.getAddressId(selectedAddress);
      WeatherEntity weatherEntity = navigator.getWeather(context, selectedAddress);
      rv.setTextViewText(R.id.tv_address_name, selectedAddress.getFormatted_address());
      if (weatherEntity != null) {
        try {
          //GMT offset in millisecond
          offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
          // The device's own zone is used for the current address, and the weather entity's zone
          // ID for any other address. DST savings are added only when the present moment falls in
          // daylight time. For example, a raw offset of 3,600,000 ms becomes 7,200,000 ms in
          // summer.
          if (selectedAddress.isCurrentAddress) {
            int finalOffset = TimeZone.getDefault().getRawOffset();
            if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
              finalOffset += TimeZone.getDefault().getDSTSavings();
            }
            offset = finalOffset;
          } else {
            TimeZone tz = TimeZone.getTimeZone(weatherEntity.getTimezone());
            int finalOffset = tz.getRawOffset();
            if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
              finalOffset += tz.getDSTSavings();
            }
            offset = finalOffset;
          }
        } catch (Exception e) {
          DebugLog.loge(e);
        }
        // When weather exists, the date header is recomputed in the weather's time zone, so it
        // matches the location rather than the device.
        currentDate = formatDateHeader(context, weatherEntity.getTimezone());
        rv.setTextViewText(R.id.tv_widget_day, currentDate);
        rv.setTextViewText(R.id.tv_summary, WeatherUtils.translateCondition(weatherEntity.getCurrently().getSummary(), context));
        // Humidity arrives as a fraction and is scaled and rounded; 0.634 gives 63.4, which rounds
        // to 63 and shows as "63%".
        rv.setTextViewText(R.id.tv_humidity, String.valueOf(Math.round(weatherEntity.getCurrently().getHumidity() * 100)) + "%");
        rv.setTextViewText(R.id.tv_uv_index, WeatherUtils.getUvLabel(context, weatherEntity.getCurrently().getUvIndex()));
        int currentIconResource = getIconResource(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon());
        rv.setImageViewResource(R.id.iv_summary, currentIconResource);
        // Reads index 0 of the daily data, so the cached entity must have at least one daily entry
        // with a numeric moon phase. This statement is outside the try blocks, so a failure here
        // is not caught in this method.
        rv.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));
        // Temperatures are stored in Fahrenheit and are rounded before conversion, then rounded
        // again. For example, 71.6 becomes 72, which converts to about 22.2 and shows as "22".
        if (temperatureUnit.equals("C")) {
          rv.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
          rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
          rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
        } else {
          rv.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
          rv.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
          rv.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
        }
        // The 12h format splits the clock across two views, "hh:mm" plus the AM/PM marker. The 24h
        // format blanks the marker view. Both formats use the location offset worked out above.
        if (this.timeFormat.equals("12h")) {
          rv.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTime(offset, "hh:mm"));
          rv.setTextViewText(R.id.tv_time_type, DateFormatter.formatCurrentTime(offset, "a"));
        } else {
          rv.setTextViewText(R.id.tv_time, DateFormatter.formatCurrentTime(offset, "HH:mm"));
          rv.setTextViewText(R.id.tv_time_type, "");
        }
        int precipProbability;
        StringBuilder rainlabel = new StringBuilder();
        // Any precipitation type that is not rain gets a parenthesised label before the
        // percentage, for example "(Snow) 40%".
        if (!WeatherUtils.isRainCondition(context, weatherEntity.getCurrently().getPrecipType())) {
          rainlabel.append("(").append(WeatherUtils.getPrecipitationLabel(context, weatherEntity.getCurrently().getPrecipType())).append(")");
        }
        try {
          rainlabel.append(" ");
          // A null probability counts as "0". The int cast truncates, so "0.505" gives 50.5 and
          // then 50. On a parse error the catch adds a second space, giving "  0%".
          precipProbability = (int)
                  (Float.parseFloat(weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability()) * 100);
          rainlabel.append(precipProbability);
        } catch (NumberFormatException e) {
          rainlabel.append(" ").append(0);
        }
        rainlabel.append("%");
        rv.setTextViewText(R.id.tv_rain_probability, rainlabel.toString());
        rv.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));
        long updatedTime = weatherEntity.getUpdatedTime();
        // 1000 × 30 × 60 = 1,800,000 ms, which is 30 minutes. Data at least this old is still
        // drawn, and a background refresh is also requested if the device is online.
        long INVALID_WEATHER_TIME = 1000 * 30 * 60;
        if (System.currentTimeMillis() - updatedTime >= INVALID_WEATHER_TIME) {
          if (UtilsLib.isNetworkConnect(context)) {
            refreshAddress(context, selectedAddress);
          }
        }
        // Binds the hourly and daily list adapters, then signals that the daily list data changed
        // so the list reloads for this widget.
        setRemoteAdapters(context, rv, appWidgetId);
        WeatherUtils.notifyDailyListChanged(context, appWidgetId);
      } else {
        // With nothing cached, a fetch starts only if none is pending for this address and a
        // network is available. shouldReloadNetwork then forces the spinner on below.
        if (!WidgetStore.pendingAddressIds.contains(addressCacheKey)
                && UtilsLib.isNetworkConnect(context)) {
          refreshAddress(context, selectedAddress);
          shouldReloadNetwork = true;
        }
        // With no weather there is no zone offset, so the date and clock fall back to the device's
        // current time.
        currentDate = UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd");
        rv.setTextViewText(R.id.tv_widget_day, currentDate);
        rv.setTextViewText(R.id.tv_summary, "--");
        rv.setTextViewText(R.id.tv_temp, "--");
        rv.setTextViewText(R.id.tv_temp_max, "--");
        rv.setTextViewText(R.id.tv_temp_min, "--");
        rv.setTextViewText(R.id.tv_wind, "--");
        rv.setTextViewText(R.id.tv_rain_probability, "--");
        rv.setTextViewText(R.id.tv_humidity, "--");
        rv.setTextViewText(R.id.tv_uv_index, "--");
        int currentIconResource = R.drawable.ic_cloudy_max;
        rv.setImageViewResource(R.id.iv_summary, currentIconResource);
        if (this.timeFormat.equals("12h")) {
          rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
          rv.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
        } else {
          rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
          rv.setTextViewText(R.id.tv_time_type, "");
        }
      }

      rv.setOnClickPendingIntent(R.id.iv_refresh_widget,
              createActionIntent(context, appWidgetId, "com.selvovan.liveweatherradarWIDGET_REFRESH"));
      PendingIntent clickHourlyPendingIntent = createActionIntent(context, appWidgetId,
              "com.selvovan.liveweatherradar.WIDGET_HOURLY_NEXT");
      PendingIntent clickDailyPendingIntent = createActionIntent(context, appWidgetId,
              "com.selvovan.liveweatherradar.WIDGET_DAILY_NEXT");
      // List rows do not get their own PendingIntents. Each row's fill-in intent is merged with
      // these templates, which carry the hourly or daily action for this widget.
      rv.setPendingIntentTemplate(R.id.widget_hourly_list, clickHourlyPendingIntent);
      rv.setPendingIntentTemplate(R.id.widget_daily_list, clickDailyPendingIntent);
      rv.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, createActionIntent(context, 11, "fake"));
      // Sets the icons to match the store's loading flag, the same way refreshWidget does.
      if (WidgetStore.isLoading(appWidgetId)) {
        rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
        rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
      } else {
        rv.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
        rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
      }
      // Applied after the store check so that a fetch started in this same call always shows the
      // spinner, whatever the store's flag says.
      if (shouldReloadNetwork) {
        rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
        rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
      }
      Intent settingActivityIntent = new Intent(context, SettingActivity.class);
      // Setting the widget ID as the action makes each widget's settings intent distinct.
      // PendingIntent matching ignores extras, and every request code here is 0, so without this
      // FLAG_UPDATE_CURRENT would let one widget overwrite another's address extra.
      settingActivityIntent.setAction(String.valueOf(appWidgetId));
      settingActivityIntent.putExtra("KEY_LOCATION_WIDGET", selectedAddress.getFormatted_address());
      settingActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      rv.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, settingActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }
    // Publishes the full view tree. This is either the populated layout or the not-found views
    // built above.
    appWidgetManager.updateAppWidget(appWidgetId, rv);
  }

  /**
   * Builds a placeholder view for a widget whose address cannot be resolved. It always uses the
   * 4x2 transparent layout, fills every value with "--", and shows the device's own date and
   * clock. Tapping it opens settings with the widget ID as an extra, and the ID is also used as
   * the action so each widget keeps its own PendingIntent.
   */
  public RemoteViews buildNotFoundViews(Context context, int appWidgetId) {
    RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_4x2);
    rv.setTextViewText(R.id.tv_address_name, context.getString(R.string.lbl_location_not_found));
    final String currentDate = UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd");
    rv.setTextViewText(R.id.tv_widget_day, currentDate);
    rv.setTextViewText(R.id.tv_summary, "--");
    rv.setTextViewText(R.id.tv_temp, "--");
    rv.setTextViewText(R.id.tv_temp_max, "--");
    rv.setTextViewText(R.id.tv_temp_min, "--");
    rv.setTextViewText(R.id.tv_wind, "--");
    rv.setTextViewText(R.id.tv_rain_probability, "--");
    rv.setTextViewText(R.id.tv_humidity, "--");
    rv.setTextViewText(R.id.tv_uv_index, "--");
    int currentIconResource = R.drawable.ic_cloudy_max;
    rv.setImageViewResource(R.id.iv_summary, currentIconResource);
    if (this.timeFormat.equals("12h")) {
      rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
      rv.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
    } else {
      rv.setTextViewText(R.id.tv_time, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
      rv.setTextViewText(R.id.tv_time_type, "");
    }
    Intent settingActivityIntent = new Intent(context, SettingActivity.class);
    settingActivityIntent.setAction(String.valueOf(appWidgetId));
    settingActivityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    settingActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    rv.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, 0, settingActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    return rv;
  }
}
