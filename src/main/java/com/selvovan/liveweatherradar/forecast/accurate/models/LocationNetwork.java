package com.selvovan.liveweatherradar.forecast.accurate.models;

import java.io.Serializable;

/**
 * The IP location reply (ipfind JSON). country is the country name, country_code the ISO code.
 */
public class LocationNetwork implements Serializable {
    /**
     * Public with no getter. A missing latitude or longitude reads as 0.
     */
    public String country_code;
    private String country;
    private String city;
    private double latitude;
    private double longitude;

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
