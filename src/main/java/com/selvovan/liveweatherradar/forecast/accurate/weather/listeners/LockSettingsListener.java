package com.selvovan.liveweatherradar.forecast.accurate.weather.listeners;

/**
 * Told when the lock screen is switched on or off; source names where the change came from.
 */
public interface LockSettingsListener {

    void onLockStateChanged(boolean enabled, String source);
}
