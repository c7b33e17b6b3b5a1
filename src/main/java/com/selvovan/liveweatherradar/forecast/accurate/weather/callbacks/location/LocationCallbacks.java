package com.selvovan.liveweatherradar.forecast.accurate.weather.callbacks.location;

/**
 * Location and address change callbacks. Every method has an empty default.
 */
public interface LocationCallbacks {

    default void onLocationChanged() {
    }

    default void onAddressChanged() {
    }
}
