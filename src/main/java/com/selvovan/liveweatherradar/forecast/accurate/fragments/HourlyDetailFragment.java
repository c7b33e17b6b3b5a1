/*
 * Shows an hourly forecast list from data passed in arguments, with no network request of its own.
 * initViews reads the hourly and daily lists, copies the hours into hourlyItems and builds a
 * WeatherDetailsAdapter in hourly mode. The adapter also gets the daily list and the first day's
 * moon phase. Unit, clock-format and display-setting changes each rebuild the adapter the same
 * way, since the preferences are read when the adapter is constructed.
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
import com.selvovan.liveweatherradar.forecast.accurate.adapters.WeatherDetailsAdapter;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.AdHelper;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.DataDay;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.DataHour;
import com.selvovan.liveweatherradar.forecast.accurate.weather.FeedbackConfig;

import java.util.ArrayList;

public class HourlyDetailFragment extends BaseFragment {

  private View rootView;
  private Toolbar toolbar;
  private TextView addressText, timeText;
  private ListView hourlyList;
  private LinearLayout bottomBanner;
  private WeatherDetailsAdapter adapter;

  private String addressName, timeZone;
  /**
   * hourlyItems is a copy that this fragment owns, while dailyItems is replaced by the list taken
   * directly from the arguments.
   */
  private ArrayList<Object> hourlyItems = new ArrayList<>(),
      dailyItems = new ArrayList<>();
  private ArrayList<DataHour> hourlyData = new ArrayList<>();
  private int timeOffset = 0;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
    FeedbackConfig.viewCount++;
    initViews();
    return rootView;
  }

  private void copyHourlyItems() {
    // A null hourly list leaves hourlyItems as it was, which is empty on first use, and that leads
    // to the empty-list branch in initViews.
    if (hourlyData != null) {
      hourlyItems.clear();
      hourlyItems.addAll(hourlyData);
    }
  }

  private void initViews() {
    toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
    addressText = (TextView) rootView.findViewById(R.id.tv_address_name);
    timeText = (TextView) rootView.findViewById(R.id.tv_hourly_time);
    hourlyList = (ListView) rootView.findViewById(R.id.lvHour);
    bottomBanner = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);

    ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
    ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);

    loadBannerAds();

    Bundle b = getArguments();
    hourlyData =
        (ArrayList<DataHour>) b.getSerializable("KEY_HOURLY");
    // This list is used without copying, and its first element must be a DataDay for the
    // moon-phase cast below.
    dailyItems =
        (ArrayList<Object>) b.getSerializable("KEY_DAY");

    copyHourlyItems();

    timeZone = b.getString("KEY_TIMEZONE");
    timeOffset = b.getInt("KEY_OFFSET");
    addressName = b.getString("KEY_ADDRESS_NAME");

    addressText.setText(addressName);
    timeText.setText(getContext().getString(R.string.title_hourly_weather));

    adapter =
        new WeatherDetailsAdapter(getActivity(), hourlyItems, dailyItems, timeZone, timeOffset,
            FeedbackConfig.VIEW_TYPE_HOURLY, isFahrenheit(), is12HourFormat());
    // This throws if KEY_DAY is empty or its first element is not a DataDay; each rebuild below
    // repeats the same cast.
    adapter.setMoonPhase(((DataDay) dailyItems.get(0)).getMoonPhase());
    hourlyList.setAdapter(adapter);
    adapter.notifyDataSetChanged();

    // The empty check runs after the adapter is bound, so an empty list is still set on the view
    // but hidden behind the search-location background.
    if (hourlyItems.size() == 0) {
      hourlyList.setVisibility(View.GONE);
      mainActivity.showBackgroundResource(R.drawable.bg_search_location);
    } else {
      hourlyList.setVisibility(View.VISIBLE);
    }
  }

  public void loadBannerAds() {
    AdHelper.attachAdView(bottomBanner, FeedbackConfig.BANNER_BOTTOM);
  }

  @Override public void onTemperatureUnitChanged() {
    super.onTemperatureUnitChanged();
    adapter =
        new WeatherDetailsAdapter(getActivity(), hourlyItems, dailyItems, timeZone, timeOffset,
            FeedbackConfig.VIEW_TYPE_HOURLY, isFahrenheit(), is12HourFormat());
    adapter.setMoonPhase(((DataDay) dailyItems.get(0)).getMoonPhase());
    hourlyList.setAdapter(adapter);
    adapter.notifyDataSetChanged();
  }

  @Override public void onTimeFormatChanged() {
    super.onTimeFormatChanged();
    adapter =
        new WeatherDetailsAdapter(getActivity(), hourlyItems, dailyItems, timeZone, timeOffset,
            FeedbackConfig.VIEW_TYPE_HOURLY, isFahrenheit(), is12HourFormat());
    adapter.setMoonPhase(((DataDay) dailyItems.get(0)).getMoonPhase());
    hourlyList.setAdapter(adapter);
    adapter.notifyDataSetChanged();
  }

  /**
   * Rebuilds the adapter exactly like the unit and time-format handlers, so the new adapter reads
   * isFahrenheit and is12HourFormat again.
   */
  @Override public void onDisplaySettingsChanged() {
    super.onDisplaySettingsChanged();
    adapter =
        new WeatherDetailsAdapter(getActivity(), hourlyItems, dailyItems, timeZone, timeOffset,
            FeedbackConfig.VIEW_TYPE_HOURLY, isFahrenheit(), is12HourFormat());
    adapter.setMoonPhase(((DataDay) dailyItems.get(0)).getMoonPhase());
    hourlyList.setAdapter(adapter);
    adapter.notifyDataSetChanged();
  }
}
