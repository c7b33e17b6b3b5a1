/*
 * A serializable address with an id, a formatted address, country and city names, a geometry and
 * two boolean flags. The no-argument constructor leaves the formatted address and geometry null
 * and the id at 0. The two-argument constructor sets only the formatted address and the ad-view
 * flag, so callers reading getGeometry must expect null.
 */
package com.selvovan.liveweatherradar.forecast.accurate.models.Location;

import java.io.Serializable;

public class Address implements Serializable {
    private boolean isAdView = false;
    public Address() {
    }

    public Address(final String formatted_address, boolean isAdView) {
        this.formatted_address = formatted_address;
        this.isAdView = isAdView;
    }

    public boolean isCurrentAddress = false;

    private int id;
    private String formatted_address;
    public String country = "";
    public String city = "";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isAdView() {
        return isAdView;
    }

    public void setAdView(boolean adView) {
        isAdView = adView;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    private Geometry geometry;

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }
}
