/*
 * Stores GeoPlace objects and seeds the city tables. Geo places live in one JSON object in the
 * shared preference "GEO_PLACES", keyed by the text "latitude,longitude". saveGeoPlace adds
 * entries on a background thread, and getGeoPlace reads them synchronously. City data arrives as a
 * single string of records separated by "[dev]", with the fields of each record split on ';'.
 * saveFamousCities and saveLocalCities parse that string off the main thread and insert the cities
 * through ApplicationModules. loadLocalCitiesIfNeeded starts the local import only for a supported
 * country whose table is empty.
 */
package com.selvovan.liveweatherradar.forecast.accurate.helpers;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.selvovan.liveweatherradar.forecast.accurate.database.ApplicationModules;
import com.selvovan.liveweatherradar.forecast.accurate.models.FamousCity;
import com.selvovan.liveweatherradar.forecast.accurate.models.GeoPlace;
import com.selvovan.liveweatherradar.forecast.accurate.models.LocalCity;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PlaceStore {

    public static void saveGeoPlace(final Context context, final GeoPlace place) {
        // Reads, changes and writes back the whole preference string. A key that is already
        // present is left alone, so a later place with the same coordinates never replaces the
        // first one.
        Observable.create((ObservableOnSubscribe<Object>) e -> {
                    JSONObject places;
                    String strPlaceJson = SharedPreference.getString(context, "GEO_PLACES", "{}");
                    try {
                        places = new JSONObject(strPlaceJson);
                        StringBuilder builder = new StringBuilder();
                        // The key is built from the doubles, so latitude 10.0 and longitude -3.5
                        // give "10.0,-3.5"; getGeoPlace must be given strings in exactly that
                        // form.
                        builder.append(place.latitude).append(",")
                                .append(place.longitude);
                        if (!places.has(builder.toString().trim())) {
                            Gson gson = new Gson();
                            String json = gson.toJson(place);
                            // The Gson output is parsed again into a JSONObject so it nests as an
                            // object inside the map rather than as a quoted string.
                            JSONObject jResponse = new JSONObject(json);
                            DebugLog.loge("Save Place:\n" + jResponse.toString());
                            places.put(builder.toString().trim(), jResponse);
                            SharedPreference.setString(context, "GEO_PLACES", places.toString());
                        }
                        e.onNext(true);
                    } catch (Exception ex) {
                        DebugLog.loge(ex);
                        e.onError(ex);
                    }
                    e.onComplete();
                }

        ).subscribeOn(Schedulers.single()) // one save at a time, so none writes over another's place
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((ignored -> {
                }));
    }

    /**
     * Get geo place from Local data->
     *
     * @param context
     * @param lat
     * @param lng
     */
    public static GeoPlace getGeoPlace(Context context, String lat, String lng) {
        // Returns null when the key is absent or the stored JSON cannot be parsed; exceptions are
        // logged, not thrown. The lookup is by exact text, so "10" and "-3.5" miss an entry saved
        // as "10.0,-3.5".
        GeoPlace place = null;
        StringBuilder builder = new StringBuilder();
        String strPlaceJson = SharedPreference.getString(context, "GEO_PLACES", "{}");
        builder.append(lat).append(",")
                .append(lng);
        try {
            JSONObject data = new JSONObject(strPlaceJson);
            if (data.has(builder.toString().trim())) {
                JSONObject jResponse = data.getJSONObject(builder.toString().trim());
                // The anonymous TypeToken subclass captures GeoPlace as a reflective Type for
                // Gson.
                Type type = new TypeToken<GeoPlace>() {
                }.getType();


                place = (new Gson()).fromJson(String.valueOf(jResponse), type);
                DebugLog.loge("Get Place:\n" + jResponse);
            }

        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return place;
    }

    /**
     * Runs the import only when countryName matches one of CountryData.supportedCountryNames,
     * ignoring case, and the local city table is null or empty, so calls after a finished import
     * do nothing. The insert itself is asynchronous, so the table can still be empty when this
     * returns. A null context or an empty name does nothing, and any exception is logged.
     */
    public static void loadLocalCitiesIfNeeded(Context context, String countryName) {
        try {
            if (context != null && countryName != null && !countryName.isEmpty()) {
                for (int i = 0; i < CountryData.supportedCountryNames.length; i++) {
                    if (CountryData.supportedCountryNames[i].equalsIgnoreCase(countryName)) {
                        List<LocalCity> localCities = ApplicationModules.getInstance().getLocalCities(context);
                        if (localCities == null || localCities.isEmpty()) {
                            // The asset is read on the calling thread; only parsing and insertion
                            // move to the io scheduler.
                            String strData = WeatherUtils.readCityAsset(context, countryName);
                            saveLocalCities(context, strData);
                        }
                        // Stops at the first matching name; the comparison ignores case.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Each record's fields are split on ';' and their quotes are stripped: index 1 is the country,
     * 2 the city, 3 the latitude and 4 the longitude, and index 0 is not used. For example, fields
     * 0, "France", "Paris", "48.85", "2.35" become the address "Paris, France" at 48.85, 2.35.
     */
    public static void saveFamousCities(final Context context, final String strData) {
        Observable.create((ObservableOnSubscribe<Object>) e -> {

                    try {
                        DebugLog.logd("insertFamousCities: \n" + strData);
                        if (context != null && strData != null && !strData.isEmpty()) {
                            // The regex \[dev\] splits on the literal text "[dev]".
                            final String[] arrInfo = strData.split("\\" + "[dev\\]");
                            List<FamousCity> cityList = new ArrayList<>();
                            for (int i = 0; i < arrInfo.length; i++) {
                                // Only a NumberFormatException skips a single record. A record
                                // with fewer than five fields throws
                                // ArrayIndexOutOfBoundsException, which reaches the outer catch
                                // and drops the whole batch before any insert.
                                try {

                                    String[] arrCity = arrInfo[i].split("\\;");
                                    String country = arrCity[1].replaceAll("\"", "");
                                    String city = arrCity[2].replaceAll("\"", "");
                                    String addr = city + ", " + country;
                                    double lat = Double.parseDouble(arrCity[3].replaceAll("\"", ""));
                                    double lng = Double.parseDouble(arrCity[4].replaceAll("\"", ""));

                                    // When city and country are the same text, the address is just
                                    // the country, e.g. "Singapore" rather than "Singapore,
                                    // Singapore".
                                    if (city.equals(country))
                                        addr = country;


                                    FamousCity lc = new FamousCity();
                                    lc.address_name = addr;
                                    // search_name holds the address with diacritics removed by
                                    // WeatherUtils, kept beside the display form.
                                    lc.search_name = WeatherUtils.removeDiacritics(addr);
                                    lc.city_name = city;
                                    lc.country_name = country;
                                    lc.latitude = lat;
                                    lc.longitude = lng;

                                    cityList.add(lc);
                                } catch (NumberFormatException ex) {
                                    DebugLog.loge(ex);
                                }
                            }

                            // All parsed cities are inserted in one call after the loop; if no
                            // record parsed, an empty list is still passed.
                            ApplicationModules.getInstance().insertFamousCity(context, cityList);
                        }
                        e.onNext(true);
                    } catch (Exception ex) {
                        DebugLog.loge(ex);
                        e.onError(ex);
                    }
                    e.onComplete();
                }

        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((ignored -> {
                }));
    }

    /**
     * Uses the same record format and failure rules as saveFamousCities, but the address is always
     * "city, country" and rows go through insertLocalCities.
     */
    public static void saveLocalCities(final Context context, final String strData) {
        Observable.create((ObservableOnSubscribe<Object>) e -> {

                    try {
                        if (context != null && strData != null && !strData.isEmpty()) {
                            final String[] arrInfo = strData.split("\\" + "[dev\\]");
                            List<LocalCity> cityList = new ArrayList<>();
                            for (int i = 0; i < arrInfo.length; i++) {
                                try {

                                    String[] arrCity = arrInfo[i].split("\\;");
                                    String country = arrCity[1].replaceAll("\"", "");
                                    String city = arrCity[2].replaceAll("\"", "");
                                    String addr = city + ", " + country;
                                    double lat = Double.parseDouble(arrCity[3].replaceAll("\"", ""));
                                    double lng = Double.parseDouble(arrCity[4].replaceAll("\"", ""));


                                    LocalCity lc = new LocalCity();
                                    lc.address_name = addr;
                                    lc.search_name = WeatherUtils.removeDiacritics(addr);
                                    lc.city_name = city;
                                    lc.country_name = country;
                                    lc.latitude = lat;
                                    lc.longitude = lng;

                                    cityList.add(lc);
                                } catch (NumberFormatException ex) {
                                    DebugLog.loge(ex);
                                }
                            }

                            ApplicationModules.getInstance().insertLocalCities(context, cityList);
                        }
                        e.onNext(true);
                    } catch (Exception ex) {
                        DebugLog.loge(ex);
                        e.onError(ex);
                    }
                    e.onComplete();
                }

        ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((ignored -> {
                }));
    }
}
