package com.selvovan.liveweatherradar.forecast.accurate.weather.callbacks.permission;

/**
 * Marks a screen that takes part in runtime permission requests. It declares no callbacks of its
 * own.
 */
public interface PermissionCallbacks {
}
