package com.selvovan.liveweatherradar.forecast.accurate.weather.callbacks.dialog;

/**
 * Loading-dialog callbacks. Every method has an empty default, so implementers override only what
 * they show.
 */
public interface DialogCallbacks {

    default void showLoading() {
    }

    default void hideLoading() {
    }
}
