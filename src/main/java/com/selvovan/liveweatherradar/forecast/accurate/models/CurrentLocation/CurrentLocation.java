/*
 * A serializable wrapper around a list of AddressLocation results. The package-private field stays
 * null until setResults assigns it, so readers must check for null.
 */
package com.selvovan.liveweatherradar.forecast.accurate.models.CurrentLocation;

import java.io.Serializable;
import java.util.ArrayList;

public class CurrentLocation implements Serializable {
    ArrayList<AddressLocation> results;

    public ArrayList<AddressLocation> getResults() {
        return results;
    }

    public void setResults(ArrayList<AddressLocation> results) {
        this.results = results;
    }
}
