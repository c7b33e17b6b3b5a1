package com.selvovan.liveweatherradar.forecast.accurate.models;

import android.content.Context;

import com.selvovan.liveweatherradar.forecast.accurate.database.PreferenceHelper;

/**
 * Stores and reads one int position under the preference key "POSITION" through PreferenceHelper.
 * A value saved with setLocationPosition is what getLocationPosition returns later.
 */
public class LocationPrefereceHelper {
    private static final String POSITION = "POSITION";

    public void setLocationPosition(int pos, Context context) {
        PreferenceHelper.saveIntSPR(POSITION, pos, context);
    }

    public int getLocationPosition(Context context) {
        return PreferenceHelper.getIntSPR(POSITION, context);
    }
}
