package com.selvovan.liveweatherradar.forecast.accurate.models.Location;

import java.io.Serializable;

/**
 * Holds the coordinates of a place, as in a geocoding "geometry".
 */
public class Geometry implements Serializable {
    /**
     * Gson fills this field directly. It stays null when the JSON has no location.
     */
    private Location location;

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
