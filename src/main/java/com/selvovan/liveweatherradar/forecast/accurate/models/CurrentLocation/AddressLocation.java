package com.selvovan.liveweatherradar.forecast.accurate.models.CurrentLocation;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One geocoding result: the formatted address and its components.
 */
public class AddressLocation implements Serializable {
    /**
     * Filled by Gson from the reply key of the same name and read directly, with no getter.
     */
    public ArrayList<Components> address_components;
    private String formatted_address;

    public String getFormatted_address() {
        return formatted_address;
    }
}
