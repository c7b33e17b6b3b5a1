/*
 * Keeps an ongoing status-bar notification, id 1122, in step with the weather for the first saved
 * address. Each started intent runs refreshWeather on the worker thread. With no address it
 * cancels the notification. Otherwise it shows cached weather at once and, when that cache is
 * missing or at least 15 minutes old and the network is up, asks a WeatherDataLoader for fresh
 * data and spins until a callback clears isFetching. The callbacks share weatherData and address
 * with that thread; onSuccess parses the response, redraws through updateNotification and saves
 * the result with a new timestamp.
 */
package com.selvovan.liveweatherradar.forecast.accurate.service;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.MainActivity;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.network.RequestType;
import com.selvovan.liveweatherradar.forecast.accurate.network.WeatherDataLoader;
import com.selvovan.liveweatherradar.forecast.accurate.network.WeatherListener;
import com.selvovan.liveweatherradar.forecast.accurate.database.ApplicationModules;
import com.selvovan.liveweatherradar.forecast.accurate.database.PreferenceHelper;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.Currently;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.WeatherEntity;

import java.util.List;

public class NotificationService extends IntentService implements Response.ErrorListener, WeatherListener {
    /**
     * Shared between refreshWeather and the loader callbacks; updateNotification draws whatever it
     * holds and draws nothing while it is null.
     */
    private WeatherEntity weatherData;
    /**
     * Reset to null at the start of every refresh, so this initial empty Address is never used;
     * onSuccess saves only while it is non-null.
     */
    private Address address = new Address();
    /**
     * Text for the notification's address line, set only on the path that has coordinates.
     */
    private String formattedAddress;
    /**
     * volatile so the spinning worker thread sees the false written from the callback's thread;
     * without it the loop could keep reading a stale true.
     */
    private volatile boolean isFetching = false;

    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public NotificationService() {
        super("NotificationService");
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        refreshWeather();
    }

