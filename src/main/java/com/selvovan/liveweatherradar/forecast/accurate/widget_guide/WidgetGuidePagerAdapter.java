package com.selvovan.liveweatherradar.forecast.accurate.widget_guide;

import android.support.v4.app.i;
import android.support.v4.app.n;
import android.support.v4.app.s;

import java.util.List;

public class WidgetGuidePagerAdapter extends s {

    /**
     * This is the caller's list, not a copy, and the page count follows its size.
     */
    List<GuideStep> steps;

    public WidgetGuidePagerAdapter(n fm, List<GuideStep> steps) {
        super(fm);
        this.steps = steps;
    }

    @Override
    public i a(int position) {
        // A new page is built from the step at this position.
        return PagerWidgetGuideItem.newInstance(steps.get(position));
    }

    @Override
    public int b() {
        return steps.size();
    }
}
