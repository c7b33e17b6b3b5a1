package com.selvovan.liveweatherradar.forecast.accurate.weather.indicator;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The dot page indicator of the lock screen and the widget guide.
 */
public class CirclePageIndicatorLockScreen extends CirclePageIndicator {

    public CirclePageIndicatorLockScreen(Context context) {
        super(context);
    }

    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
