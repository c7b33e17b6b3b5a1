/*
 * Supplies one page fragment per guide step, with the count taken from the shared step list. The
 * state adapter builds a fresh fragment for each position on demand and saves and drops pages that
 * leave the pager.
 */
package com.selvovan.liveweatherradar.forecast.accurate.widget_guide;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class WidgetGuidePagerAdapter extends FragmentStatePagerAdapter {

    List<GuideStep> steps;

    public WidgetGuidePagerAdapter(FragmentManager fm, List<GuideStep> steps) {
        super(fm);
        this.steps = steps;
    }

    @Override
    public Fragment getItem(int position) {
        return PagerWidgetGuideItem.newInstance(steps.get(position));
    }

    @Override
    public int getCount() {
        return steps.size();
    }
}
