/*
 * A serializable city record with address, search, city and country names, coordinates and a
 * selection flag. Strings default to empty, coordinates to 0 and the flag to false.
 */
package com.selvovan.liveweatherradar.forecast.accurate.models;

import java.io.Serializable;

public class FamousCity implements Serializable {
    public String address_name = "";
    public String search_name = "";
    public String city_name = "";
    public String country_name = "";
    public double latitude = 0;
    public double longitude = 0;
    public boolean selected = false;
}
