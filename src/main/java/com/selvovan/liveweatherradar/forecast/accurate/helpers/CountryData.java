package com.selvovan.liveweatherradar.forecast.accurate.helpers;

/**
 * Constants only. A country entry and its asset file must be renamed together. The order of
 * datePatterns decides which pattern wins when several parse the same text.
 */
public interface CountryData {
    /**
     * Country names as the IP lookup reports them (compared ignoring case). Each one also names
     * the bundled city list assets/cities/<name>.txt.
     */
    String[] supportedCountryNames = { "United States", "United Kingdom", "Canada", "Australia",
            "India", "Germany", "France", "Vietnam" };

    /**
     * Date patterns offered in the unit settings, after the System entry.
     */
    String[] DATE_FORMATS = { "dd/MM/yyyy", "MM/dd/yyyy", "yyyy/MM/dd", "dd-MM-yyyy", "MM-dd-yyyy",
            "yyyy-MM-dd", "dd.MM.yyyy", "EEE, dd MMM yyyy", "EEE, MMM dd yyyy" };

    /**
     * Patterns tried, in order, to recognise the system date format.
     */
    String[] datePatterns = { "dd/MM/yyyy", "MM/dd/yyyy", "yyyy/MM/dd", "dd-MM-yyyy", "MM-dd-yyyy",
            "yyyy-MM-dd", "dd.MM.yyyy", "d/M/yyyy", "M/d/yyyy", "d/M/yy", "M/d/yy", "dd/MM/yy",
            "MM/dd/yy", "yy-MM-dd", "d.M.yyyy", "d MMM yyyy", "MMM d, yyyy", "dd MMM yyyy",
            "MMM dd, yyyy" };
}