    /**
     * Only the first entry of the address list is used. An address whose geometry or location is
     * null matches neither branch, so the notification is left as it was.
     */
    public void refreshWeather() {

        address = null;
        final List<Address> addressList = ApplicationModules.getAddressList(this);
        if (addressList != null && !addressList.isEmpty()) {
            address = addressList.get(0);
        }
        if (address == null) {

            final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // Cancelling with the same id that notify uses removes the notification when there is
            // no place to report on.
            notificationManager.cancel(1122);

        } else if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {

            formattedAddress = address.getFormatted_address();
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();

            //get weather data in DB
            weatherData = ApplicationModules.getInstance().getWeatherData(this, ApplicationModules.getAddressId(address));
            if (weatherData != null) {
                // Cached data is drawn before the age check, so the notification is current even
                // while a fetch follows.
                updateNotification();

                long difTime = System.currentTimeMillis() - weatherData.getUpdatedTime();
                // 15 * 60 * 1000 = 900,000 ms. Example: data saved 10 minutes ago gives 600,000 <
                // 900,000, so no request is made; at 20 minutes (1,200,000) a fetch starts.
                if (difTime < (15 * 60 * 1000)) {
                    DebugLog.loge("\n" + "Use data in DB - Data updated: " + UtilsLib.getDateTime(weatherData.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                    return;
                }
            }

            //request to take data
            if (WeatherUtils.isNetworkConnected(this)) {
                // Set before the request is issued, so a callback that comes first still clears
                // it, and only when the network is up, so with no connection the loop below exits
                // at once.
                isFetching = true;
                WeatherDataLoader weatherDataLoader = new WeatherDataLoader(RequestType.NOTIFI_TEMP_WEATHER, this);
                // The service is handed to the loader, and each of the three callbacks below
                // clears isFetching, which ends the loop.
                weatherDataLoader.requestWeatherIfStale15(lat, lng, -1L);
            }

            //busy-wait until a request callback clears the flag
            while (isFetching) {
            }

        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void updateNotification() {

        // With the ongoing-notification setting off, the notification is cancelled even when fresh
        // data exists, so turning it off takes effect on the next refresh.
        final boolean receiveNotification = PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        if (!receiveNotification) {
            final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.cancel(1122);
            return;
        }

        if (weatherData != null) {
            final Currently currently = weatherData.getCurrently();

            String tempText;
            int temp;
            // Boolean.parseBoolean gives true only for the text "true" in any case, so a missing
            // or other value selects Celsius. The raw temperature is treated as Fahrenheit, hence
            // the conversion only in the Celsius branch.
            final boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", this));
            if (isFahrenheit) {
                temp = (int) Math.round(currently.getTemperature());
                // The label is built before the level shift below, so it shows the signed reading.
                tempText = temp + "°F (" + WeatherUtils.translateCondition(currently.getSummary(), this) + ")";

                // The rounded value becomes the small icon's level, and negative readings are
                // moved above zero. Example: -5°F becomes 140 - (-5) = 145, and -130 becomes 270;
                // 0 and above stay unchanged.
                if (-130 <= temp && temp <= -1) {
                    temp = 140 - temp;
                }
            } else {
                temp = (int) Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()));
                tempText = temp + "°C" + " (" + WeatherUtils.translateCondition(currently.getSummary(), this) + ")";
                // Same shift for Celsius: -1 becomes 61, -5 becomes 65, -60 becomes 120.
                if (-60 <= temp && temp <= -1) {
                    temp = 60 - temp;
                }
            }

            final RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.custom_layout_notification);
            Intent notificationIntent = new Intent(this, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            Notification.Builder builder = new Notification.Builder(this);
            //setIconWeather
            if (isFahrenheit) {
                // The second argument is the level computed above, passed with the drawable to
                // setSmallIcon.
                builder.setSmallIcon(R.drawable.temp_image_f, temp);
            } else {
                builder.setSmallIcon(R.drawable.temp_image_c, temp);
            }
            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntent);
            builder.setContent(contentView);
            builder.setOngoing(true);

            final String TIME_FORMAT = "HH:mm";
            final String MODE_TIME_FORMAT = "hh:mm a";
            String systemTime = UtilsLib.getDateTime(System.currentTimeMillis(), TIME_FORMAT);
            // The 12-hour pattern replaces the 24-hour one only when its setting reads "true"; for
            // example 14:05 is shown as 02:05 PM.
            if (is12HourFormat()) {
                systemTime = UtilsLib.getDateTime(System.currentTimeMillis(), MODE_TIME_FORMAT);
            }

            // One icon resource fills both the large and the small image view.
            int weatherDrawableID = WeatherUtils.getSummaryIcon(currently.getSummary(), currently.getIcon());

            contentView.setTextViewText(R.id.tv_temperature_second, tempText);
            contentView.setTextViewText(R.id.tv_address_second, formattedAddress);
            contentView.setImageViewResource(R.id.iv_large_weather, weatherDrawableID);
            contentView.setImageViewResource(R.id.iv_small_weather, weatherDrawableID);
            contentView.setTextViewText(R.id.tv_time_system, systemTime);
            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // From Android 8 a notification is only shown on a channel that exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // An existing channel with this id is kept, so creating it on every update is
                // allowed.
                notificationManager.createNotificationChannel(new NotificationChannel("ongoing_weather",
                        getString(R.string.channel_ongoing_weather), NotificationManager.IMPORTANCE_LOW));
                builder.setChannelId("ongoing_weather");
            }
            Notification notification = builder.build();
            notification.flags = Notification.FLAG_NO_CLEAR;
            // Posting under the same id replaces the previous notification instead of adding
            // another.
            notificationManager.notify(1122, notification);
        }
    }

    /**
     * Same parsing rule as the temperature setting: only "true" means 12-hour.
     */
    public boolean is12HourFormat() {
        final String key = PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this);
        return Boolean.parseBoolean(key);
    }

    @Override
    public void onSuccess(RequestType requestType, String responseWeather, String extra) {
        // Only the notification request type is parsed, but isFetching is cleared below for any
        // type, so any success ends the wait.
        if (requestType.equals(RequestType.NOTIFI_TEMP_WEATHER)) {
            //parse data weather
            weatherData = WeatherUtils.parseWeatherEntity(responseWeather);
            // Drawn before saving. A null parse result draws nothing, though the setting check can
            // still cancel the notification.
            updateNotification();

            // save data weather in DB
            if (weatherData != null) {
                weatherData.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weatherData.setAddressFormatted(address.getFormatted_address());
                    ApplicationModules.getInstance().saveWeatherData(this, ApplicationModules.getAddressId(address), weatherData);
                }
            }
        }
        // Cleared last, so the worker thread, and with it the service, stays alive until the data
        // is saved.
        isFetching = false;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // An error only ends the wait; the notification keeps whatever was drawn from the cache.
        isFetching = false;
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String message) {
        isFetching = false;
    }

}
