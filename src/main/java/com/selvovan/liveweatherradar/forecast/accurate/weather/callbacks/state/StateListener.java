package com.selvovan.liveweatherradar.forecast.accurate.weather.callbacks.state;

/**
 * Settings and state callbacks, sent by the registries in FeedbackConfig to every registered
 * listener. Every method has an empty default.
 */
public interface StateListener {

    /** The temperature unit changed (FeedbackConfig.EventBusRegistry). */
    default void onTemperatureUnitChanged() {
    }

    /** The 12/24-hour time format changed (FeedbackConfig.IconCache). */
    default void onTimeFormatChanged() {
    }

    /** The shown clock should be redrawn: minute tick or time format change (FeedbackConfig.IconCache). */
    default void updateTime() {
    }

    /** A display unit or the date format changed (ThemeListener, ForecastCache). */
    default void onDisplaySettingsChanged() {
    }

    /** The date format changed. */
    default void refreshDate() {
    }

    /** The wind speed unit changed. */
    default void refreshWind() {
    }

    /** The pressure unit changed. */
    default void refreshPressure() {
    }

    /** The precipitation unit changed. */
    default void refreshPrecipitation() {
    }

    /** The background image setting changed (FeedbackConfig.ForecastScheduler). */
    default void onBackgroundChanged() {
    }

    default void onNetworkAvailable() {
    }

    default void onNetworkLost() {
    }

    default void onStart() {
    }

    default void onStop() {
    }
}
