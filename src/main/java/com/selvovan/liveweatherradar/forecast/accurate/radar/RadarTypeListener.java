/*
 * Receives the radar type the user picks so the screen can switch its overlay.
 */
package com.selvovan.liveweatherradar.forecast.accurate.radar;

import com.selvovan.liveweatherradar.forecast.accurate.models.radar.RadarType;

public interface RadarTypeListener
{
    /**
     * Call when select radar type
     */
    void onRadarTypeChanged(RadarType radarType);
}
