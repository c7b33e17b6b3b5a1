/*
 * Fetches the current forecast and the hourly history for coordinates and reports each result to a
 * WeatherListener. The two requests run on separate channels, each with its own busy flag, request
 * tag, lazily built Handler and ten-second cancel task, so one of each can be in flight at once.
 * The requestWeatherIfStale methods check the age of the last update before fetchWeather runs.
 * Every failure, including a skipped or busy call, reaches onError with code -101, so the code
 * alone does not tell a timeout from a refusal.
 */
package com.selvovan.liveweatherradar.forecast.accurate.network;

import android.os.Handler;
import android.util.Log;

import com.utility.DebugLog;
import com.selvovan.liveweatherradar.forecast.accurate.BaseApplication;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;

/**
 * Helper to get weather data from remote server
 */
public class WeatherDataLoader {

    private WeatherListener listener;
    /**
     * Tag sent with current forecast results; the two-argument constructor replaces it, while the
     * hourly type stays WEATHER_REQUEST_HOURLY.
     */
    private RequestType requestType = RequestType.WEATHER_REQUEST;
    private RequestType hourlyRequestType = RequestType.WEATHER_REQUEST_HOURLY;
    private boolean requesting = false;
    private boolean hourlyRequesting = false;
    /**
     * Passed back as the extra argument of onSuccess for the current forecast; empty until
     * setCityName is called.
     */
    private String cityName = "";
    private Handler timeoutHandler;
    private Handler hourlyTimeoutHandler;
    // The tags given to the pending requests; the queue cancels by the tag object itself.
    private String requestTag;
    private String hourlyRequestTag;

    public WeatherDataLoader(WeatherListener listener) {
        this.listener = listener;
    }

