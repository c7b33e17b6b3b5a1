/*
 * Lists five wind speed units, each holding a value equal to its constant name, so Kmh.toString()
 * gives "Kmh" as used by AppSettings.
 */
package com.selvovan.liveweatherradar.forecast.accurate.models;

import android.content.Context;

import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum WindSpeed {
    Mph("Mph"),
    Kmh("Kmh"),
    Ms("Ms"),
    Knot("Knot"),
    Fts("Fts");

    protected String value;

    public String getValue() {
        return value;
    }

    WindSpeed(String value) {
        this.value = value;
    }

    /**
     * Labels follow declaration order, so index equals ordinal: 0 is Mph and 4 is Fts.
     */
    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for (WindSpeed windSpeed : values()) {
            list.add(WeatherUtils.getWindSpeedUnitLabel(context, windSpeed));
        }
        return list;
    }
}
