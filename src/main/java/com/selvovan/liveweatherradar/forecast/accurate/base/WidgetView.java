/*
 * Empty marker interface extending ActivityView; BaseWidget implements it.
 */
package com.selvovan.liveweatherradar.forecast.accurate.base;

public interface WidgetView extends ActivityView {

}
