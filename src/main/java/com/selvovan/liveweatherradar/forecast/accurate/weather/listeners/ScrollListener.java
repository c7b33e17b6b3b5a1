package com.selvovan.liveweatherradar.forecast.accurate.weather.listeners;

import android.view.View;

/**
 * Action on a view of a forecast card; the implementer dispatches on view.getId().
 */
public interface ScrollListener {

    void onViewClick(View view, boolean flag);
}
