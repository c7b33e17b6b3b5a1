/*
 * Holds one day of the forecast's daily list, filled from JSON whose keys equal these field names
 * and then only read through getters. Unlike Currently it carries a temperature range and sun and
 * moon times, and it has only the maximum apparent temperature. Number fields missing from the
 * JSON stay 0, and summary starts as "".
 */
package com.selvovan.liveweatherradar.forecast.accurate.models.weather;

import java.io.Serializable;

/**
 * One entry of "daily.data". Same units as Currently; sunrise and sunset are in seconds and
 * moonPhase (0..1) is read as text.
 */
public class DataDay implements Serializable {
    /**
     * Seconds on the same scale as sunriseTime and sunsetTime; multiply by 1000 for Java
     * milliseconds.
     */
    private long time;
    private String summary = "";
    private String icon;
    /**
     * Differences between these times give day length in seconds, e.g. sunset 64,800 minus sunrise
     * 21,600 gives 43,200, which is 12 hours.
     */
    private long sunriseTime;
    private long sunsetTime;
    /**
     * Text, so a caller must parse it before use, e.g. "0.5" to 0.5; it is null when the key is
     * absent.
     */
    private String moonPhase;
    private double precipIntensity;
    /**
     * Also text, as in Currently; null when absent.
     */
    private String precipProbability;
    private String precipType;
    /**
     * Minimum and maximum are read separately; neither is derived from the other or from the
     * hourly data.
     */
    private double temperatureMin;
    private double temperatureMax;
    /**
     * There is no matching apparent minimum field, so only the maximum is available.
     */
    private double apparentTemperatureMax;
    private double dewPoint;
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
    /**
     * A float like Currently's, unlike the other doubles here.
     */
    private float uvIndex;
    private double ozone;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public String getMoonPhase() {
        return moonPhase;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public String getPrecipProbability() {
        return precipProbability;
    }

    public String getPrecipType() {
        return precipType;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getApparentTemperatureMax() {
        return apparentTemperatureMax;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getWindBearing() {
        return windBearing;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public float getUvIndex() {
        return uvIndex;
    }

    public double getOzone() {
        return ozone;
    }
}
