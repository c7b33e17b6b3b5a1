package com.selvovan.liveweatherradar.forecast.accurate.weather.callbacks.lifecycle;

/**
 * Shown/hidden callbacks of a page or screen. Every method has an empty default.
 * onStart/onStop are not here, because activities implement this type and their own versions are
 * protected; they live in StateListener.
 */
public interface LifecycleCallbacks {

    default void onShow() {
    }

    default void onHide() {
    }
}
