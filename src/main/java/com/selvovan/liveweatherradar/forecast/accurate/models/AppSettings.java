/*
 * A plain holder for a temperature unit string and a wind speed unit string. The only constructor
 * overwrites both defaults.
 */
package com.selvovan.liveweatherradar.forecast.accurate.models;

public class AppSettings {
    public String temperature = "C";
    public  String windSpeed = WindSpeed.Kmh.toString();

    public AppSettings(String temperature, String windSpeed) {
        this.temperature = temperature;
        this.windSpeed = windSpeed;
    }
}
