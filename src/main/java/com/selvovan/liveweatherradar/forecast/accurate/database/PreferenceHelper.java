/*
 * Reads and writes the app's settings in one private shared-preferences file, storing every value
 * as a string. The typed getters parse that string back, each with its own default: false for
 * booleans, 0 or a given value for ints, null or Gson-built objects for JSON. Writes go through
 * apply, so a later read in the same process already sees the new value while the disk write
 * finishes in the background.
 */
package com.selvovan.liveweatherradar.forecast.accurate.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.selvovan.liveweatherradar.forecast.accurate.d.radar.RadarHelper;

import java.lang.reflect.Type;

/**
 * Static access to the app's shared preferences. Every value is kept as text, so a key written as
 * a boolean can be read as a string and the other way round ("true"/"false").
 */
public class PreferenceHelper {
    /**
     * A separate file from the one Preference keeps saved places in, so keys here cannot collide
     * with its address list.
     */
    private static final String PREFS_NAME = "com.selvovan.liveweatherradar.PREFERENCE_HELPER";
    private static final String KEY_API_KEY_FIND_LOCATION = "KEY_API_KEY_FIND_LOCATION";
    private static final String KEY_RADAR_TYPE = "KEY_RADAR_TYPE";
    /**
     * ServiceLockScreen reads the same string directly, so the two must stay equal.
     */
    private static final String KEY_LOCK_SCREEN = "KEY_LOCK_SCREEN";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String getValue(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    private static void setValue(Context context, String key, String value) {
        // apply updates memory at once and writes to disk asynchronously; it reports no failure.
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Null when the key was never saved.
     */
    public static String getStringKey(String key, Context context) {
        return getValue(context, key);
    }

    public static void saveStringSPR(String key, String value, Context context) {
        setValue(context, key, value);
    }

    public static boolean getBooleanSPR(String key, Context context) {
        // parseBoolean returns true only for "true" in any letter case; a missing key (null) or
        // any other text gives false.
        return Boolean.parseBoolean(getValue(context, key));
    }

    public static void saveBooleanSPR(String key, boolean value, Context context) {
        setValue(context, key, String.valueOf(value));
    }

    public static int getIntSPR(String key, Context context) {
        // A missing or non-numeric value reads as 0.
        return getInt(context, key, 0);
    }

    public static void saveIntSPR(String key, int value, Context context) {
        setInt(context, key, value);
    }

    /**
     * The stored JSON read back as the given type; null when nothing is stored.
     */
    public static Object getObjectSPR(String key, Type type, Context context) {
        String json = getValue(context, key);
        if (json == null) return null;
        // The type must match what saveObjectSPR wrote for this key, e.g. a TypeToken type for a
        // generic list.
        return new Gson().fromJson(json, type);
    }

    public static void saveObjectSPR(Object object, String key, Context context) {
        setValue(context, key, new Gson().toJson(object));
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        String value = getValue(context, key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        setValue(context, key, String.valueOf(value));
    }

    public static int getInt(Context context, String key, int defaultValue) {
        try {
            String value = getValue(context, key);
            // "42" gives 42, while a value stored as "true" or "abc" gives defaultValue through
            // the catch below.
            return value == null ? defaultValue : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static void setInt(Context context, String key, int value) {
        setValue(context, key, String.valueOf(value));
    }

    public static boolean isLockScreenEnable(Context context) {
        // False until the setting has been saved as true.
        return getBooleanSPR(KEY_LOCK_SCREEN, context);
    }

    /**
     * "" when no key has been saved yet.
     */
    public static String getApiKeyFindLocation(Context context) {
        String value = getValue(context, KEY_API_KEY_FIND_LOCATION);
        return value == null ? "" : value;
    }

    public static void saveApiKeyFindLocation(Context context, String apiKey) {
        setValue(context, KEY_API_KEY_FIND_LOCATION, apiKey);
    }

    /**
     * The temperature layer, which the map falls back to, when no radar type has been chosen yet.
     */
    public static String getRadarType(Context context) {
        String value = getValue(context, KEY_RADAR_TYPE);
        return value == null ? RadarHelper.RadarLayer.TEMPERATURE.toString() : value;
    }

    public static void setRadarType(Context context, String radarType) {
        setValue(context, KEY_RADAR_TYPE, radarType);
    }
}
