/*
 * Callbacks the radar presenter uses to deliver settings, the address and the map URL or HTML,
 * plus radar type selection inherited from RadarTypeListener.
 */
package com.selvovan.liveweatherradar.forecast.accurate.radar;

import com.selvovan.liveweatherradar.forecast.accurate.base.MvpView;
import com.selvovan.liveweatherradar.forecast.accurate.models.AppSettings;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;

public interface RadarView extends MvpView, RadarTypeListener
{
    void onSettingsLoaded(AppSettings settings);
    void onAddressLoaded(Address address);
    void onUrlLoaded(String widgetUrl);
}
