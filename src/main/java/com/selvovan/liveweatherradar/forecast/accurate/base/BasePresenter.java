package com.selvovan.liveweatherradar.forecast.accurate.base;

/**
 * Holds at most one view. getView returns null before attachView and after detachView, so callers
 * must check it.
 */
public abstract class BasePresenter<V extends MvpView> {

    private V view;

    /**
     * Set or attach the view to this presenter
     */
    public void attachView(V view) {
        this.view = view;
    }

    /**
     * Detach the view from this presenter.
     */
    public void detachView() {
        view = null;
    }

    /**
     * Get the attached view. You should always check if the view is not null.
     *
     * @return the view associated with this presenter
     */
    public V getView() {
        return view;
    }
}
