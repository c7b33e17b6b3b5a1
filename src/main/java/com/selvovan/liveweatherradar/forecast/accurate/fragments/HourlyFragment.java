/*
 * Loads and shows the hourly forecast for one location and time, given as newInstance arguments.
 * onCreate unpacks the arguments and creates a WeatherDataLoader. When arguments were present,
 * onCreateView builds the views and calls loadWeather, which shows a cached WeatherEntity, reports
 * a missing network, or starts an hourly request. onSuccess parses the reply, shows it through
 * showWeather and caches it. The loading flag records whether a result has arrived, and
 * offsetApplied whether the header now uses the server's offset.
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

import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.adapters.WeatherDetailsAdapter;
import com.selvovan.liveweatherradar.forecast.accurate.database.ApplicationModules;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.AdHelper;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.DateFormatter;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.DataDay;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.DataHour;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.WeatherEntity;
import com.selvovan.liveweatherradar.forecast.accurate.network.RequestType;
import com.selvovan.liveweatherradar.forecast.accurate.network.WeatherDataLoader;
import com.selvovan.liveweatherradar.forecast.accurate.weather.FeedbackConfig;

import java.util.ArrayList;
import java.util.List;

public class HourlyFragment extends BaseFragment {

  private DataDay dayData;
  private View rootView;
  private Toolbar toolbar;
  private TextView addressText, timeText;
  private ListView hourlyList;
  private LinearLayout bottomBanner, emptyBanner;
  private WeatherDetailsAdapter adapter;
  private View progressBar;

  private String addressName, timeZone;
  private ArrayList<Object> hourlyItems = new ArrayList<>();
  /**
   * Created in onCreate only when arguments exist. loadWeather and onSuccess use it without a null
   * check, so those paths depend on the arguments being set.
   */
  private WeatherDataLoader weatherLoader;
  private double latitude, longitude;
  /**
   * Forecast time in seconds, multiplied by 1000 wherever it is formatted as milliseconds.
   */
  private long time;
  /**
   * Milliseconds added for the location's zone; it stays 0 until a WeatherEntity supplies an
   * offset.
   */
  private int timeOffset = 0;

  /**
   * loading starts true and turns false once a result is handled; useCurrentAddress changes only
   * the key used when saving to the cache.
   */
  private boolean useCurrentAddress = false, loading = true;

  public void setUseCurrentAddress(boolean useCurrentAddress) {
    this.useCurrentAddress = useCurrentAddress;
  }

  public void setDayData(DataDay dayData) {
    this.dayData = dayData;
  }

  /**
   * These keys must match the ones read in onCreate, which checks address_name to decide whether
   * the rest are present.
   */
  public static HourlyFragment newInstance(String addressName, String timeZone, double latitude,
      double longitude, long time) {
    Bundle args = new Bundle();
    DebugLog.loge("address_name: " + addressName);
    args.putString("address_name", addressName);
    args.putString("timeZone", timeZone);
    args.putDouble("latitude", latitude);
    args.putDouble("longitude", longitude);
    args.putLong("time", time);
    HourlyFragment fragment = new HourlyFragment();
    fragment.setArguments(args);
    return fragment;
  }

  private boolean offsetApplied = false;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle b = getArguments();
    if (b != null && b.containsKey("address_name")) {
      addressName = b.getString("address_name");
      timeZone = b.getString("timeZone");
      latitude = b.getDouble("latitude");
      longitude = b.getDouble("longitude");
      time = b.getLong("time");
      weatherLoader = new WeatherDataLoader(this);
      DebugLog.loge("address_name: " + addressName);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view;
    // addressName is non-null only when onCreate found the arguments, so the fetch path runs only
    // when weatherLoader has been created.
    if (addressName != null) {
      rootView = inflater.inflate(R.layout.fragment_list_hourly, container, false);
      initViews();
      loadWeather();
      view = rootView;
    } else {
      // Without arguments this falls back to Fragment's default, which creates no view, so nothing
      // is loaded.
      view = super.onCreateView(inflater, container, savedInstanceState);
    }
    return view;
  }

  private void initViews() {
    progressBar = rootView.findViewById(R.id.progressBar);
    toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
    addressText = (TextView) rootView.findViewById(R.id.tv_address_name);
    timeText = (TextView) rootView.findViewById(R.id.tv_hourly_time);
    hourlyList = (ListView) rootView.findViewById(R.id.lvHour);
    bottomBanner = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
    emptyBanner = (LinearLayout) rootView.findViewById(R.id.ll_banner_empty);

    // Runs while loading is still true, so only the bottom banner is attached here; the
    // empty-state banner waits for showWeather.
    loadBannerAds();

    progressBar.setVisibility(View.VISIBLE);
    addressText.setText(addressName);
    // This first title uses timeOffset 0 and the date-format preference; showWeather later
    // replaces it with the date adjusted to the zone.
    timeText.setText(getContext().getString(R.string.title_hourly_weather)
        + " "
        + DateFormatter.formatMillis(time * 1000, timeOffset,
        WeatherUtils.getDateFormatPreference(getContext())));

    ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
    ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowHomeEnabled(true);
  }

  public void loadWeather() {
    // The cache key joins the coordinates with a comma; for example, 10.5 and 20.25 give
    // "10.5,20.25".
    String locationTxt = latitude + "," + longitude;
    WeatherEntity weatherEntity = ApplicationModules.getInstance().getHourlyWeatherData(getContext(), time, locationTxt);

    // There are three outcomes. A cached entity is shown at once; with no network, a toast appears
    // and the progress bar stops; otherwise a request starts and the progress bar stays until
    // onSuccess or onError.
    if (weatherEntity != null) {
      loading = false;
      progressBar.setVisibility(View.GONE);
      showWeather(weatherEntity);
    } else if (!UtilsLib.isNetworkConnect(getContext())) {
      UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
      progressBar.setVisibility(View.GONE);
    } else {
      weatherLoader.requestHourlyWeather(latitude, longitude, time);
    }
  }

  public void loadBannerAds() {
    AdHelper.attachAdView(bottomBanner, FeedbackConfig.BANNER_BOTTOM);
    // When showWeather finds no hours it calls this method again, which attaches the bottom banner
    // a second time and also fills the empty-state banner.
    if (!loading && hourlyItems.isEmpty()) {
      AdHelper.attachAdView(emptyBanner, FeedbackConfig.BANNER_BOTTOM);
    }
  }

  private void setHourlyItems(List<DataHour> items) {
    if (items != null) {
      hourlyItems.clear();
      hourlyItems.addAll(items);
    }
  }

  public void showWeather(WeatherEntity weatherEntity) {
    loading = false;
    if (weatherEntity != null) {
      try {
        // The offset arrives as hours in text: "5.5" gives 5.5*60*60*1000 = 19,800,000 ms. On a
        // NumberFormatException the previous timeOffset is kept.
        this.timeOffset =
            (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
      } catch (NumberFormatException e) {
      }
      if (!offsetApplied) {
        timeText.setText(getContext().getString(R.string.title_hourly_weather) + " "
            + DateFormatter.formatDateStyled(time * 1000, this.timeOffset, getContext()));
        offsetApplied = true;
      }
      setHourlyItems(weatherEntity.getHourly().getData());
      timeZone = weatherEntity.getTimezone();

      // Unlike HourlyDetailFragment, no daily list is passed; the moon phase comes only from
      // dayData, if it was set.
      adapter =
          new WeatherDetailsAdapter(getActivity(), hourlyItems, null, weatherEntity.getTimezone(),
              this.timeOffset, FeedbackConfig.VIEW_TYPE_HOURLY, isFahrenheit(), is12HourFormat());
      if (dayData != null) {
        adapter.setMoonPhase(dayData.getMoonPhase());
      }
      hourlyList.setAdapter(adapter);
      adapter.notifyDataSetChanged();

      // An empty result hides the list and shows the search-location background. Because loading
      // is now false, the empty-state banner is added too.
      if (hourlyItems.size() == 0) {
        hourlyList.setVisibility(View.GONE);
        mainActivity.showBackgroundResource(R.drawable.bg_search_location);
        loadBannerAds();
      } else {
        hourlyList.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override public void onSuccess(RequestType type, String result, String cacheResult) {
    super.onSuccess(type, result, cacheResult);

    // Hide progress
    progressBar.setVisibility(View.GONE);
    // The progress bar is hidden and loading is cleared for every request type, but only an hourly
    // reply is parsed.
    loading = false;
    WeatherEntity weather;
    if (type.equals(RequestType.WEATHER_REQUEST_HOURLY)) {
      weatherLoader.setRequesting(false);
      weather = WeatherUtils.parseWeatherEntity(result);

      if (weather != null) {
        try {
          // A reply without a currently block is neither shown nor cached.
          if (weather.getCurrently() != null) {
            showWeather(weather);

            // The entry is cached under the coordinates, or under the fixed key CurrentAddress
            // after setUseCurrentAddress(true).
            String location = latitude + "," + longitude;
            if (useCurrentAddress) {
              location = "CurrentAddress";
            }
            ApplicationModules.getInstance().saveHourlyWeatherData(getContext(), cacheResult, location, weather);
          }
        } catch (Exception e) {
          DebugLog.loge(e);
        }
      }
    }
  }

  /**
   * This only hides the progress bar; no message appears and the list stays as it was.
   */
  @Override public void onError(RequestType type, int errorCode, String errorMessage) {
    super.onError(type, errorCode, errorMessage);
    // Hide progress
    progressBar.setVisibility(View.GONE);
  }
}
