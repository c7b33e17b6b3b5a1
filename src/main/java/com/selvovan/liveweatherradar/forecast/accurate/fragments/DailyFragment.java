/*
 * Shows a daily forecast list built entirely from fragment arguments, with no network request of
 * its own. onCreateView inflates the layout and calls initViews, which sets up the toolbar and
 * bottom banner, copies the KEY_DAY days into dailyItems and binds a WeatherDetailsAdapter in
 * daily mode. A unit or clock-format change rebuilds the adapter, because both settings are passed
 * in when it is constructed.
 */
package com.selvovan.liveweatherradar.forecast.accurate.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.FeatureFlags;
import com.selvovan.liveweatherradar.forecast.accurate.adapters.WeatherDetailsAdapter;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.AdHelper;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.DataDay;
import com.selvovan.liveweatherradar.forecast.accurate.weather.FeedbackConfig;

import java.util.ArrayList;

public class DailyFragment extends BaseFragment {

  private View rootView;
  private Toolbar toolbar;
  private TextView addressText;
  private ListView dayList;
  private LinearLayout bottomBanner;
  private WeatherDetailsAdapter adapter;
  /**
   * The list handed to the adapter; updateItems refills it in place from days.
   */
  private ArrayList<Object> dailyItems = new ArrayList<>();
  private ArrayList<DataDay> days = new ArrayList<>();
  private String addressName, timeZone;
  private int timeOffset = 0;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_list_day, container, false);
    // A static counter shared through FeedbackConfig, incremented once for each inflated view.
    FeedbackConfig.viewCount++;
    initViews();
    return rootView;
  }

  private void updateItems() {
    // Clearing first keeps the entries from doubling if this runs again; if KEY_DAY is absent,
    // days is null and addAll throws.
    dailyItems.clear();
    dailyItems.addAll(days);
    if (FeatureFlags.enableAnalytics) {
    }
  }

  private void initViews() {
    toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_daily);
    addressText = (TextView) rootView.findViewById(R.id.tv_address_name);
    dayList = (ListView) rootView.findViewById(R.id.lvDay);
    bottomBanner = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);

    ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
    ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);

    setupBanner();

    // Arguments must be set, and each key must come from whoever creates the fragment; a missing
    // KEY_OFFSET reads as 0.
    Bundle b = getArguments();
    days = (ArrayList<DataDay>) b.getSerializable("KEY_DAY");
    timeOffset = b.getInt("KEY_OFFSET");
    timeZone = b.getString("KEY_TIMEZONE");
    addressName = b.getString("KEY_ADDRESS_NAME");

    addressText.setText(addressName);
    updateItems();

    // Daily mode passes null for the hourly list. The unit and clock format are read from
    // preferences here and stay fixed for this adapter.
    adapter =
        new WeatherDetailsAdapter(getActivity(), null, dailyItems, timeZone, timeOffset,
            FeedbackConfig.VIEW_TYPE_DAILY, isFahrenheit(), is12HourFormat());
    dayList.setAdapter(adapter);
    // With no days, the list is hidden and MainActivity shows the search-location background
    // instead.
    if (dailyItems.size() == 0) {
      dayList.setVisibility(View.GONE);
      mainActivity.showBackgroundResource(R.drawable.bg_search_location);
    } else {
      dayList.setVisibility(View.VISIBLE);
    }
    adapter.notifyDataSetChanged();
  }

  public void setupBanner() {
    AdHelper.attachAdView(bottomBanner, FeedbackConfig.BANNER_BOTTOM);
  }

  @Override public void onTemperatureUnitChanged() {
    super.onTemperatureUnitChanged();
    // A new adapter is the only way to apply the changed preference, because isFahrenheit and
    // is12HourFormat are constructor arguments. The same dailyItems list is reused.
    adapter =
        new WeatherDetailsAdapter(getActivity(), null, dailyItems, timeZone, timeOffset,
            FeedbackConfig.VIEW_TYPE_DAILY, isFahrenheit(), is12HourFormat());
    dayList.setAdapter(adapter);
    adapter.notifyDataSetChanged();
  }

  @Override public void onTimeFormatChanged() {
    super.onTimeFormatChanged();
    adapter =
        new WeatherDetailsAdapter(getActivity(), null, dailyItems, timeZone, timeOffset,
            FeedbackConfig.VIEW_TYPE_DAILY, isFahrenheit(), is12HourFormat());
    dayList.setAdapter(adapter);
    adapter.notifyDataSetChanged();
  }
}
