package com.selvovan.liveweatherradar.forecast.accurate.weather.customview;

import android.support.v4.view.ViewPager;

import com.selvovan.liveweatherradar.forecast.accurate.adapters.WeatherPagerAdapter;
import com.selvovan.liveweatherradar.forecast.accurate.custom.CustomViewPager;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;

import java.util.ArrayList;

/**
 * Circular paging for the home pager. With more than one address, page 0 is a copy of the last
 * address and page size+1 a copy of the first (see WeatherPagerAdapter); when a swipe settles on
 * a copy, the pager jumps without animation to the real page. A real page is bound to its address
 * once it rests fully on screen: after the pager's first layout, at the end of a swipe and after a
 * jump.
 */
public class WeatherPageChangeListener implements ViewPager.OnPageChangeListener {

    private final CustomViewPager viewPager;
    private final WeatherPagerAdapter pagerAdapter;
    private final ArrayList<Address> addresses;
    private int currentPosition;
    private int boundPosition = -1;

    public WeatherPageChangeListener(CustomViewPager viewPager, WeatherPagerAdapter pagerAdapter,
                                     ArrayList<Address> addresses) {
        this.viewPager = viewPager;
        this.pagerAdapter = pagerAdapter;
        this.addresses = addresses;
        this.currentPosition = viewPager.getCurrentItem();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        int size = addresses.size();
        boolean copy = size > 1 && (position == 0 || position == size + 1);
        if (positionOffsetPixels != 0 || copy || position == boundPosition || viewPager.getChildCount() == 0) {
            return;
        }
        boundPosition = position;
        // Posted, so that the page is not bound in the middle of the pager's layout.
        viewPager.post(() -> pagerAdapter.bindPage(position));
    }

    @Override
    public void onPageSelected(int position) {
        currentPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state != ViewPager.SCROLL_STATE_IDLE) {
            return;
        }
        int size = addresses.size();
        int page = currentPosition;
        if (size > 1 && page == 0) {
            page = size;
        } else if (size > 1 && page == size + 1) {
            page = 1;
        }
        if (page != currentPosition) {
            viewPager.setCurrentItem(page, false);
        }
    }
}
