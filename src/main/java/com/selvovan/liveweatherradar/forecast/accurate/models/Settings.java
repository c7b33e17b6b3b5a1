package com.selvovan.liveweatherradar.forecast.accurate.models;

import java.io.Serializable;

/**
 * User display preferences. Every flag defaults to false: 24-hour time, Celsius, and lock screen
 * and notifications off.
 */
public class Settings implements Serializable {
    public boolean isTimeFormat12 = false; //time format
    public boolean isTemperatureF = false; //temperature
    public boolean isLockScreen = false; //is lockScreen
    public boolean isDailyNotification = false; //daily news notification
    public boolean isOngoingNotification = false; //ongoing notification
}
