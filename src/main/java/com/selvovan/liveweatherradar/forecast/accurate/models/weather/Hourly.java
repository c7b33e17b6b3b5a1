package com.selvovan.liveweatherradar.forecast.accurate.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The "hourly" block of a forecast reply.
 */
public class Hourly implements Serializable {
    /**
     * Null when the reply has no hourly block or that block has no data array.
     */
    private ArrayList<DataHour> data;

    public ArrayList<DataHour> getData() {
        return data;
    }
}
