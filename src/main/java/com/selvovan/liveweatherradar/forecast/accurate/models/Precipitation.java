/*
 * Lists precipitation units, each holding a string value equal to its constant name.
 */
package com.selvovan.liveweatherradar.forecast.accurate.models;

import android.content.Context;

import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Precipitation {
    mm("mm"),
    in("in");

    protected String value;

    public String getValue() {
        return value;
    }

    Precipitation(String value) {
        this.value = value;
    }

    /**
     * Labels come from WeatherUtils in declaration order, so list index equals ordinal: index 0 is
     * the mm label and index 1 is the in label.
     */
    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for (Precipitation precipitation : values()) {
            list.add(WeatherUtils.getPrecipitationUnitLabel(context, precipitation));
        }
        return list;
    }
}
