package com.selvovan.liveweatherradar.forecast.accurate.weather.callbacks.ads;

/**
 * Marks a screen that hosts ad views. It declares no callbacks of its own.
 */
public interface AdCallbacks {
}
