package com.selvovan.liveweatherradar.forecast.accurate.models.weather;

/**
 * One entry of "hourly.data": the fields of Currently, in the same units, plus ozone.
 */
public class DataHour extends Currently {
    /**
     * Present only on hourly entries. Currently itself has no ozone.
     */
    private double ozone;

    public double getOzone() {
        return ozone;
    }
}
