/*
 * Empty marker interface extending MvpView for activity views.
 */
package com.selvovan.liveweatherradar.forecast.accurate.base;

public interface ActivityView extends MvpView {
}
