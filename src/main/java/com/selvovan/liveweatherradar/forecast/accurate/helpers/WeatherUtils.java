/*
 * Static helpers for a weather app, with no instances and shared state only in the static
 * timePhrases table and progressDialog field. Condition keys such as "clear-day" or "rain" are
 * mapped to drawable resources and UI labels. English weather summaries are localized through
 * translateCondition, which splits compound text and hands each part to translateSummary.
 * translateSummary in turn splits around a time phrase and calls translateSingleCondition and
 * translateTimePhrase. Other helpers convert mph, hPa, inches and Fahrenheit values, format dates
 * and wind speeds from saved preferences, gzip and pad text payloads, broadcast updates to every
 * home-screen widget provider, and query system services.
 */
package com.selvovan.liveweatherradar.forecast.accurate.helpers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Layout;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.tohsoft.lib.RateDialogActivity;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.database.PreferenceHelper;
import com.selvovan.liveweatherradar.forecast.accurate.models.Precipitation;
import com.selvovan.liveweatherradar.forecast.accurate.models.Pressure;
import com.selvovan.liveweatherradar.forecast.accurate.models.WindSpeed;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.WeatherEntity;
import com.selvovan.liveweatherradar.forecast.accurate.service.LockScreen;
import com.selvovan.liveweatherradar.forecast.accurate.weather.FeedbackConfig;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.WidgetProviderTrans;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.WidgetProvider_4x1;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.WidgetProvider_4x2;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.WidgetProvider_4x3;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.WidgetProvider_5x1;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.WidgetProvider_5x2;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.WidgetProvider_5x3;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.hourly.WidgetProvider_4x4;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.hourly.WidgetProvider_5x4;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.transparent.WidgetTransparentProvider_4x1;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.transparent.WidgetTransparentProvider_4x2;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.transparent.WidgetTransparentProvider_4x3;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.transparent.WidgetTransparentProvider_4x4;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.transparent.WidgetTransparentProvider_5x1;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.transparent.WidgetTransparentProvider_5x2;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.transparent.WidgetTransparentProvider_5x3;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.transparent.WidgetTransparentProvider_5x4;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class WeatherUtils
{
	/**
	 * English time phrases searched in this order by translateSummary, which stops at the first
	 * match. Each longer phrase comes before any shorter phrase it contains, such as "starting in
	 * the morning" before "in the morning" and "continuing until evening" before "until evening".
	 * Reordering them would split a summary inside the longer phrase and leave its leading words
	 * untranslated.
	 */
	static String[] timePhrases = new String[]{
        "starting in the morning",
        "starting in the afternoon",
        "starting in the evening",
        "continuing until evening",
        "continuing until afternoon",
        "in the morning",
        "in the afternoon",
        "in the evening",
        "until afternoon",
        "until evening",
        "throughout the day",
        "overnight",
    };


	/**
	 * Returns true only when an active network exists and reports itself connected. Any exception
	 * from the system service, for example a missing permission, is swallowed and reported as not
	 * connected.
	 */
	public static boolean isNetworkConnected(Context context) {
        try {
            // getActiveNetworkInfo is called twice, so the null check and the isConnected call may
            // see different snapshots if the network changes in between.
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected()) {
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Sizes a view to a percentage of the full display in pixels; passing -1 for either percent
     * leaves that dimension untouched. The view must already have layout params, otherwise
     * getLayoutParams returns null and the assignment throws.
     */
    public static void setViewSizePercent(Context context, View view, int widthPercent, int heightPercent) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;
        int screenWidth = displayMetrics.widthPixels;
        if (heightPercent != -1) {
            // Integer arithmetic truncates; for example a 1920 px tall screen at 35 percent gives
            // 1920*35/100 = 672 px.
            int height = screenHeight * heightPercent / 100;
            view.getLayoutParams().height = height;
        }
        if (widthPercent != -1) {
            int width = screenWidth * widthPercent / 100;
            view.getLayoutParams().width = width;
        }
    }

    /**
     * Pads only single-digit non-negative values, so 7 gives "07", 12 gives "12", and -3 stays
     * "-3". Used for two-digit clock fields.
     */
    public static String padLeadingZero(long time) {
        String normalTime = String.valueOf(time);
        if (time < 10 && time >= 0)
            return "0" + time;
        else
            return normalTime;
    }


    /**
     * Picks one of twelve background drawables uniformly at random. bg_cloudy_min is listed twice,
     * so it comes up with probability 2/12 while each other image has 1/12.
     */
    public static int getRandomBackgroundRes() {
        int[] resources = {
                R.drawable.bg_night_min,
                R.drawable.bg_cloudy_min,
                R.drawable.bg_clear_day_min,
                R.drawable.bg_clear_night_min,
                R.drawable.bg_fog_min,
                R.drawable.bg_wind_min,
                R.drawable.bg_partly_cloudy_night_min,
                R.drawable.bg_partly_cloudy_night2_min,
                R.drawable.bg_sleet_min,
                R.drawable.bg_snow_min,
                R.drawable.bg_rain_min,
                R.drawable.bg_cloudy_min,
        };
        Random rand = new Random();
        // nextInt(n) returns a value from 0 to n-1, so the index is always within the array.
        int index = rand.nextInt(resources.length);
        if (index >= resources.length) {
            return R.drawable.bg_clear_day_min;
        } else {
            return resources[index];
        }
    }

    /**
     * Maps a condition icon key to a widget background drawable. Null or any unrecognized key
     * keeps default_bg_widget, so callers never get an invalid resource id.
     */
    public static int getWidgetBackgroundRes(String type) {
        int resId = R.drawable.default_bg_widget;
        if (type == null) return resId;
        switch (type) {

            case "night":
                resId = R.drawable.night_widget_bg;
                break;
            case "cloudy":
                resId = R.drawable.cloudy_widget_bg;
                break;
            case "clear-day":
                resId = R.drawable.clear_day_widget_bg;
                break;
            case "clear-night":
                resId = R.drawable.clear_night_widget_bg;
                break;
            case "fog":
                resId = R.drawable.fog_widget_bg;
                break;
            case "wind":
                resId = R.drawable.wind_widget_bg;
                break;
            case "partly-cloudy-day":
                resId = R.drawable.partly_cloudy_day_widget_bg;
                break;
            case "partly-cloudy-night":
                resId = R.drawable.partly_cloudy_night_widget_bg;
                break;
            case "sleet":
                resId = R.drawable.sleet_widget_bg;
                break;
            case "snow":
                resId = R.drawable.snow_widget_bg;
                break;
            case "rain":
                resId = R.drawable.rain_widget_bg;
                break;
            default:
                break;
        }
        return resId;
    }

    /**
     * Maps a condition icon key to a small icon drawable. Null, "cloudy" and unknown keys all
     * return ic_cloudy_min, which is why the "cloudy" case makes no assignment.
     */
    public static int getConditionIconMinRes(String condition) {
        int resourceId = R.drawable.ic_cloudy_min;
        if (condition == null) return resourceId;
        switch (condition) {
            case "rain":
                resourceId = R.drawable.ic_rain_min;
                break;
            case "partly-cloudy-day":
                resourceId = R.drawable.partly_day_min;
                break;
            case "cloudy":
                break;
            case "partly-cloudy-night":
                resourceId = R.drawable.partly_night_min;
                break;
            case "clear-day":
                resourceId = R.drawable.ic_sun_min;
                break;

            case "clear-night":
                resourceId = R.drawable.sleep_min;
                break;
            case "fog":
                resourceId = R.drawable.ic_fog_min;
                break;
            case "wind":
                resourceId = R.drawable.wind_min;
                break;
            case "sleet":
                resourceId = R.drawable.ic_sleet_min;
                break;
            case "snow":
                resourceId = R.drawable.snow_min;
                break;
            default:
                break;
        }
        return resourceId;
    }

    /**
     * Same key set as getWidgetBackgroundRes, but it returns full-screen backgrounds and falls
     * back to bg1 for null or unknown keys.
     */
    public static int getBackgroundRes(String type) {
        int resId = R.drawable.bg1;
        if (type == null) return resId;
        switch (type) {

            case "night":
                resId = R.drawable.night_bg;
                break;
            case "cloudy":
                resId = R.drawable.cloudy_bg;
                break;
            case "clear-day":
                resId = R.drawable.clear_day_bg;
                break;
            case "clear-night":
                resId = R.drawable.clear_night_bg;
                break;
            case "fog":
                resId = R.drawable.fog_bg;
                break;
            case "wind":
                resId = R.drawable.wind_bg;
                break;
            case "partly-cloudy-day":
                resId = R.drawable.partly_cloudy_day_bg;
                break;
            case "partly-cloudy-night":
                resId = R.drawable.partly_cloudy_night_bg;
                break;
            case "sleet":
                resId = R.drawable.sleet_bg;
                break;
            case "snow":
                resId = R.drawable.snow_bg;
                break;
            case "rain":
                resId = R.drawable.rain_bg;
                break;
            default:
                break;
        }
        return resId;
    }


    /**
     * Localizes an English condition title. It returns "" for a null condition or context. Device
     * locales whose language starts with "en" get the input back unchanged; every other locale
     * goes through exact-title cases first, then a split-and-translate fallback.
     */
    public static  String translateCondition( String cond, Context context){

        if(cond == null || context == null ) return "";

        Locale locale;
        // From API 24 the primary locale comes from the LocaleList; older releases only expose the
        // single deprecated locale field.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        }else{
            locale = context.getResources().getConfiguration().locale;
        }
        if(locale != null && locale.getLanguage().toLowerCase().startsWith("en")){
            return cond;
        }

        switch (cond) {
            case "Clear":
                cond = context.getString(R.string.Clear);
                break;
            case "Partly Cloudy":
                cond = context.getString(R.string.txt_partly_cloudy);
                break;
            case "Overcast":
                cond = context.getString(R.string.txt_overcast);
                break;
            case "Drizzle":
                cond = context.getString(R.string.txt_dizzle);
                break;
            case "Light Rain":
                cond = context.getString(R.string.txt_light_rain);
                break;
            case "Heavy Rain":
                cond = context.getString(R.string.heavy_rain);
                break;
            case "Rain and Breezy":
                cond = context.getString(R.string.txt_rain_breezy);
                break;
            case "Rain":
                cond = context.getString(R.string.txt_rain);
                break;
            case "Humid":
                cond = context.getString(R.string.Humid_str);
                break;
            case "Humid and Partly Cloudy":
                cond = context.getString(R.string.Humid_cloud_str);
                break;
            case "Breezy":
                cond = context.getString(R.string.Breezy_str);
                break;
            case "Mostly Cloudy":
                cond = context.getString(R.string.txt_mostly_cloudy);
                break;
            case "Foggy":
                cond = context.getString(R.string.Foggy_str);
                break;
            default:
                // Compound titles are split at the first "and" and each side is translated
                // separately, then the two parts are joined with " & ". For example "Light Rain
                // and Windy" yields translateSummary("light rain") + " & " +
                // translateSummary("windy"). The +1 skips the space after "and". Any substring
                // failure leaves cond as it was.
                if(cond != null && cond.contains("and")){
                    try {
                        String con1, con2;
                        int index = cond.indexOf("and");
                        con1 = cond.substring(0,index).trim();
                        con2 = cond.substring(index+"and".length()+1).trim();
                        cond = translateSummary(con1.toLowerCase(), context) + " & " + translateSummary(con2.toLowerCase(),
                                context);
                    } catch (Exception ignored) {

                    }

                }else if(cond!=null && cond.contains(",")){
                    // Same split for comma-joined titles: "Rain, Windy" gives con1 "Rain" and con2
                    // from index+2, skipping ", ", so "Windy".
                    try {
                        String con1, con2;
                        int index = cond.indexOf(",");
                        con1 = cond.substring(0,index).trim();
                        con2 = cond.substring(index+",".length()+1).trim();
                        cond = translateSummary(con1.toLowerCase(), context) + " & " + translateSummary(con2.toLowerCase(),context);
                    } catch (Exception ignore) {

                    }
                }else if(cond!=null){
                    // Single conditions are lower-cased first because translateSummary and
                    // translateSingleCondition match lower-case English keys.
                    cond = translateSummary(cond.toLowerCase(), context);
                }else{
                    cond = "";
                }
                break;
        }

        return cond;
    }


	/**
	 * Localizes a lower-case English summary sentence. After dots are removed, it looks for the
	 * first phrase in timePhrases that occurs in the text. It then translates the text before the
	 * phrase, the phrase itself and the text after it, and joins the three parts with spaces. If
	 * no phrase matches, the whole text is treated as a single condition. Null text or context
	 * gives "".
	 */
	public static  String translateSummary(String text, Context context){
        if(text == null || context == null) return "";
        if(text.contains(".")) text = text.replace(".","").trim();
        String newText = "";
        boolean isTranslated = false;
        for (String phrase : timePhrases) {
            int ind = text.indexOf(phrase);
            if (ind > -1) {
                String textBefore = "";
                String textAfter = "";
                if (ind > 0) textBefore = text.substring(0, ind).trim();
                // The +1 skips the separator character after the phrase. For "light rain in the
                // morning" nothing follows the phrase, so textAfter stays "".
                if (ind + phrase.length() < text.length())
                    textAfter = text.substring(ind + phrase.length() + 1).trim();
                // Example: "light rain starting in the afternoon" gives textBefore "light rain"
                // and the phrase "starting in the afternoon". The result is the localized light
                // rain, a space, the localized start-afternoon phrase and an empty tail, trimmed
                // away by the next line.
                newText =
                        translateSingleCondition(textBefore,context)
                                + " "
                                + translateTimePhrase(phrase, context)
                                + " "
                                + translateSingleCondition(textAfter, context);
                newText = newText.trim();
                isTranslated = true;
                break;
            }
        }
        if (!isTranslated) newText = translateSingleCondition(text, context);
        return newText;
    }

    /**
     * Normalizes one English condition fragment, then looks it up among fixed lower-case keys.
     * Unknown fragments come back in their cleaned form instead of "", so untranslated English
     * still shows. Null or blank input gives "".
     */
    public static  String translateSingleCondition(String cond, Context context){
        if(cond == null || context == null) return "";
        if(cond.trim().equals("")) return "";
        String  result;
        try {
            // The word "possible" is dropped before matching, so "possible light rain" matches the
            // "light rain" key.
            if (cond.contains("possible")) {
                cond = cond.replace("possible", "");
            }
            cond = cond.trim();
            // Only one trailing ".", "," or ";" is removed.
            if (cond.endsWith(".") || cond.endsWith(",") || cond.endsWith(";")) {
                cond = cond.substring(0, cond.length() - 1).trim();
            }
            // Any parenthesized detail and everything after it is cut off. For example "light rain
            // (1 in.)" becomes "light rain".
            if (cond.contains("(") && cond.contains(")")) {
                cond = cond.substring(0, cond.indexOf("(")).trim();
            }
        } catch (Exception e) {
            // An exception during cleanup leaves an empty string, which matches no case below and
            // is returned as "".
            cond = "";
        }
        // Conditions without a translation are returned as cleaned up above
        result = cond;

	    switch (cond) {
            case "clear":
                result = context.getString(R.string.Clear);
                break;
            case "partly cloudy":
                result = context.getString(R.string.txt_partly_cloudy);
                break;
            case "overcast":
                result = context.getString(R.string.txt_overcast);
                break;
            case "drizzle":
                result = context.getString(R.string.txt_dizzle);
                break;
            case "light rain":
                result = context.getString(R.string.txt_light_rain);
                break;
            case "heavy rain":
                result = context.getString(R.string.heavy_rain);
                break;
            case "rain and breezy":
                result = context.getString(R.string.txt_rain_breezy);
                break;
            case "rain":
                result = context.getString(R.string.txt_rain);
                break;
            case "humid":
                result = context.getString(R.string.Humid_str);
                break;
            case "humid and partly cloudy":
                result = context.getString(R.string.Humid_cloud_str);
                break;
            case "breezy":
                result = context.getString(R.string.Breezy_str);
                break;
	        case "mostly cloudy":
                result = context.getString(R.string.txt_mostly_cloudy);
                break;
            case "foggy":
                result = context.getString(R.string.Foggy_str);
                break;
            case "windy":
                result = context.getString(R.string.tt_windy);
                break;
            case "dangerously windy":
                result = context.getString(R.string.tt_Dangerously_windy);
                break;
            case "continuing until evening":
                result = context.getString(R.string.txt_cuntil_evening);
                break;
            case "continuing until afternoon":
                result = context.getString(R.string.txt_cuntil_afternoon);
                break;
            case "morning":
                result = context.getString(R.string.txt_morning);
                break;
            case "afternoon":
                result = context.getString(R.string.txt_afternoon);
                break;
            case "evening":
                result = context.getString(R.string.txt_evening);
                break;
            case "light snow":
                result = context.getString(R.string.tt_light_snow);
                break;
            case "snow":
                result = context.getString(R.string.tt_snow);
                break;
            case "starting again":
                result = context.getString(R.string.txt_starting_again);
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Maps each entry of timePhrases to its localized string. A phrase with no case, including any
     * non-phrase text, is returned unchanged because the switch has no default.
     */
    public static String translateTimePhrase(String phrase, Context context){
        if(phrase == null || context == null) return "";
        switch (phrase){
            case "in the morning":
                phrase = context.getString(R.string.txt_in_the_morning);
                break;
            case "in the afternoon":
                phrase = context.getString(R.string.txt_in_the_afternoon);
                break;
            case "in the evening":
                phrase = context.getString(R.string.txt_in_the_evening);
                break;
            case "until afternoon":
                phrase = context.getString(R.string.txt_until_afternoon);
                break;
            case "until evening":
                phrase = context.getString(R.string.txt_until_evening);
                break;
            case "throughout the day":
                phrase = context.getString(R.string.txt_throughout_the_day);
                break;
            case "overnight":
                phrase = context.getString(R.string.txt_overnight);
                break;
            case "starting in the morning":
                phrase = context.getString(R.string.txt_start_morning);
                break;
            case "starting in the afternoon":
                phrase = context.getString(R.string.txt_start__afternoon);
                break;
            case "starting in the evening":
                phrase = context.getString(R.string.txt_start__evening);
                break;
            case "continuing until evening":
                phrase = context.getString(R.string.txt_cuntil_evening);
                break;
            case "continuing until afternoon":
                phrase = context.getString(R.string.txt_cuntil_afternoon);
                break;
        }
        return phrase;
    }

    /**
     * Parses JSON into a WeatherEntity in two passes: first into a generic JsonElement tree, then
     * into the entity type. Malformed JSON or a type mismatch is logged and returns null, so
     * callers must null-check.
     */
    public static WeatherEntity parseWeatherEntity(String json) {
        try {
            Gson gson = new Gson();
            JsonElement jsonElement = gson.fromJson(json, JsonElement.class);
            Type collectionType = new TypeToken<WeatherEntity>() {
            }.getType();
            return gson.fromJson(jsonElement, collectionType);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }


    }

    /**
     * Large-icon counterpart of getConditionIconMinRes with the same keys. Null, "cloudy" and
     * unknown keys give ic_cloudy_max.
     */
    public static int getConditionIconMaxRes(String condition) {
        int resourceId = R.drawable.ic_cloudy_max;
        if (condition == null) return resourceId;
        switch (condition) {
            case "rain":
                resourceId = R.drawable.ic_rain_max;
                break;
            case "partly-cloudy-day":
                resourceId = R.drawable.ic_partly_cloudy_day_max;
                break;
            case "cloudy":
                break;
            case "partly-cloudy-night":
                resourceId = R.drawable.ic_partly_cloudy_night_max;
                break;
            case "clear-day":
                resourceId = R.drawable.ic_sun_max;
                break;

            case "clear-night":
                resourceId = R.drawable.ic_sleep_max;
                break;
            case "fog":
                resourceId = R.drawable.ic_fog_max;
                break;
            case "wind":
                resourceId = R.drawable.ic_wind_max;
                break;
            case "sleet":
                resourceId = R.drawable.ic_sleet_max;
                break;
            case "snow":
                resourceId = R.drawable.ic_snow_max;
                break;
            default:
                break;
        }
        return resourceId;
    }


    /**
     * Shows or hides the soft keyboard, but does nothing when the activity has no focused view.
     * The hide call needs that view's window token, and showing is skipped in the same case.
     */
    public static void toggleKeyboard(Activity activity, boolean show) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (activity.getCurrentFocus() != null) {
            if (show)
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            else
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
        }
    }


    /**
     * Divides by miles per kilometre: 10 mph / 0.62137 ≈ 16.09 km/h.
     */
    public static double mphToKmh(double mph) {
        return mph / 0.62137;
    }

    /**
     * Converts miles per hour to metres per second via metres per mile over seconds per hour: 10
     * mph → 10/3600*1609.344 ≈ 4.47 m/s.
     */
    public static double mphToMs(double mph) {
        return mph / 3600 * 1609.344;
    }

    /**
     * Multiplies by knots per mph: 10 mph ≈ 8.69 knots.
     */
    public static double mphToKnots(double mph) {
        return mph * 0.86897624190064794816414686825688;
    }

    /**
     * Multiplies by feet per second per mph: 10 mph ≈ 14.67 ft/s.
     */
    public static double mphToFts(double mph) {
        return mph * 1.46666667;
    }

    /**
     * Standard atmosphere check: 1013.25 hPa × 0.750061683 ≈ 760.0 mmHg.
     */
    public static double hpaToMmHg(double hPa) {
        return hPa * 0.750061683;
    }

    /**
     * 1013.25 hPa × 0.029529983 ≈ 29.92 inHg.
     */
    public static double hpaToInHg(double hPa) {
        return hPa * 0.029529983071445;
    }

    /**
     * Divides by inches per millimetre: 1 in / 0.03937 ≈ 25.4 mm.
     */
    public static double inToMm(double in) {
        return in / 0.03937;
    }

    /**
     * 212 °F gives (212-32)/1.8 = 100 °C, and 32 °F gives 0.
     */
    public static double fahrenheitToCelsius(double f) {
        return (f - 32) / 1.8;
    }


    /**
     * Despite the parameter name, timeInMillis is treated as Unix seconds and multiplied by 1000
     * here. The weekday is computed in the given zone id. TimeZone.getTimeZone falls back to GMT
     * for an unrecognized id, so a bad id shifts the day instead of throwing.
     */
    public static String getDayOfWeekName(long timeInMillis, String timezone, Context context) {
        String day = "";
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone(timezone));
        c.setTimeInMillis(timeInMillis * 1000);
        switch (c.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.MONDAY:
                day = context.getString(R.string.day_monday);
                break;
            case Calendar.TUESDAY:
                day = context.getString(R.string.day_tuesday);
                break;
            case Calendar.WEDNESDAY:
                day = context.getString(R.string.day_wednesday);
                break;
            case Calendar.THURSDAY:
                day = context.getString(R.string.day_thursday);
                break;
            case Calendar.FRIDAY:
                day = context.getString(R.string.day_friday);
                break;
            case Calendar.SATURDAY:
                day = context.getString(R.string.day_saturday);
                break;
            case Calendar.SUNDAY:
                day = context.getString(R.string.day_sunday);
                break;
        }
        return day;
    }


    public static String getCompassDirection(double degree, Context context)
    {
        String directionNames[] = {context.getString(R.string.direction_north), context.getString(R.string.direction_north_north_east),
                context.getString(R.string.direction_north_east), context.getString(R.string.direction_east_north_east),
                context.getString(R.string.direction_east), context.getString(R.string.direction_east_south_east),
                context.getString(R.string.direction_south_east), context.getString(R.string.direction_south_south_east),
                context.getString(R.string.direction_south), context.getString(R.string.direction_south_south_west),
                context.getString(R.string.direction_south_west), context.getString(R.string.direction_west_south_west),
                context.getString(R.string.direction_west), context.getString(R.string.direction_west_north_west),
                context.getString(R.string.direction_north_west), context.getString(R.string.direction_north_norh_west)
        };
        // Divides the circle into 16 sectors of 22.5 degrees. The +11.25 offset centres each name
        // on its bearing, so north covers 348.75 to 11.25. Example: 100 → 111.25/22.5 = 4.94 → 4 →
        // east; 350 → 361.25/22.5 = 16.05 → 16 % 16 = 0 → north. The modulo wraps values up to 360
        // back to north. Values below -11.25 truncate to a negative index and the array access
        // throws.
        int index = (int)((degree+ 11.25)/22.5) % 16;
        return directionNames[index];
    }


    /**
     * Compares exact process names against the running app processes. Any exception, including a
     * null list from the system, is logged and reported as not running.
     */
    public static boolean isProcessRunning(Context context,  String processName) {
        try{
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
            for (int i = 0; i < processes.size(); i++) {
                if (processes.get(i).processName.equals(processName)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
       }
        return false;
    }


    /**
     * Before API 23 the overlay permission is granted at install time, so the check is true
     * whenever a context is given; a null context gives false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean canDrawOverlays(Context context) {
        return context != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context));
    }


    /**
     * Opens the system overlay-permission screen for this package. From an Activity it uses
     * startActivityForResult, so the caller's onActivityResult receives request code 1102. Any
     * other context starts the screen with no result. Failures, such as the screen being absent,
     * are silently ignored.
     */
    public static void requestOverlayPermission(Context context) {
        if (context == null) return;
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                activity.startActivityForResult(intent, 1102);
            } else {
                context.startActivity(intent);
            }
        } catch (Exception ignored) {
        }
    }



    /**
     * Encodes with UTF-8 and form rules, so spaces become "+". A null input or any failure returns
     * the input unchanged.
     */
    public static String urlEncode(String tx) {
        if(tx != null){
            try {
                return URLEncoder.encode(tx, "utf-8");
            } catch (Exception ignored) { }
        }

        return tx;
    }

    /**
     * Inverse of urlEncode. A null input or malformed escapes return the input unchanged instead
     * of throwing.
     */
    public static String urlDecode(String tx) {
        if(tx != null){
            try {
                return URLDecoder.decode(tx, "utf-8");
            } catch (Exception ignored) { }
        }
        return tx;
    }


    /**
     * Matches the service by fully qualified class name among running services and logs the match.
     * getRunningServices only reports this app's own services on newer Android releases.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                DebugLog.loge(service.service.getClassName() + " is running");
                return true;
            }
        }
        return false;
    }


    /**
     * Stops the LockScreen service only if it is currently listed as running. Any failure is
     * swallowed.
     */
    public static void stopLockScreen(Context context)
    {
        try {
            if (isServiceRunning(context, LockScreen.class)) {
                Intent intent = new Intent(context,LockScreen.class);
                context.stopService(intent);
            }
        } catch (Exception ignored) {
        }
    }


    // Gzips and Base64-encodes the text, then pads it with 5 random characters
    // at the start, after the first 10 encoded characters and at the end.
    public static String encodePayload(String plain) {
        // Base64.DEFAULT breaks lines every 76 characters. Those newlines are stripped after
        // padding, before URL-encoding, so the result is one line.
        String zipString = Base64.encodeToString(gzipCompress(plain), Base64.DEFAULT);
        int posiDot0 = 10, length = 5;
        StringBuilder postFix = new StringBuilder();
        // Layout: 5 random, first 10 encoded chars, 5 random, rest of the encoded text, 5 random.
        // For an encoded "ABCDEFGHIJKLMN" this is rrrrr+"ABCDEFGHIJ"+sssss+"KLMN"+ttttt.
        postFix.append(randomAlphanumeric(length)).append(zipString.substring(0, posiDot0))
                .append(randomAlphanumeric(length)).append(zipString.substring(posiDot0)).append(randomAlphanumeric(length));
        return urlEncode(postFix.toString().replace("\n",""));
    }

    // Strips the random padding added by encodePayload and unzips the rest.
    public static String decodePayload(String wrapped) {
        // Null or empty input gives null, and so does any failure, including input under 25
        // characters, where the substrings cannot all be taken.
        if (wrapped == null || wrapped.isEmpty()) return null;
        int posiDot0 = 10, length = 5;
        String zipString = null;
        try {
            // Drops the trailing 5 padding characters and then the leading 5, leaving
            // "ABCDEFGHIJsssssKLMN" in the example above.
            zipString = wrapped.substring(0, wrapped.length() - length);
            zipString = zipString.substring(length);

            StringBuilder serverData = new StringBuilder();
            // Keeps the first 10 characters and everything from index 15, which removes the 5
            // inner padding characters: "ABCDEFGHIJ" + "KLMN".
            serverData.append(zipString.substring(0, 10));
            serverData.append(zipString.substring(15));
            zipString = serverData.toString();
            // The Base64 text is decoded to bytes, gunzipped to a string, then URL-decoded.
            zipString = urlDecode(gunzipToString(Base64.decode(zipString, Base64.DEFAULT)));
        } catch (Exception ignored) {
            zipString = null;
        }
        return zipString;
    }

    /**
     * Gzips the UTF-8 bytes of the text. The buffer starts with capacity equal to the character
     * count. The gzip stream must be closed before toByteArray because close writes the remaining
     * compressed data and the trailer. Without that the bytes would be truncated. Returns null on
     * failure.
     */
    private static byte[] gzipCompress(final String stringToCompress) {
        byte[] output = null;
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(stringToCompress.length());
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            gzipOutputStream.write(stringToCompress.getBytes("UTF-8"));
            gzipOutputStream.close();
            output = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
        } catch (Exception ignored) {
        }
        return output;
    }

    /**
     * Checks the two gzip magic header bytes. It needs at least two bytes; a one-byte array
     * throws, and gunzipToString catches that and returns "".
     */
    private static boolean isGzipped(byte[] zipData) {
        return zipData[0] == (byte) 0x1f && zipData[1] == (byte) 0x8b;
    }

    /**
     * Returns "" for null or empty input or on any failure. Data without the gzip header is
     * decoded directly with the platform default charset. Gzipped data is read as UTF-8 line by
     * line, and the lines are joined without separators, so line breaks in the original text are
     * lost.
     */
    private static String gunzipToString(final byte[] zipData) {
        String retValue = "";
        try {
            if (zipData == null || zipData.length == 0) return retValue;
            if (!isGzipped(zipData)) return new String(zipData);
            GZIPInputStream gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(zipData));
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(gzipInputStream, "UTF-8"));
            StringBuffer output = new StringBuffer();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                output.append(line);
            }
            retValue = output.toString();
        } catch (Exception ignored) {
        }
        return retValue;
    }

    /**
     * Builds a string of the given length from the 62 digits and ASCII letters, choosing each
     * character with a new SecureRandom.
     */
    private static String randomAlphanumeric(int length) {
        SecureRandom rnd = new SecureRandom();
        StringBuffer sb = new StringBuffer();
        String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        for (int i = 0; i < length; i++) sb.append(AB.charAt(rnd.nextInt(AB.length())));
        return sb.toString();
    }




    /**
     * Formats epoch milliseconds with the device's default locale and time zone. An invalid
     * pattern throws IllegalArgumentException to the caller.
     */
    public static String formatTimestamp(long timeStamp, String format) {
        return new SimpleDateFormat(format).format(timeStamp);
    }

    /**
     * Formats epoch milliseconds in the named Joda zone. An unknown id makes DateTimeZone.forID
     * throw, and the time is then formatted in the default zone instead. An invalid pattern is not
     * caught, because forPattern runs outside the try.
     */
    public static String formatTimestampInZone(long timeStamp, String timeZoneId, String format) {
        DateTime time = new DateTime(timeStamp);
        DateTimeFormatter formatter = DateTimeFormat.forPattern(format);
        String timeZoneTx;

        try {
            DateTimeZone timeZone = DateTimeZone.forID(timeZoneId);
            timeZoneTx = time.withZone(timeZone).toString(formatter);
        } catch (Exception e) {
            e.printStackTrace();
            timeZoneTx = time.withZone(DateTimeZone.getDefault()).toString(formatter);
        }
        return timeZoneTx;
    }


    /**
     * Holds at most one progress dialog shared across all callers of showProgressDialog and
     * dismissProgressDialog.
     */
    private static ProgressDialog progressDialog;
    /**
     * Dismisses any earlier dialog first, so repeated calls replace rather than stack dialogs. The
     * context should be an Activity; if construction or show fails, the exception is ignored and
     * no dialog is shown.
     */
    public static void showProgressDialog(Context activity, String message) {
        dismissProgressDialog();
        try {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(message);
            progressDialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Dismisses only if showing and always clears the reference afterward, so a later show starts
     * fresh. Exceptions, for example from a window already gone, are ignored.
     */
    public static void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Builds a cancelable dialog with only an OK button; the caller adds content and shows it.
     * Returns null if building fails, so callers must null-check.
     */
    public static MaterialDialog createOkDialog(Context context){
        MaterialDialog dialog = null;
        try {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                                    .cancelable(true)
                                    .positiveText(context.getString(R.string.lbl_ok));
           dialog = builder.build();
        } catch (Exception e){
            DebugLog.loge(e);
        }
        return dialog;
    }

    /**
     * Reports only whether the GPS provider is enabled in settings, not whether a fix is
     * available. The context must not be null.
     */
    public static boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Loads a drawable resource through Glide without animation. The same resource is used as
     * placeholder and error image, so the view shows it even while loading or if loading fails. A
     * null context or view does nothing.
     */
    public static void loadImageInto(Context context, int imageResId, ImageView imgView){
        if(context == null || imgView == null) return;
        try {
            Glide.with(context).load(Integer.valueOf(imageResId)).dontAnimate().error(imageResId).placeholder(imageResId).into(imgView);
        }catch (Exception e){
            DebugLog.loge(e);
        }
    }


    /**
     * NFD normalization splits accented letters into base letter plus combining mark, and the mark
     * classes are then removed. "đ"/"Đ" are mapped by hand because they do not decompose. Any
     * other non-ASCII character is dropped. Example: "Đà Nẵng" → "Da Nang". A null text throws
     * inside the try and is returned as null.
     */
    public static  String removeDiacritics(String text){
        try {
            String nfdNormalizedString = Normalizer.normalize(text, Normalizer.Form.NFD);
            return nfdNormalizedString.replaceAll("đ", "d").replaceAll("Đ", "D")
                    .replaceAll("[\\p{InCombiningDiacriticalMarks}]", "")
                    .replaceAll("[^\\p{ASCII}]", "")
                    .replaceAll("\\p{M}", "");
        }catch (Exception e){
            return text;
        }
    }

    /**
     * Reads assets/cities/<assetName>.txt as UTF-8 and joins its lines without separators,
     * trimmed. A missing asset or read error is logged and gives "". The reader is closed in
     * finally on both paths.
     */
    public static String readCityAsset(Context context, String assetName) {
        String data = "";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open(String.format("cities/%s.txt", assetName)), "UTF-8"));
            String line;
            StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            data = builder.toString().trim();
        } catch (IOException e) {
            DebugLog.loge(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return data;
    }



    /**
     * Formats a millisecond time using the saved "DATE_FORMAT" preference. When the preference is
     * unset or "SYSTEM_DATE_FORMAT", the system date-format setting is used, or the locale's
     * medium date format if that setting is empty. Any failure, including an invalid saved
     * pattern, falls back to "MM/dd/yyyy".
     */
    public static String formatDateWithPreference(Context context, long time){
        String formatted = "";
        try {
            String dateFormat = SharedPreference.getString(context, "DATE_FORMAT", "");
            if (dateFormat.isEmpty() || dateFormat.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) {
                String strDateFormat = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
                java.text.DateFormat sdf;
                if (TextUtils.isEmpty(strDateFormat)) {
                    sdf = DateFormat.getMediumDateFormat(context.getApplicationContext());
                } else {
                    sdf = new SimpleDateFormat(strDateFormat);
                }
                formatted = sdf.format(time);
            } else {
                formatted = UtilsLib.getDateTime(time, dateFormat);
            }
        }catch (Exception e){
            DebugLog.loge(e);
            formatted = UtilsLib.getDateTime(time, "MM/dd/yyyy");
        }
        return formatted;
    }


    public static String  getDateFormatPreference(Context context){
        String dateFormat = SharedPreference.getString(context, "DATE_FORMAT", "");
        // Callers format with the pattern, so an unset preference or "SYSTEM_DATE_FORMAT" gives
        // the system's date pattern, or the locale's medium one, as formatDateWithPreference uses.
        if (dateFormat.isEmpty() || dateFormat.equalsIgnoreCase("SYSTEM_DATE_FORMAT")) {
            dateFormat = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
            if (TextUtils.isEmpty(dateFormat)) {
                // The pattern string is read back from the medium date formatter with toPattern,
                // because callers need a pattern rather than a formatter.
                dateFormat = ((SimpleDateFormat) DateFormat.getMediumDateFormat(context.getApplicationContext())).toPattern();
            }
        }
        return dateFormat;
    }

    /**
     * Tells the launcher that both the daily and the hourly list collections of this widget id
     * have changed, so their remote-view factories reload their data. Failures are only logged.
     */
    public static  void  notifyWidgetListsChanged(Context context, int widgetId){
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.widget_daily_list);
            appWidgetManager.notifyAppWidgetViewDataChanged(widgetId,R.id.widget_hourly_list);
        }catch (Exception e){
            DebugLog.loge(e);
        }
    }

    /**
     * Daily-list-only variant of notifyWidgetListsChanged, for widgets that show no hourly list.
     */
    public static  void  notifyDailyListChanged(Context context, int widgetId){
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.widget_daily_list);
        }catch (Exception e){
            DebugLog.loge(e);
        }
    }


    /**
     * Sends an explicit APPWIDGET_UPDATE broadcast to each of the 17 widget provider classes,
     * carrying all ids of widgets placed for that provider. A provider with no placed widgets gets
     * no broadcast. Everything shares one try, so an exception for one provider skips all
     * providers after it in this order.
     */
    public static void updateAllWidgets(Context context){
        try {
            Intent intentWidget4x3 = new Intent(context, WidgetProvider_4x3.class);
            intentWidget4x3.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            int[] idsWg4x3 = AppWidgetManager.getInstance(context).
                    getAppWidgetIds(new ComponentName(context, WidgetProvider_4x3.class));
            if (idsWg4x3 != null && idsWg4x3.length > 0) {
                // "appWidgetIds" is the standard extra key for the id array that AppWidgetProvider
                // reads before calling onUpdate.
                intentWidget4x3.putExtra("appWidgetIds", idsWg4x3);
                context.sendBroadcast(intentWidget4x3);
            }

            Intent intentWidget5x3 = new Intent(context, WidgetProvider_5x3.class);
            intentWidget5x3.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            int[] idsWg5x3 = AppWidgetManager.getInstance(context).
                    getAppWidgetIds(new ComponentName(context, WidgetProvider_5x3.class));
            if (idsWg5x3 != null && idsWg5x3.length > 0) {
                intentWidget5x3.putExtra("appWidgetIds", idsWg5x3);
                context.sendBroadcast(intentWidget5x3);
            }


            Intent intentWidget4x4 = new Intent(context, WidgetProvider_4x4.class);
            intentWidget4x4.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            int[] idsWg4x4 = AppWidgetManager.getInstance(context).
                    getAppWidgetIds(new ComponentName(context, WidgetProvider_4x4.class));
            if (idsWg4x4 != null && idsWg4x4.length > 0) {
                intentWidget4x4.putExtra("appWidgetIds", idsWg4x4);
                context.sendBroadcast(intentWidget4x4);
            }

            Intent intentWidget5x4 = new Intent(context, WidgetProvider_5x4.class);
            intentWidget5x4.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            int[] idsWg5x4 = AppWidgetManager.getInstance(context).
                    getAppWidgetIds(new ComponentName(context, WidgetProvider_5x4.class));
            if (idsWg5x4 != null && idsWg5x4.length > 0) {
                intentWidget5x4.putExtra("appWidgetIds", idsWg5x4);
                context.sendBroadcast(intentWidget5x4);
            }

            Intent intentWidget4x1 = new Intent(context, WidgetProvider_4x1.class);
            intentWidget4x1.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            int[] idsWg4x1 = AppWidgetManager.getInstance(context).
                    getAppWidgetIds(new ComponentName(context, WidgetProvider_4x1.class));
            if (idsWg4x1 != null && idsWg4x1.length > 0) {
                intentWidget4x1.putExtra("appWidgetIds", idsWg4x1);
                context.sendBroadcast(intentWidget4x1);
            }

            Intent intentWidget5x1 = new Intent(context, WidgetProvider_5x1.class);
            intentWidget5x1.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            int[] idsWg5x1 = AppWidgetManager.getInstance(context).
                    getAppWidgetIds(new ComponentName(context, WidgetProvider_5x1.class));
            if (idsWg5x1 != null && idsWg5x1.length > 0) {
                intentWidget5x1.putExtra("appWidgetIds", idsWg5x1);
                context.sendBroadcast(intentWidget5x1);
            }

            Intent intentWidget4x2 = new Intent(context, WidgetProvider_4x2.class);
            intentWidget4x2.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            int[] idsWg4x2 = AppWidgetManager.getInstance(context).
                    getAppWidgetIds(new ComponentName(context, WidgetProvider_4x2.class));
            if (idsWg4x2 != null && idsWg4x2.length > 0) {
                intentWidget4x2.putExtra("appWidgetIds", idsWg4x2);
                context.sendBroadcast(intentWidget4x2);
            }

            Intent intentWidget5x2 = new Intent(context, WidgetProvider_5x2.class);
            intentWidget5x2.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            int[] idsWg5x2 = AppWidgetManager.getInstance(context).
                    getAppWidgetIds(new ComponentName(context, WidgetProvider_5x2.class));
            if (idsWg5x2 != null && idsWg5x2.length > 0) {
                intentWidget5x2.putExtra("appWidgetIds", idsWg5x2);
                context.sendBroadcast(intentWidget5x2);
            }

            // Transparent providers follow, each handled the same way as the opaque ones above.
            Intent intentWidgetTrans = new Intent(context, WidgetProviderTrans.class);
            intentWidgetTrans.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            int[] idsWgTrans = AppWidgetManager.getInstance(context).getAppWidgetIds(
                    new ComponentName(context, WidgetProviderTrans.class));
            if (idsWgTrans != null && idsWgTrans.length > 0) {
                intentWidgetTrans.putExtra("appWidgetIds", idsWgTrans);
                context.sendBroadcast(intentWidgetTrans);
            }

            Intent intentWg4x1Trans = new Intent(context, WidgetTransparentProvider_4x1.class);
            intentWg4x1Trans.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            int[] idsWg4x1Trans = AppWidgetManager.getInstance(context).
                    getAppWidgetIds(new ComponentName(context, WidgetTransparentProvider_4x1.class));
            if (idsWg4x1Trans != null && idsWg4x1Trans.length > 0) {
                intentWg4x1Trans.putExtra("appWidgetIds", idsWg4x1Trans);
                context.sendBroadcast(intentWg4x1Trans);
            }

            Intent intentWg4x2Trans = new Intent(context, WidgetTransparentProvider_4x2.class);
            intentWg4x2Trans.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            int[] idsWg4x2Trans = AppWidgetManager.getInstance(context).
                    getAppWidgetIds(new ComponentName(context, WidgetTransparentProvider_4x2.class));
            if (idsWg4x2Trans != null && idsWg4x2Trans.length > 0) {
                intentWg4x2Trans.putExtra("appWidgetIds", idsWg4x2Trans);
                context.sendBroadcast(intentWg4x2Trans);
            }

            Intent intentWg4x3Trans = new Intent(context, WidgetTransparentProvider_4x3.class);
            intentWg4x3Trans.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            int[] idsWg4x3Trans = AppWidgetManager.getInstance(context).
                    getAppWidgetIds(new ComponentName(context, WidgetTransparentProvider_4x3.class));
            if (idsWg4x3Trans != null && idsWg4x3Trans.length > 0) {
                intentWg4x3Trans.putExtra("appWidgetIds", idsWg4x3Trans);
                context.sendBroadcast(intentWg4x3Trans);
            }

            Intent intentWg4x4Trans = new Intent(context, WidgetTransparentProvider_4x4.class);
            intentWg4x4Trans.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            int[] idsWg4x4Trans = AppWidgetManager.getInstance(context).
                    getAppWidgetIds(new ComponentName(context, WidgetTransparentProvider_4x4.class));
            if (idsWg4x4Trans != null && idsWg4x4Trans.length > 0) {
                intentWg4x4Trans.putExtra("appWidgetIds", idsWg4x4Trans);
                context.sendBroadcast(intentWg4x4Trans);
            }

            Intent intentWg5x1Trans = new Intent(context, WidgetTransparentProvider_5x1.class);
            intentWg5x1Trans.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            int[] idsWg5x1Trans = AppWidgetManager.getInstance(context).
                    getAppWidgetIds(new ComponentName(context, WidgetTransparentProvider_5x1.class));
            if (idsWg5x1Trans != null && idsWg5x1Trans.length > 0) {
                intentWg5x1Trans.putExtra("appWidgetIds", idsWg5x1Trans);
                context.sendBroadcast(intentWg5x1Trans);
            }

            Intent intentWg5x2Trans = new Intent(context, WidgetTransparentProvider_5x2.class);
            intentWg5x2Trans.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            int[] idsWg5x2Trans = AppWidgetManager.getInstance(context).
                    getAppWidgetIds(new ComponentName(context, WidgetTransparentProvider_5x2.class));
            if (idsWg5x2Trans != null && idsWg5x2Trans.length > 0) {
                intentWg5x2Trans.putExtra("appWidgetIds", idsWg5x2Trans);
                context.sendBroadcast(intentWg5x2Trans);
            }

            Intent intentWg5x3Trans = new Intent(context, WidgetTransparentProvider_5x3.class);
            intentWg5x3Trans.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            int[] idsWg5x3Trans = AppWidgetManager.getInstance(context).
                    getAppWidgetIds(new ComponentName(context, WidgetTransparentProvider_5x3.class));
            if (idsWg5x3Trans != null && idsWg5x3Trans.length > 0) {
                intentWg5x3Trans.putExtra("appWidgetIds", idsWg5x3Trans);
                context.sendBroadcast(intentWg5x3Trans);
            }

            Intent intentWg5x4Trans = new Intent(context, WidgetTransparentProvider_5x4.class);
            intentWg5x4Trans.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            int[] idsWg5x4Trans = AppWidgetManager.getInstance(context).
                    getAppWidgetIds(new ComponentName(context, WidgetTransparentProvider_5x4.class));
            if (idsWg5x4Trans != null && idsWg5x4Trans.length > 0) {
                intentWg5x4Trans.putExtra("appWidgetIds", idsWg5x4Trans);
                context.sendBroadcast(intentWg5x4Trans);
            }

        }catch (Exception e){
            DebugLog.loge(e);
        }
    }




    /**
     * On API 21 and later, isInteractive is used; before that, the older isScreenOn. Any failure
     * is logged and reported as off.
     */
    public static boolean isScreenOn(Context context) {
        // check screen is on or not
        boolean isOn = false;
        try {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                isOn = powerManager.isInteractive();
            }else{
                isOn = powerManager.isScreenOn();
            }
        }catch (Exception e) {
            DebugLog.loge(e);
        }
        return isOn;
    }

    /**
     * The preference is stored as a string. parseBoolean gives true only for "true" in any case,
     * so a missing or null value means 24-hour format.
     */
    public static boolean is12HourFormat(Context context){
        String val = PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context);
        return Boolean.parseBoolean(val);
    }

    /**
     * Same string-to-boolean rule: only a stored "true" selects Fahrenheit, and anything else
     * means Celsius.
     */
    public static boolean isFahrenheit(Context context){
        String val =  PreferenceHelper.getStringKey("KEY_TEMPERATURE", context);
        return Boolean.parseBoolean(val);
    }



    /**
     * Expects moonPhase as a fraction of the lunar cycle from 0 to 1. The exact values 0, 0.25,
     * 0.5, 0.75 and 1 get their own names, and the open ranges between them get crescent or
     * gibbous names. Example: 0.3 → waxing gibbous. Values outside 0 to 1, NaN, or a null context
     * give "".
     */
    public static String getMoonPhaseName(double moonPhase, Context context) {
        String phase = "";
        if (context == null) return phase;
        if (moonPhase == 0)
            phase =  context.getString(R.string.txt_new_moon); //just before or after the new moon
        else if (0.0 < moonPhase && moonPhase < 0.25)
            phase =  context.getString(R.string.txt_waxing_crescent); // between new moon and first quarter
        else if (moonPhase == 0.25)
            phase = context.getString(R.string.txt_first_quarter); // During which time the moon is half iluminated
        else if (0.25 < moonPhase && moonPhase < 0.5)
            phase =  context.getString(R.string.txt_waxing_gibbous); // between first and full moon
        else if (moonPhase == 0.5)
            phase =  context.getString(R.string.txt_full_moon);	 // just before or after the full moon
        else if (0.5 < moonPhase && moonPhase < 0.75)
            phase =  context.getString(R.string.txt_waning_gibbous); //between full and third quarter
        else if (moonPhase == 0.75)
            phase =  context.getString(R.string.txt_third_quarter); // during which time the moon is half iluminate
        else if (0.75 < moonPhase && moonPhase < 1)
            phase =  context.getString(R.string.txt_waning_crescent); // between last quarter and new moon
        else if (moonPhase == 1)
            phase =  context.getString(R.string.txt_dark_moon); // when there is no moonlight at night
        return phase;
    }



    /**
     * Same bands as getMoonPhaseName. Both 0 and 1 map to moon_8, and out-of-range values return
     * 0, which is not a drawable id.
     */
    public static int getMoonPhaseIcon(double moonPhase) {
        int icon = 0;
        if (moonPhase == 0)
            icon = R.drawable.moon_8; //just before or after the new moon
        else if (0.0 < moonPhase && moonPhase < 0.25)
            icon = R.drawable.moon_1; // between new moon and first quarter
        else if (moonPhase == 0.25)
            icon = R.drawable.moon_2; // During which time the moon is half iluminated
        else if (0.25 < moonPhase && moonPhase < 0.5)
            icon = R.drawable.moon_3; // between first and full moon
        else if (moonPhase == 0.5)
            icon = R.drawable.moon_4;	 // just before or after the full moon
        else if (0.5 < moonPhase && moonPhase < 0.75)
            icon = R.drawable.moon_5; //between full and third quarter
        else if (moonPhase == 0.75)
            icon = R.drawable.moon_6; // during which time the moon is half iluminate
        else if (0.75 < moonPhase && moonPhase < 1)
            icon = R.drawable.moon_7; // between last quarter and new moon
        else if (moonPhase == 1)
            icon = R.drawable.moon_8; // when there is no moonlight at night
        return icon;
    }


    /**
     * Labels the precipitation type. A null or empty type, "rain", and any unknown type all give
     * the rain label; only "snow" and "sleet" differ. A null context gives "".
     */
    public static String getPrecipitationLabel(Context context, String type) {
        if (context == null)
            return "";
        if (type == null || type.isEmpty())
            return context.getString(R.string.txt_rain);
        String label;
        switch (type) {
            case "rain":
                label = context.getString(R.string.txt_rain);
                break;
            case "snow":
                label = context.getString(R.string.txt_snow);
                break;
            case "sleet":
                label = context.getString(R.string.txt_sleet);
                break;
            default:
                label = context.getString(R.string.txt_rain);
                break;
        }

        return label;
    }


    /**
     * Returns false only for "snow" and "sleet". Null context, null or empty text, and any other
     * value are all treated as rain.
     */
    public static boolean isRainCondition(Context context,String conditionText){
        if(context == null || conditionText == null || conditionText.isEmpty()) return true;
        switch (conditionText){
            case "rain":
                return true;
            case "snow":
            case "sleet":
                return false;
            default:
                return true;
        }
    }

    /**
     * Unknown, null or empty conditions keep the rain-probability icon; only "snow" and "sleet"
     * choose other drawables.
     */
    public static int getProbabilityIcon(String condition) {
        int resource = R.drawable.ic_rain_probability;
        if (condition == null || condition.isEmpty())
            return resource;
        switch (condition) {
            case "rain":
                resource = R.drawable.ic_rain_probability;
                break;
            case "snow":
                resource = R.drawable.ic_snow_probability;
                break;
            case "sleet":
                resource = R.drawable.sleep_min;
                break;
        }

        return resource;
    }


    /**
     * Starts from the large condition icon for the type and replaces it with the humidity icon
     * when the phrase contains "Humid", matched case-sensitively. The phrase must not be null.
     */
    public static int getSummaryIcon(String phrase,String type){
        int iconRes = getConditionIconMaxRes(type);
        if(phrase.contains("Humid"))
            iconRes = R.drawable.humidity;
        return iconRes;
    }


    /**
     * Checks only the last laid-out line for ellipsized characters. Before the view has been
     * measured, getLayout returns null and the result is false.
     */
    public static boolean isTextEllipsized(TextView tv) {
        Layout layout = tv.getLayout();
        if(layout != null){
            int lines = layout.getLineCount();
            if (lines > 0)
                if (layout.getEllipsisCount(lines - 1) > 0)
                    return true;
        }

        return false;
    }


    /**
     * Truncates the current time to midnight in the device's default zone. Re-wrapping those
     * milliseconds in UTC keeps the same instant, so the value returned is the epoch millis of
     * local midnight.
     */
    public static  long getTodayStartUtcMillis() {
        DateTime dt = new DateTime(System.currentTimeMillis());
        dt = dt.withHourOfDay(0).withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
        return new DateTime(dt.getMillis(), DateTimeZone.UTC).getMillis();
    }

    /**
     * Wind speeds arrive in mph and are converted to the saved "WIND_SPEED_UNIT", with km/h as
     * default, then rounded to a whole number and followed by the unit label. Example: 10 mph in
     * km/h → round(16.09) = 16. A saved value matching none of the four enum names, such as Mph,
     * falls through to plain mph.
     */
    public static String formatWindSpeed(Context context, double windSpeedMph){
        StringBuilder windSpeedStr = new StringBuilder();
        if(SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
                .equals(WindSpeed.Kmh.toString())){
            windSpeedStr.append(String.valueOf(Math.round(WeatherUtils.mphToKmh(windSpeedMph))));

            windSpeedStr.append(" ").append(context.getString(R.string.distance_km));
        }else if(SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
                .equals(WindSpeed.Ms.toString())){
            windSpeedStr.append(String.valueOf(Math.round(WeatherUtils.mphToMs(windSpeedMph))));

            windSpeedStr.append(" ").append(context.getString(R.string.distance_ms));
        }else if(SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
                .equals(WindSpeed.Knot.toString())){
            windSpeedStr.append(String.valueOf(Math.round(WeatherUtils.mphToKnots(windSpeedMph))));

            windSpeedStr.append(" ").append(context.getString(R.string.distance_knot));
        }else if(SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
                .equals(WindSpeed.Fts.toString())){
            windSpeedStr.append(String.valueOf(Math.round(WeatherUtils.mphToFts(windSpeedMph))));
            windSpeedStr.append(" ").append(context.getString(R.string.distance_fts));
        }else{
            windSpeedStr.append(String.valueOf(Math.round(windSpeedMph)));
            windSpeedStr.append(" ").append(context.getString(R.string.distance_mi));
        }
        return windSpeedStr.toString().trim();
    }

    /**
     * Unit must not be null, because switching on a null enum throws NullPointerException. Every
     * WindSpeed case used here gets a label; any other value leaves "".
     */
    public static  String  getWindSpeedUnitLabel(Context context, WindSpeed unit){
        String label ="";
        switch (unit){
            case Kmh:
                label = context.getString(R.string.distance_km);
                break;
            case Mph:
                label = context.getString(R.string.distance_mi);
                break;
            case Ms:
                label = context.getString(R.string.distance_ms);
                break;
            case Knot:
                label = context.getString(R.string.distance_knot);
                break;
            case Fts:
                label = context.getString(R.string.distance_fts);
                break;
        }
        return label;
    }

    /**
     * Unit must not be null. The four listed pressure units get their own label string, and any
     * other value leaves "".
     */
    public static  String  getPressureUnitLabel(Context context, Pressure unit){
        String label = "";
        switch (unit){
            case mmHg:
                label = context.getString(R.string.unit_mmHg);
                break;
            case inHg:
                label = context.getString(R.string.unit_inHg);
                break;
            case hPa:
                label = context.getString(R.string.unit_hPa);
                break;
            case mbar:
                label = context.getString(R.string.unit_mbar);
                break;
        }
        return label;
    }

    /**
     * Unit must not be null; only mm and in get labels.
     */
    public static  String  getPrecipitationUnitLabel(Context context, Precipitation unit){
        String label = "";
        switch (unit){
            case mm:
                label = context.getString(R.string.unit_mm);
                break;
            case in:
                label = context.getString(R.string.unit_in);
                break;
        }
        return label;
    }


    /**
     * Layout direction only exists from API 17, so earlier releases always report left-to-right.
     */
    public static boolean isRtlLayout(Context context){
        Configuration configuration = context.getResources().getConfiguration();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }


    /**
     * UV bands: under 3 low, 3 to under 6 moderate, 6 to under 8 high, 8 to under 11 very high, 11
     * and above extreme. Example: 7.5 → high.
     */
    public static String getUvLabel(Context context,float uv){
        return uv < 3 ? context.getString(R.string.lbl_low) :
                uv < 6 ? context.getString(R.string.lbl_moderate) :
                        uv < 8 ? context.getString(R.string.lbl_high) :
                                uv < 11 ? context.getString(R.string.lbl_very_high) :
                                        context.getString(R.string.lbl_extreme);
    }


    /**
     * Launches the library's rating/feedback activity with the feedback mail address and the
     * feedback flag as extras. A null context does nothing. From a non-Activity context the start
     * needs a new-task flag that is not set here.
     */
    public static void openFeedbackDialog(Context context){
        if(context == null) return;
        Intent feedbackIntent = new Intent(context, RateDialogActivity.class);
        feedbackIntent.putExtra("fbMailto", FeedbackConfig.FEEDBACK_EMAIL);
        feedbackIntent.putExtra(RateDialogActivity.EXTRA_FEEDBACK, RateDialogActivity.EXTRA_FEEDBACK);
        context.startActivity(feedbackIntent);
    }
}
