package com.selvovan.liveweatherradar.forecast.accurate.models.Location;

import java.io.Serializable;

/**
 * A latitude and longitude pair, as in a geocoding "geometry.location".
 */
public class Location implements Serializable {
    /**
     * Taken from the keys lat and lng. A missing key reads as 0.0 rather than failing.
     */
    private double lat;
    private double lng;

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
