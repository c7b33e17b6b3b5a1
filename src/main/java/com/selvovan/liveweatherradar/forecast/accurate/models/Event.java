/*
 * Has a single constant, used as a signal that the weather news status changed.
 */
package com.selvovan.liveweatherradar.forecast.accurate.models;

public enum Event {
    WEATHER_NEWS_STATUS_CHANGED
}
