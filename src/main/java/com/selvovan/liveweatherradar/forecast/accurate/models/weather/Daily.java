package com.selvovan.liveweatherradar.forecast.accurate.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The "daily" block of a forecast reply.
 */
public class Daily implements Serializable {
    /**
     * Null when the reply has no daily block or that block has no data array.
     */
    private ArrayList<DataDay> data;

    public ArrayList<DataDay> getData() {
        return data;
    }
}
