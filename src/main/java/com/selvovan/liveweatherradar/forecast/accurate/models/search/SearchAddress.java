/*
 * A serializable search result that pairs a key string with a results list. The list stays null
 * until it is assigned.
 */
package com.selvovan.liveweatherradar.forecast.accurate.models.search;

import java.io.Serializable;
import java.util.List;

public class SearchAddress implements Serializable {
    public String key = "";
    public List<SearchAddressEntity> results;

}
