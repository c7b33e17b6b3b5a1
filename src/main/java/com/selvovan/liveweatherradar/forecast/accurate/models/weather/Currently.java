/*
 * Holds the current-conditions block of a forecast reply, filled from JSON whose keys equal these
 * field names and then only read through getters. DataHour extends it, so these fields and getters
 * also serve each hourly entry. Number fields missing from the JSON stay 0, and summary starts as
 * "".
 */
package com.selvovan.liveweatherradar.forecast.accurate.models.weather;

import java.io.Serializable;

/**
 * The "currently" block. Values are in Dark Sky "us" units: °F, mph, in/h, hPa; time is in
 * seconds. precipProbability is read as text.
 */
public class Currently implements Serializable {
    /**
     * Seconds, not milliseconds: multiply by 1000 for Java time, so 1,500,000,000 becomes
     * 1,500,000,000,000 ms.
     */
    private long time;
    /**
     * Starts as "" so it is not null unless a value replaces it.
     */
    private String summary = "";
    private String icon;
    private double precipIntensity;
    /**
     * Kept as text, so callers must parse it before doing arithmetic; it is null when the key is
     * absent.
     */
    private String precipProbability;
    private String precipType;
    private double temperature;
    private double apparentTemperature;
    private double dewPoint;
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
    /**
     * The only float field; the others are doubles.
     */
    private float uvIndex;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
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

    public double getTemperature() {
        return temperature;
    }

    public double getApparentTemperature() {
        return apparentTemperature;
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
}
