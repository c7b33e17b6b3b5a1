package com.selvovan.liveweatherradar.forecast.accurate.weather.presenter;

import com.selvovan.liveweatherradar.forecast.accurate.fragments.BaseFragment;

/**
 * Presenter bound to one fragment.
 */
public class FeedbackPresenter {

    private final BaseFragment fragment;

    public FeedbackPresenter(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public BaseFragment getFragment() {
        return fragment;
    }
}
