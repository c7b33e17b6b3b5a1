package com.selvovan.liveweatherradar.forecast.accurate.weather.indicator;

/**
 * Touch and unlock events from the lock-screen pages to the lock-screen host.
 */
public interface LockIndicator {

    /** Dismiss the lock screen. */
    void unlock();

    /** The unlock bar is touched: the host must not take the gesture as a swipe. */
    void onUnlockBarTouch();

    /** The hour list is touched: the host pager must not take the gesture as a page change. */
    void onHourListTouch();
}
