package com.selvovan.liveweatherradar.forecast.accurate.weather.listeners;

import android.view.View;

/**
 * Click listener that hands each click to onViewClick.
 */
public abstract class ViewClickListener implements View.OnClickListener {

    public abstract void onViewClick(View v);

    @Override
    public void onClick(View v) {
        onViewClick(v);
    }
}
