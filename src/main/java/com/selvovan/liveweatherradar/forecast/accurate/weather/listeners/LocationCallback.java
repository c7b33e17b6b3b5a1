package com.selvovan.liveweatherradar.forecast.accurate.weather.listeners;

import android.view.View;

/**
 * Click on a row of a day or address list.
 */
public interface LocationCallback {

    void onItemClick(View view, int position, boolean flag);
}
