/*
 * Lists four pressure units, each holding a string value equal to its constant name.
 */
package com.selvovan.liveweatherradar.forecast.accurate.models;

import android.content.Context;

import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Pressure {
    mmHg("mmHg"),
    inHg("inHg"),
    hPa("hPa"),
    mbar("mbar");

    protected String value;

    public String getValue() {
        return value;
    }

    Pressure(String value) {
        this.value = value;
    }

    /**
     * Each constant is mapped to its WeatherUtils label in declaration order, so list index equals
     * ordinal; for example, position 2 holds the hPa label.
     */
    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for (Pressure pressure : values()) {
            list.add(WeatherUtils.getPressureUnitLabel(context, pressure));
        }
        return list;
    }
}
