/*
 * Pages HomeWeatherFragment instances, one per address, in a circular layout. With more than one
 * address it adds a copy at each end: page 0 repeats the last address and page size+1 repeats the
 * first, so 3 addresses give 5 pages. With one address the count equals the size. Fragments are
 * created lazily in getItem and cached in a SparseArray keyed by page index. bindPage, resumePage
 * and setPageAddress act only on fragments already in that cache.
 */
package com.selvovan.liveweatherradar.forecast.accurate.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.selvovan.liveweatherradar.forecast.accurate.fragments.HomeWeatherFragment;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;

import java.util.ArrayList;

public class WeatherPagerAdapter extends FragmentStatePagerAdapter {

    private ArrayList<Address> addresses = new ArrayList<>();

    /**
     * Maps page index to fragment, with every slot null until getItem creates its fragment.
     */
    SparseArray<Fragment> fragments = new SparseArray<>();

    private boolean circular = true;

    public WeatherPagerAdapter(FragmentManager fm, ArrayList<Address> addresses) {
        super(fm);
        this.addresses = addresses;
        // A null list becomes empty, so getCount returns 0.
        if (this.addresses == null) {
            this.addresses = new ArrayList<>();
        }

        initFragmentSlots();
    }

    private void initFragmentSlots() {
        fragments.clear();
        int bound = addresses.size();
        // Uses the same rule as getCount: 3 addresses give slots 0 to 4, and 1 address gives slot
        // 0 only.
        if (bound > 1) {
            bound += 2;
        }
        for (int i = 0; i < bound; i++) {
            fragments.put(i, null);
        }
    }

    @Override
    public Fragment getItem(int id) {
        // Worked example with 3 addresses: page 0 maps to index 2, page 4 to index 0, and page 2
        // to index 1. With 1 address, page 0 maps to 0.
        int position = getRealPosition(id);
        if (fragments.get(id) == null) {
            // The second argument is false only for page 1, the first real page, and true for
            // every other page, including the wrap copies.
            fragments.put(id, HomeWeatherFragment.newInstance(addresses.get(position), id != 1));
        }
        return fragments.get(id);
    }

    public int getRealPosition(int pagePosition) {
        int numPages = addresses.size();
        if (pagePosition == 0) {
            return numPages - 1;
        } else if (pagePosition == numPages + 1) {
            return 0;
        } else {
            return pagePosition - 1;
        }
    }

    @Override
    public int getCount() {
        int bound = addresses.size();
        if (bound > 1) {
            bound += 2;
        }
        return bound;
    }

    /**
     * Shows the ads of a real page (the ad layout on the ad page, the bottom banner on a weather
     * page); the two wrap copies (page 0 and page size+1) are left as they are. A single address
     * has no wrap copies: page 0 is the real page.
     */
    public void resumePage(int id) {
        int bound = addresses.size();
        bound += 1;
        boolean isWrapCopy = true;
        // Worked example with 3 addresses: bound is 4, so ids 0 and 4 are copies and ids 1 to 3
        // show ads.
        if (addresses.size() == 1 || id != 0 && id != bound) {
            isWrapCopy = false;
        }
        if (fragments.get(id) != null && !isWrapCopy) {
            ((HomeWeatherFragment) fragments.get(id)).showAdsLayout();
        }
    }

    public void bindPage(int id) {
        int position = 0;
        int bound = addresses.size();
        boolean inner;
        if (bound == 1) {
            // A single address has no wrap copies: page 0 is the real page.
            inner = true;
        } else if (id == 0) {
            inner = false;
            position = bound - 1;
        } else if (id == bound + 1) {
            inner = false;
            position = 0;
        } else {
            inner = true;
            position = id - 1;
        }
        // Copies are never updated here. Worked example with 3 addresses: id 2 gets address 1 with
        // the flag false, and id 1 gets address 0 with the flag true.
        if (fragments.get(id) != null && inner) {
            ((HomeWeatherFragment) fragments.get(id)).setAddress(addresses.get(position), position == 0);
            ((HomeWeatherFragment) fragments.get(id)).showAdsLayout();
        }
    }

    public void setPageAddress(int id) {
        int position = 0;
        int bound = addresses.size();

        // Unlike bindPage, this also updates the wrap copies and has no single-address branch.
        // With one address, id 0 still maps to index 0.
        if (id == 0) {
            position = bound - 1;
        } else if (id == bound + 1) {
            position = 0;
        } else {
            position = id - 1;
        }

        if (fragments.get(id) != null) {
            ((HomeWeatherFragment) fragments.get(id)).setAddress(addresses.get(position), position == 0);
        }
    }

    public int getAddressCount() {
        return addresses == null ? 0 : addresses.size();
    }
}
