package com.selvovan.liveweatherradar.forecast.accurate.models.weather;

import java.io.Serializable;

/**
 * A Dark Sky forecast reply. Field names equal the JSON keys. updatedTime and addressFormatted
 * are kept by the app and go into the cached JSON with the rest.
 */
public class WeatherEntity implements Serializable {
    private String timezone;
    /**
     * Read as text, so it needs parsing before use as a number.
     */
    private String offset;
    private Currently currently;
    private Hourly hourly;
    private Daily daily;
    /**
     * 0 until the app sets it.
     */
    private long updatedTime;
    /**
     * Null until the app sets it. It is stored alongside the forecast in the cached JSON.
     */
    private String addressFormatted;

    public String getTimezone() {
        return timezone;
    }

    public String getOffset() {
        return offset;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public Daily getDaily() {
        return daily;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public String getAddressFormatted() {
        return addressFormatted;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }
}