    public WeatherDataLoader(RequestType requestType, WeatherListener listener) {
        this.listener = listener;
        this.requestType = requestType;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    /**
     * Lets a caller set or clear the busy flag directly; while it is set, fetchWeather refuses new
     * requests until a response or the cancel task clears it.
     */
    public void setRequesting(boolean requesting) {
        this.requesting = requesting;
    }

    /**
     * Request to get current weather data for the given lat, lng
     * Allow to user request if current time and latest time to request weather data over 15 minutes
     */
    public void requestWeatherIfStale15(double lat, double lng, long lastTimeUpdate) {
        DebugLog.loge("getWeatherData");
        // check if user check weather recently
        if (lastTimeUpdate <= 0 || (System.currentTimeMillis() - lastTimeUpdate) >= (900000)) {
            fetchWeather(lat, lng);
        } else {
            Log.d(getClass().getSimpleName(), "\nRETURN WHEN request lower 15 minutes:: " + "\nCurrent Time: "
                    + WeatherUtils.formatTimestamp(System.currentTimeMillis(), "HH:mm:ss")
                    + "\nUpdated Time: " + WeatherUtils.formatTimestamp(lastTimeUpdate, "HH:mm:ss"));

            if (listener != null) {
                listener.onError(requestType, -101, "");
            }
        }
    }

    /**
     * Request to get current weather data for the given lat, lng
     * Allow to user request if current time and latest time to request weather data over 30 minutes
     */
    public void requestWeatherIfStale30(double lat, double lng, long lastTimeUpdate) {
        // check if user check weather recently
        if (lastTimeUpdate <= 0 || (System.currentTimeMillis() - lastTimeUpdate) >= (1800000)) {
            // Reached when the last update is at least 1800000 ms, 30 minutes, old or was never
            // recorded; a 20-minute-old update gives 1200000 and goes to the else branch instead.
            fetchWeather(lat, lng);
        } else {
            Log.e(getClass().getSimpleName(), "\nRETURN WHEN request lower 30 minutes:: " + "\nCurrent Time: "
                    + WeatherUtils.formatTimestamp(System.currentTimeMillis(), "HH:mm:ss")
                    + "\nUpdated Time: " + WeatherUtils.formatTimestamp(lastTimeUpdate, "HH:mm:ss"));
            if (listener != null) {
                listener.onError(requestType, -101, "");
            }
        }
    }

    private void fetchWeather(double lat, double lng) {
        // A request already in flight makes this call fail at once through onError instead of
        // starting a second one.
        if (requesting) {
            if (listener != null) {
                listener.onError(requestType, -101, "");
            }
        } else {
            requesting = true;
            String apiUrl = UrlBuilder.buildForecastUrl(lat, lng);
            ApiRequester requester = new ApiRequester();
            // The tag joins a fixed prefix with the enum name, for example
            // GET_WEATHER_DATAWEATHER_REQUEST, and is kept so the cancel task can cancel by it.
            requestTag = "GET_WEATHER_DATA" + requestType.toString();
            requester.requestString(apiUrl, requestTag, true, new ResponseCallback() {

                @Override
                public void onResponse(boolean success, Object response) {
                    // Clearing the flag first means the cancel task finds nothing pending and does
                    // nothing if it fires later.
                    requesting = false;
                    if (success) {
                        String res = String.valueOf(response);
                        // A body counts as a forecast only when it contains both timezone and
                        // hourly; anything else, including an empty body, is reported as an error.
                        if (res != null && !res.isEmpty() && res.contains("timezone") && res.contains("hourly")) {
                            if (listener != null) {
                                listener.onSuccess(requestType, res, cityName);
                            }
                        } else {
                            if (listener != null) {
                                listener.onError(requestType, -101, "");
                            }
                        }
                    } else {
                        if(listener != null){
                            listener.onError(requestType, -101, "");
                        }
                    }
                }
            });

            if (timeoutHandler == null) {
                // Created on first use, so it binds to the Looper of the thread that makes the
                // first request.
                timeoutHandler = new Handler();
            }

            // cancel the request if it is still running after 10 seconds
            timeoutHandler.removeCallbacks(cancelWeatherTask);
            timeoutHandler.postDelayed(cancelWeatherTask, 10000);
        }
    }

    /**
     * Get hourly weather for the given time
     **/
    public void requestHourlyWeather(double lat, double lng, long timestamp) {
        if (hourlyRequesting) {
            if (listener != null) {
                listener.onError(hourlyRequestType, -101, "");
            }
        } else {
            hourlyRequesting = true;
            ApiRequester requester = new ApiRequester();
            String url = UrlBuilder.buildForecastHistoryUrl(lat, lng, timestamp);
            hourlyRequestTag = "GET_WEATHER_DATA" + hourlyRequestType.toString();
            requester.requestString(url, hourlyRequestTag, true, new ResponseCallback() {

                @Override
                public void onResponse(boolean success, Object response) {
                    hourlyRequesting = false;
                    if (success) {
                        String res = String.valueOf(response);
                        if (res != null && !res.isEmpty() && res.contains("timezone") && res.contains("hourly")) {
                            if (listener != null) {
                                // The extra argument carries the requested timestamp as decimal
                                // text, for example 1500000000.
                                listener.onSuccess(hourlyRequestType, res, String.valueOf(timestamp));
                            }
                        } else {
                            if (listener != null) {
                                listener.onError(hourlyRequestType, -101, "");
                            }
                        }
                    } else {
                        if(listener != null){
                            listener.onError(hourlyRequestType, -101, "");
                        }
                    }
                }
            });

            if (hourlyTimeoutHandler == null) {
                hourlyTimeoutHandler = new Handler();
            }

            hourlyTimeoutHandler.removeCallbacks(cancelHourlyWeatherTask);
            // Removing before posting restarts the single ten-second timer from the newest hourly
            // request.
            hourlyTimeoutHandler.postDelayed(cancelHourlyWeatherTask, 10000);
        }
    }

    /**
     * Runs ten seconds after the latest forecast request; if that request is still pending, it
     * clears the flag, cancels queued requests with its tag and reports failure.
     */
    Runnable cancelWeatherTask = new Runnable() {
        @Override
        public void run() {
            if (requesting) {
                DebugLog.loge("Cancel get weather data");
                requesting = false;
                BaseApplication.getInstance().getRequestQueue().cancelAll(requestTag);
                if (listener != null) {
                    listener.onError(requestType, -101, "");
                }
            }
        }
    };

    /**
     * The hourly counterpart, acting only on hourlyRequesting and hourlyRequestTag.
     */
    Runnable cancelHourlyWeatherTask = new Runnable() {
        @Override
        public void run() {
            if (hourlyRequesting) {
                DebugLog.loge("Cancel get weather data hourly");
                hourlyRequesting = false;
                BaseApplication.getInstance().getRequestQueue().cancelAll(hourlyRequestTag);
                if (listener != null) {
                    listener.onError(hourlyRequestType, -101, "");
                }
            }
        }
    };
}
