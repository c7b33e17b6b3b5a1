/*
 * Keeps the weather news settings and show history in preferences: an enabled flag, the date the
 * card was last shown, and a show count that limits the turn-off description. It also registers
 * and unregisters one shared receiver for screen on and off broadcasts.
 */
package com.selvovan.liveweatherradar.forecast.accurate.news;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.selvovan.liveweatherradar.forecast.accurate.database.PreferenceHelper;
import com.selvovan.liveweatherradar.forecast.accurate.models.Event;

import org.greenrobot.eventbus.EventBus;

public class WeatherNewsHelper {

    /**
     * Only the receiver registered most recently is kept, so unregisterScreenReceiver removes that
     * one.
     */
    private static ScreenStateReceiver screenStateReceiver;

    /**
     * The card can show when the feature is enabled (off by default, as isWeatherNewsEnabled reads
     * it), the hour is 05 or later, and it has not yet been shown on today's date.
     */
    public static boolean shouldShowWeatherNews(Context context){
        boolean isEnabled = SharedPreference.getBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", false);

        // The hour comes from UtilsLib.getDateTime with "HH", so 04:59 gives 4 and blocks showing,
        // while 05:00 gives 5.
        String hour = UtilsLib.getDateTime(System.currentTimeMillis(), "HH");
        int hourOfDay = Integer.parseInt(hour);
        boolean canShow = hourOfDay >= 5;

        // Dates are compared as dd/MM/yyyy strings.
        String date = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy");
        String dateInPreference = SharedPreference.getString(context, "com.utilityFLAG_SHOW_WEATHER_NEWS", "");
        boolean alreadyShown = dateInPreference.equals(date);

        return isEnabled && canShow && !alreadyShown;
    }

    /**
     * Written in the same format that shouldShowWeatherNews reads, so after this call that method
     * returns false until the date changes.
     */
    public static void updateLastShownDate(Context context){
        String date = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy");
        SharedPreference.setString(context, "com.utilityFLAG_SHOW_WEATHER_NEWS", date);
    }

    public static void incrementTurnOffCount(Context context){
        // Reads the stored count, defaulting to 0, and stores it plus one.
        int count = PreferenceHelper.getInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0);
        PreferenceHelper.setInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", count + 1);
    }

    public static boolean canShowTurnOffDescription(Context context){
        int count = PreferenceHelper.getInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0);
        // True for stored counts 0 through 9, so only the first 10 shows display the description.
        return count < 10;
    }

    public static void setWeatherNewsEnabled(Context context, boolean enabled){
        SharedPreference.setBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", enabled);
        // Posts WEATHER_NEWS_STATUS_CHANGED so that EventBus subscribers can react to the change.
        EventBus.getDefault().post(Event.WEATHER_NEWS_STATUS_CHANGED);
    }

    /**
     * A missing preference reads as disabled, here and in shouldShowWeatherNews.
     */
    public static boolean isWeatherNewsEnabled(Context context){
        return SharedPreference.getBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", false);
    }

    /**
     * Screen on and off broadcasts reach only receivers registered in code, so the receiver is
     * registered here. Errors are printed and ignored.
     */
    public static void registerScreenReceiver(Context context){
        try {
            IntentFilter receiverFilter = new IntentFilter();
            receiverFilter.addAction(Intent.ACTION_SCREEN_ON);
            receiverFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenStateReceiver = new ScreenStateReceiver();
            context.registerReceiver(screenStateReceiver, receiverFilter);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no receiver is held; the field is cleared only after the unregister call
     * succeeds.
     */
    public static void unregisterScreenReceiver(Context context){
        try {
            if (screenStateReceiver != null) {
                context.unregisterReceiver(screenStateReceiver);
                screenStateReceiver = null;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
