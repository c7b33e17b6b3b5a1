/*
 * Callback for network results, each call carrying the RequestType it answers.
 */
package com.selvovan.liveweatherradar.forecast.accurate.network;

public interface WeatherListener {

    void onSuccess(RequestType requestType, String data, String extra);

    void onError(RequestType requestType, int code, String message);
}
