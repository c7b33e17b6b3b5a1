/*
 * Links a widget to its host activity during construction and notifies it through
 * onWidgetAttached; subclasses build their views in setupView.
 */
package com.selvovan.liveweatherradar.forecast.accurate.base;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Frame layout bound to the BaseActivity that hosts it.
 */
public abstract class BaseWidget extends FrameLayout implements WidgetView {

    private BaseActivity activity;

    public BaseWidget(Context context) {
        super(context);

        bindActivity(context);
    }

    /**
     * Only a context that is itself a BaseActivity is kept; any other leaves getBaseActivity
     * returning null and skips the hook.
     */
    private void bindActivity(Context context) {
        if (context instanceof BaseActivity) {
            activity = (BaseActivity) context;
            activity.onWidgetAttached();
        }
    }

    public BaseActivity getBaseActivity() {
        return activity;
    }

    protected abstract void setupView();
}
