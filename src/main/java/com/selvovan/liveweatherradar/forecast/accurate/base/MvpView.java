/*
 * Empty marker interface; BasePresenter attaches views of this type.
 */
package com.selvovan.liveweatherradar.forecast.accurate.base;

public interface MvpView {
}
