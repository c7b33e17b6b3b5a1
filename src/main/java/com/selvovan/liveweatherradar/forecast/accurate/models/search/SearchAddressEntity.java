/*
 * One serializable search hit with address and country names that default to empty and coordinates
 * that default to 0.
 */
package com.selvovan.liveweatherradar.forecast.accurate.models.search;

import java.io.Serializable;

public class SearchAddressEntity implements Serializable {
    public String address_name = "";
    public String country_name = "";
    public double latitude = 0;
    public double longitude = 0;
}
