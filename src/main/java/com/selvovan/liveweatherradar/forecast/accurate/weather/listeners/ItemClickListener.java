package com.selvovan.liveweatherradar.forecast.accurate.weather.listeners;

/**
 * Marks the owner of an item list (HourlyForecastAdapter keeps it). It declares no callbacks of its
 * own.
 */
public interface ItemClickListener {
}
