/*
 * Plain holder for one forecast day: start time, icon key and temperature range.
 */
package com.selvovan.liveweatherradar.forecast.accurate.widgets.hourly;

public class DailyItem {
    public long time = 0;
    public String icon = "";
    public double minTemp;
    public double maxTemp;

}
