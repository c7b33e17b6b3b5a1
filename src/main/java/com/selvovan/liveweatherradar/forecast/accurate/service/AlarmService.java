/*
 * Runs when an intent carrying an HOUR_OF_DAY extra arrives, and posts a daily weather
 * notification at most once per calendar day for that hour. Before fetching, it stores a
 * date-plus-hour flag, so later intents within the same five-minute window are skipped.
 * fetchWeather picks an address, shows cached weather at once, and asks for fresh data only when
 * the cache is 15 minutes old or older. onSuccess then parses the reply, posts the notification
 * again and saves the data. The fields weatherEntity, address and formattedAddress are shared by
 * fetchWeather, updateNotification and the network callbacks.
 */
package com.selvovan.liveweatherradar.forecast.accurate.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.MainActivity;
import com.selvovan.liveweatherradar.forecast.accurate.database.ApplicationModules;
import com.selvovan.liveweatherradar.forecast.accurate.database.Preference;
import com.selvovan.liveweatherradar.forecast.accurate.database.PreferenceHelper;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.Currently;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.WeatherEntity;
import com.selvovan.liveweatherradar.forecast.accurate.network.RequestType;
import com.selvovan.liveweatherradar.forecast.accurate.network.WeatherDataLoader;
import com.selvovan.liveweatherradar.forecast.accurate.network.WeatherListener;

import java.lang.reflect.Type;

public class AlarmService extends IntentService implements Response.ErrorListener,
        WeatherListener {
    /**
     * Holds the latest weather, read from the database or parsed from a response.
     * updateNotification posts nothing while it is null.
     */
    private WeatherEntity weatherEntity;
    /**
     * Replaced on each fetchWeather call. onSuccess reads it to decide where the fresh weather is
     * saved.
     */
    private Address address = new Address();
    /**
     * Set only when the chosen address has a geometry location. It becomes the notification title.
     */
    private String formattedAddress;

    public AlarmService() {
        super("AlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("HOUR_OF_DAY")) {
            int hour = intent.getExtras().getInt("HOUR_OF_DAY");
            // Both values come from 24-hour "HH" and "mm" strings parsed as ints, so "07" becomes
            // 7.
            int currentHour = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
            int currentMinutes = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));
            DebugLog.loge("hour: " + hour);
            DebugLog.loge("currentHour: " + currentHour);
            DebugLog.loge("currentMinutes: " + currentMinutes);
            // For hour 7, the flag is that day's "dd/MM/yyyy" string followed by " 7". A second
            // intent on the same day at 7:03 finds an equal flag and does nothing.
            final String notiHour = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy") + " " + hour;
            // Notify at most once per day for the configured hour, within its first 5 minutes
            if (hour == currentHour && currentMinutes <= 5 && !SharedPreference.getString(this, "com.selvovan.liveweatherradar.DAILY_NOTIFICATION_FLAG", "").equals(notiHour)) {
                // The flag is written before the fetch, so a repeat intent in the window is
                // skipped even if the fetch produces nothing.
                SharedPreference.setString(this, "com.selvovan.liveweatherradar.DAILY_NOTIFICATION_FLAG", notiHour);
                fetchWeather();
            }
        }
    }

    private void updateNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (weatherEntity != null) {
            Currently currently = weatherEntity.getCurrently();
            // The default text passes the temperature through fahrenheitToCelsius and shows °C.
            // Only when KEY_TEMPERATURE parses as "true" is the raw value shown with °F. A missing
            // or other value parses as false.
            String contentText = Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "°C ("
                    + WeatherUtils.translateCondition(currently.getSummary(), AlarmService.this) + ")";
            if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", AlarmService.this))) {
                contentText = Math.round(currently.getTemperature()) + "°F ("
                        + WeatherUtils.translateCondition(currently.getSummary(), AlarmService.this) + ")";
            }
            int icon = WeatherUtils.getConditionIconMaxRes(currently.getIcon());

            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so a
            // tap opens MainActivity with this intent's flags.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // From Android 8 a notification is only shown on a channel that exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel("daily_weather",
                        getString(R.string.channel_daily_weather), NotificationManager.IMPORTANCE_DEFAULT));
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "daily_weather")
                    .setContentIntent(pendingIntent)
                    .setContentTitle((CharSequence) formattedAddress)
                    .setContentText(contentText)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setSmallIcon(icon);
            Notification notification = builder.build();
            // This assignment replaces any flags the builder set and leaves only auto-cancel, so
            // the notification is removed when tapped.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            // The fixed ID 1100 makes each post replace the previous weather notification.
            // fetchWeather cancels the same ID when no address is found.
            notificationManager.notify(1100, notification);
        }
    }

    private void fetchWeather() {
        // When current location is on, the stored address object is used. Otherwise the first
        // saved address is used.
        boolean useCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type type = new TypeToken<Address>() {
        }.getType();
        address = null;
        if (useCurrentLocation) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, this);
        } else if (Preference.getAddressList(this) != null && Preference.getAddressList(this).size() != 0) {
            address = Preference.getAddressList(this).get(0);
        }
        if (address == null) {
            // With no address, any earlier notification is removed and nothing else happens.
            NotificationManagerCompat.from(this).cancel(1100);
        }
        if (address != null) {
            // An address without geometry or location posts nothing and requests nothing.
            // formattedAddress keeps whatever value it had before.
            if (address.getGeometry() != null && address.getGeometry().getLocation() != null) {
                formattedAddress = address.getFormatted_address();
                double lat = address.getGeometry().getLocation().getLat();
                double lng = address.getGeometry().getLocation().getLng();
                weatherEntity = ApplicationModules.getInstance().getWeatherData(this, ApplicationModules.getAddressId(address));
                // Cached weather, if any, is shown before any refresh. A later onSuccess replaces
                // it on the same notification ID.
                updateNotification();
                // 900000 ms is 15 minutes. For example, data stamped 600000 ms ago is reused with
                // no request, while data stamped 900000 ms ago or more, or no data at all, leads
                // to a request if the network is up.
                if (weatherEntity != null
                        && System.currentTimeMillis() - weatherEntity.getUpdatedTime() < 900000L) {
                    /**
                     * Still in 15 minutes -> don't call again
                     */
                    DebugLog.loge("\nUse data in DB - Data updated: "
                            + UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                } else {
                    /*Internet available*/
                    if (WeatherUtils.isNetworkConnected(this)) {
                        // The reply comes back through onSuccess tagged NOTIFI_WEATHER, and
                        // onSuccess checks for that tag.
                        new WeatherDataLoader(RequestType.NOTIFI_WEATHER, this).requestWeatherIfStale15(lat, lng, 0L);
                    }
                }
            }
        }
    }

    /**
     * Network errors are ignored, so any cached notification stays as it is.
     */
    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onSuccess(RequestType requestType, String result, String extra) {
        if (requestType.equals(RequestType.NOTIFI_WEATHER)) {
            // If parsing yields null, updateNotification posts nothing and nothing is saved.
            weatherEntity = WeatherUtils.parseWeatherEntity(result);
            updateNotification();
            if (weatherEntity != null) {
                // The receipt time is stamped here. The 15-minute check in fetchWeather compares
                // against this value.
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weatherEntity.setAddressFormatted(address.getFormatted_address());
                    /*Save to DB*/
                    ApplicationModules.getInstance().saveWeatherData(this, ApplicationModules.getAddressId(address), weatherEntity);
                }
            }
        }
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String msg) {

    }
}
