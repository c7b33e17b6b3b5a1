/*
 * A plain holder for a named component with long and short names and a list of type strings, all
 * empty rather than null by default.
 */
package com.selvovan.liveweatherradar.forecast.accurate.models.CurrentLocation;

import java.util.ArrayList;

public class Components {
    public String long_name = "";
    public String short_name = "";
    public ArrayList<String> types = new ArrayList<>();
}
