package com.selvovan.liveweatherradar.forecast.accurate.network;

/**
 * Type of request for receive response from listener
 *
 */
public enum RequestType {
    /**
     * Tells a listener which request a result or an error belongs to.
     */
    ADDRESS_DETAILS,
    WEATHER_REQUEST,
    WEATHER_REQUEST_HOURLY,
    LOCATION_REQUEST,
    CURRENT_LOCATION_IP,
    LOCK_WEATHER,
    NOTIFI_WEATHER,
    WIDGET_WEATHER,
    NOTIFI_TEMP_WEATHER;
}
