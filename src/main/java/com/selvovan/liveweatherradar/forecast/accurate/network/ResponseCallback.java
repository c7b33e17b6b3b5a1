package com.selvovan.liveweatherradar.forecast.accurate.network;

/**
 * Callback when finish loading response from the web
 */
public interface ResponseCallback {

    /**
     * Callers read response through String.valueOf, so it may be any object.
     */
    void onResponse(boolean success, Object response);
}
