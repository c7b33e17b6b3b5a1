package com.selvovan.liveweatherradar.forecast.accurate.helpers;

public interface CountryCodes {
    /**
     * Codes are ISO 3166 alpha-2 in upper case; callers compare against these values.
     */
    String[] fahrenheitCountryCodes = { "BS", "BZ", "KY", "PW", "US" };

    /**
     * Countries whose stored defaults use imperial units; the list differs from the Fahrenheit
     * one.
     */
    String[] imperialCountryCodes = { "GB", "US", "WS",    /* Samoa */
            "BS",    /* Bahamas */
            "BZ",    /* Belize */
            "VG",    /* British Virgin Islands */
            "VI",    /* U.S. Virgin Islands */
            "KY",    /* Cayman Islands */
            "DM",    /* Dominica */
            "DO",    /* Dominican Republic */
            "GD",    /* Grenada */
            "MM",    /* Myanmar(Burma) */
    };
}
