/*
 * Builds the request URLs for the network layer. buildIpFindUrl addresses the IP lookup service
 * directly. The other builders write a plain query of version, a numeric type, the app id and a
 * target request URL, pass it through WeatherUtils.encodePayload, and send the result as the
 * single param value to serviceUrl. Each logs the query before it is encoded.
 */
package com.selvovan.liveweatherradar.forecast.accurate.network;

import com.utility.DebugLog;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;

import java.text.DecimalFormat;

/**
 * Class support build url
 */
public class UrlBuilder {

    // The outside services' addresses: a run may point each at another host with a system property.
    public static String serviceUrl() {
        return System.getProperty("service.url", "https://service.example/api.php");
    }

    public static String ipFindUrl() {
        return System.getProperty("ipfind.url", "https://ipfind.co/me");
    }

    public static String moreAppsUrl() {
        return System.getProperty("moreapps.url", "http://catalog.example/moreapp.php");
    }

    public static String buildIpFindUrl(String apiKey) {
        // The key is appended as given, without encoding; for key abc the result is the lookup URL
        // followed by ?auth=abc.
        return ipFindUrl() + "?auth=" + apiKey;
    }

    public static String buildCurrentIpUrl() {
        StringBuilder strBuilder = new StringBuilder();
        // The type number differs per builder: 1 here, 4 for both geocode builders, 2 for the
        // forecast and 5 for the history request.
        strBuilder.append("version=1").append('&');
        strBuilder.append("type=1").append('&');
        strBuilder.append("app_id=").append("com.selvovan.liveweatherradar").append('&');
        strBuilder.append("request=");
        strBuilder.append("https://ipfind.co/me?auth=").append("TOH_KEY");
        // The target URL, with its own ? and & characters, is encoded together with the other
        // fields into one param value.
        String param = WeatherUtils.encodePayload(strBuilder.toString());
        DebugLog.logd("URL: " + strBuilder.toString());

        StringBuilder result = new StringBuilder();
        result.append(serviceUrl());
        result.append("?param=");
        result.append(param);

        // trim removes leading or trailing whitespace from the joined URL, including any at the
        // end of the encoded payload.
        return result.toString().trim();
    }

    public static String buildLatLngGeocodeUrl(double latitude, double longitude) {

        DecimalFormat df = new DecimalFormat("#.####");
        String strLatitude = df.format(latitude).replaceAll("\\,", ".");
        String strLongtitude = df.format(longitude).replaceAll("\\,", ".");
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("version=1").append('&');
        strBuilder.append("type=4").append('&');
        strBuilder.append("app_id=").append("com.selvovan.liveweatherradar").append('&');
        strBuilder.append("request=https://maps.googleapis.com/maps/api/geocode/json?");
        // Coordinates are appended as Java renders doubles: 10.5 and -20.25 give
        // latlng=10.5,-20.25, and a value such as 0.00001 renders as 1.0E-5.
        strBuilder.append("latlng=").append(latitude).append(",").append(longitude).append("&key=TOH_KEY");
        String param = WeatherUtils.encodePayload(strBuilder.toString());
        DebugLog.logd("URL: " + strBuilder.toString());

        StringBuilder result = new StringBuilder();
        result.append(serviceUrl());
        result.append("?param=");
        result.append(param);

        return result.toString().trim();
    }

    public static String buildAddressGeocodeUrl(String address) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("version=1").append('&');
        strBuilder.append("type=4").append('&');
        strBuilder.append("app_id=").append("com.selvovan.liveweatherradar").append('&');
        strBuilder.append("request=https://maps.googleapis.com/maps/api/geocode/json?");
        // The address goes through WeatherUtils.urlEncode before joining the inner query, unlike
        // the coordinates used by the other builders.
        strBuilder.append("address=").append(WeatherUtils.urlEncode(address)).append("&key=TOH_KEY");
        String param = WeatherUtils.encodePayload(strBuilder.toString());
        DebugLog.logd("URL: " + strBuilder.toString());

        StringBuilder result = new StringBuilder();
        result.append(serviceUrl());
        result.append("?param=");
        result.append(param);

        return result.toString().trim();
    }

    public static String buildForecastUrl(double latitude, double longitude) {
        DecimalFormat df = new DecimalFormat("#.00");
        String strLatitude = df.format(latitude).replaceAll("\\,", ".");
        String strLongtitude = df.format(longitude).replaceAll("\\,", ".");
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("version=1").append('&');
        strBuilder.append("type=2").append('&');
        strBuilder.append("app_id=").append("com.selvovan.liveweatherradar").append('&');
        strBuilder.append("request=https://api.forecast.io/forecast/TOH_KEY/");
        // Appends latitude,longitude as the last path segment, for example 10.5,-20.25.
        strBuilder.append(latitude).append(",").append(longitude);
        String param = WeatherUtils.encodePayload(strBuilder.toString());
        DebugLog.logd("URL: " + strBuilder.toString());

        StringBuilder result = new StringBuilder();
        result.append(serviceUrl());
        result.append("?param=");
        result.append(param);

        return result.toString().trim();
    }

    public static String buildForecastHistoryUrl(double latitude, double longitude, long timestamp) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append("version=1").append('&');
        strBuilder.append("type=5").append('&');
        strBuilder.append("app_id=").append("com.selvovan.liveweatherradar").append('&');
        strBuilder.append("request=https://api.forecast.io/forecast/TOH_KEY/");
        // Adds the timestamp as a third value, for example 10.5,-20.25,1500000000; it is appended
        // as passed, without unit conversion.
        strBuilder.append(latitude).append(",").append(longitude).append(",").append(timestamp);
        String param = WeatherUtils.encodePayload(strBuilder.toString());
        DebugLog.logd("URL: " + strBuilder.toString());

        StringBuilder result = new StringBuilder();
        result.append(serviceUrl());
        result.append("?param=");
        result.append(param);

        return result.toString().trim();
    }
}
