/*
 * Callback through which a radar menu row reports the RadarType that was tapped.
 */
package com.selvovan.liveweatherradar.forecast.accurate.radar.menu;

import com.selvovan.liveweatherradar.forecast.accurate.models.radar.RadarType;

public interface RadarSelectListener {
    void onRadarTypeSelected(RadarType type);
}
