package com.selvovan.liveweatherradar.forecast.accurate.widgets;

import android.content.Context;

import com.selvovan.liveweatherradar.R;

/**
 * 5x1 widget: the 4x1 widget drawn with the 5x1 layouts.
 */
public class WidgetProvider_5x1 extends WidgetProvider_4x1 {

    @Override
    public Class getProviderClass() {
        return WidgetProvider_5x1.class;
    }

    @Override
    public int getLayoutId(Context context) {
        if (fitsExpandedHeight(context)) {
            return R.layout.view_widget_5x1_note8;
        }

        if (fitsMinHeight(context)) {
            return R.layout.view_widget_5x1_s8;
        }

        if (isTallEnough(context)) {
            return R.layout.view_widget_5x1_hl;
        }

        return R.layout.view_widget_5x1;
    }
}
