/*
 * Shows the weather for one stored address on the home screen: current conditions, a 24-hour
 * strip, a daily list with a temperature range chart and unit-dependent readings, or an ad page
 * instead when the address is flagged as an ad slot. setAddress is the entry point once
 * onCreateView has built the views; it either shows cached data from ApplicationModules or calls
 * refreshWeather, which asks WeatherDataLoader for fresh data. Results come back through onSuccess
 * or onError, and onSuccess parses the response, renders it with updateUI and saves it back to the
 * cache. updateUI fills the shared fields currently, today, hourlyData, dailyData, timezone and
 * timeOffset, which the unit, time-format and click handlers later reuse without fetching again.
 */
package com.selvovan.liveweatherradar.forecast.accurate.fragments;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.text.TextUtilsCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.adapters.DailyChartAdapter;
import com.selvovan.liveweatherradar.forecast.accurate.adapters.DailyForecastAdapter;
import com.selvovan.liveweatherradar.forecast.accurate.adapters.HourlyForecastAdapter;
import com.selvovan.liveweatherradar.forecast.accurate.network.RequestType;
import com.selvovan.liveweatherradar.forecast.accurate.network.WeatherDataLoader;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.AdHelper;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.AppStoreHelper;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.DateFormatter;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.database.ApplicationModules;
import com.selvovan.liveweatherradar.forecast.accurate.database.Preference;
import com.selvovan.liveweatherradar.forecast.accurate.database.PreferenceHelper;
import com.selvovan.liveweatherradar.forecast.accurate.models.BarChartItem;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;
import com.selvovan.liveweatherradar.forecast.accurate.models.Precipitation;
import com.selvovan.liveweatherradar.forecast.accurate.models.Pressure;
import com.selvovan.liveweatherradar.forecast.accurate.models.WindSpeed;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.Currently;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.DataDay;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.DataHour;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.WeatherEntity;
import com.selvovan.liveweatherradar.forecast.accurate.weather.FeedbackConfig;
import com.selvovan.liveweatherradar.forecast.accurate.weather.listeners.ItemClickListener;
import com.selvovan.liveweatherradar.forecast.accurate.weather.listeners.LocationCallback;
import com.selvovan.liveweatherradar.forecast.accurate.weather.listeners.ScrollListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Home Weather Fragment
 */
public class HomeWeatherFragment extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener,
        LocationCallback, ScrollListener, ItemClickListener {

    private HourlyForecastAdapter hourlyAdapter;
    private DailyForecastAdapter dailyAdapter;
    /**
     * Address whose weather is shown; replaced by the "Address" argument in onCreateView and again
     * by each setAddress call with a non-null address.
     */
    private Address address;
    /**
     * Last entity rendered by updateUI; stays null until the first render, and refreshWeather and
     * onItemClick use that null to tell that nothing is shown yet.
     */
    private WeatherEntity weatherEntity;
    /**
     * Starts as an empty object and is replaced by the entity's current block in updateUI, so the
     * unit and background handlers have an object to read before any data arrives.
     */
    private Currently currently = new Currently();
    private DataDay today = new DataDay();
    /**
     * Daily entries from the last render; element 0 is also kept as today, and the list goes to
     * the daily adapter and the detail screens.
     */
    private ArrayList<DataDay> dailyData = new ArrayList<>();
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    /**
     * Timezone string of the last render; onTimeFormatChanged treats a non-null value as the sign
     * that weather has been rendered.
     */
    private String timezone;
    /**
     * Set by setAddress; when true, updateUI saves the entity to shared preferences and replaces
     * timeOffset with the device zone's offset.
     */
    private boolean loadFromDatabase;
    /**
     * Offset in milliseconds added to UTC times before formatting; for example an entity offset of
     * "5.5" hours becomes 5.5 * 60 * 60 * 1000 = 19800000.
     */
    private int timeOffset = 0;
    private View rootView;
    /**
     * Created in onCreateView with this fragment as its listener, so its results arrive in
     * onSuccess and onError below.
     */
    private WeatherDataLoader weatherRequester;

    //Views
    private TextView dateText, hourText, hourTypeText, temperatureText, temperatureUnitText, rainProbabilityText, currentlyDetailText, detailWeatherText,
            minTempText, maxTempText, windText, summaryText, sunriseText, sunsetText, chanceOfRainText, feelsLikeText,
            humidityText, dewPointText, precipitationText, pressureText, cloudCoverText, moonPhaseText, uvIndexText;

    private ImageView weatherIcon, moonPhaseIcon, precipIcon, rateButton, shareButton;
    private LinearLayout currentlyDetailLayout, weatherLayout, detailWeatherLayout;
    private LinearLayout nativeAdLayout, nativeBottomAdLayout, adsTwoLayout, bottomAdLayout;
    private RecyclerView hourlyList, dailyList, dailyChart;
    private SwipeRefreshLayout refreshLayout;
    private ForecastDetailDialogs detailDialogs;
    private RelativeLayout adsLayout;
    private ScrollView weatherScroll, adsScroll;
    private LinearLayout locationLayout;
    /**
     * Kept in a field only so updateUI can remove the listener it added on its previous run before
     * adding a new one.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;


    /**
     * Gives address a non-null value, so code that reads it before the arguments are applied has
     * an object to work on.
     */
    public HomeWeatherFragment() {
        address = new Address();
    }

    /**
     * @param address address to show
     * @param load    only stored in the bundle
     * @return Home Weather Fragment
     */
    public static HomeWeatherFragment newInstance(Address address, boolean load) {
        // Only the "Address" entry is read back, in onCreateView; the "Load" flag is written into
        // the bundle but nothing in this class reads it.
        HomeWeatherFragment fragment = new HomeWeatherFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("Load", load);
        bundle.putSerializable("Address", address);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Inflates the layout and binds every view in initViews before anything else touches them;
     * setAddress and updateUI depend on these views and must not run before this method.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        initViews();
        // The shared ad container is hidden once more than three addresses are stored and shown
        // otherwise, including when the list is null; for example four stored addresses give GONE
        // and three give VISIBLE.
        if (Preference.getAddressList(getContext()) != null && Preference.getAddressList(getContext()).size() > 3) {
            mainActivity.getAdContainer().setVisibility(View.GONE);
        } else {
            mainActivity.getAdContainer().setVisibility(View.VISIBLE);
        }
        // Replaces the default Address from the constructor with the one passed to newInstance;
        // the argument bundle must be set, or getArguments() returns null here.
        address = (Address) getArguments().getSerializable("Address");
        weatherRequester = new WeatherDataLoader(this);
        return rootView;
    }


    /**
     * Switches the page to a new address: sets the title, then shows either the ad page or the
     * weather page, and for a weather page renders cached data or starts a refresh. A null address
     * leaves everything unchanged.
     */
    public void setAddress(Address address, boolean isLoadFromDatabase) {
        if (address != null) {
            this.address = address;
            this.loadFromDatabase = isLoadFromDatabase;
            // Read once before the branches below, since the ad flag decides which of the two
            // layouts is visible.
            boolean isAdView = this.address.isAdView();
            assert mainActivity != null;
            if (Preference.getAddressList(getContext()) != null && Preference.getAddressList(getContext()).size() > 3) {
                mainActivity.getAdContainer().setVisibility(View.GONE);
            } else {
                mainActivity.getAdContainer().setVisibility(View.VISIBLE);
            }
            // A current-location address with no formatted name gets the localized "current
            // location" string, so the title set on the next line is never empty for that case.
            if ((this.address.getFormatted_address() == null || this.address.getFormatted_address().isEmpty()) && this.address.isCurrentAddress) {
                this.address.setFormatted_address(getString(R.string.txt_current_location));
            }
            mainActivity.setTitleText(this.address.getFormatted_address());
            // Ad slots hide the weather layout, attach two ad views and scroll the ad page back to
            // its top; no weather is loaded for them.
            if (isAdView) {
                weatherLayout.setVisibility(View.GONE);
                adsLayout.setVisibility(View.VISIBLE);
                AdHelper.attachAdView(adsTwoLayout, FeedbackConfig.ADS_PLACEMENT_MAIN);
                AdHelper.attachAdView(nativeAdLayout, FeedbackConfig.NATIVE_PLACEMENT_HOME);
                adsScroll.fullScroll(ScrollView.FOCUS_UP);
            } else {
                weatherLayout.setVisibility(View.VISIBLE);
                adsLayout.setVisibility(View.GONE);
                weatherScroll.fullScroll(ScrollView.FOCUS_UP);
                // Addresses without geometry have no coordinates, so no cache lookup or request is
                // made and the weather page keeps its previous content.
                if (this.address != null && this.address.getGeometry() != null) {
                    // Cache is keyed by ApplicationModules.getAddressId, the same key onSuccess
                    // saves under, so a successful fetch for this address is found here next time.
                    WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(getContext(), ApplicationModules.getAddressId(this.address));
                    if (weather != null) {
                        mainActivity.setHomeImage(WeatherUtils.getBackgroundRes(weather.getCurrently().getIcon()), isBackgroundHidden());
                        // cached data older than 30 minutes
                        if ((System.currentTimeMillis() - weather.getUpdatedTime()) > 1800000L) {
                            refreshWeather();
                        }
                        // Cached data is rendered even when a refresh was just requested; for
                        // example data 40 minutes old triggers refreshWeather and is still shown
                        // here, while data 20 minutes old is shown with no request at all.
                        updateUI(weather);
                    } else {
                        refreshWeather();
                    }
                }
            }
        }
    }

    /**
     * For an ad-slot address this repeats the ad setup from setAddress; for a weather address it
     * only attaches the banner into the bottom ad container.
     */
    public void showAdsLayout() {
        if (address.isAdView()) {
            weatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            AdHelper.attachAdView(nativeAdLayout, FeedbackConfig.NATIVE_PLACEMENT_HOME);
            AdHelper.attachAdView(adsTwoLayout, FeedbackConfig.ADS_PLACEMENT_MAIN);
            adsScroll.fullScroll(ScrollView.FOCUS_UP);
        } else {
            AdHelper.attachAdView(bottomAdLayout, FeedbackConfig.ADS_PLACEMENT_MAIN);
        }
    }

    /**
     * Uses the cache when it is fresh, otherwise starts a network request, and turns off the
     * pull-to-refresh spinner on every path that does not wait for a response. Returns at once
     * when the fragment has no context or the address lacks coordinates.
     */
    private void refreshWeather() {
        if (getContext() == null || address == null || address.getGeometry() == null ||
                address.getGeometry().getLocation() == null) return;
        double lng = address.getGeometry().getLocation().getLng();
        double lat = address.getGeometry().getLocation().getLat();
        DebugLog.loge("\nlatitude, longitude: " + lat + "," + lng);
        try {
            // Looked up again rather than passed in, so a pull-to-refresh also benefits from the
            // cache; the 15-minute window here is shorter than the 30-minute one in setAddress.
            WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(getContext(), ApplicationModules.getAddressId(address));
            // cached data newer than 15 minutes is used without a new request
            if (weather != null && (System.currentTimeMillis() - weather.getUpdatedTime()) < 900000L) {
                DebugLog.loge("\nUse data in DB " +
                        "- Data updated: " + UtilsLib.getDateTime(Long.valueOf(weather.getUpdatedTime()), "dd-MM-yyyy HH:mm:ss"));
                // Fresh cached data is only rendered when nothing has been shown yet; an existing
                // render is left as it is.
                if (weatherEntity == null) updateUI(weather);
                refreshLayout.setRefreshing(false);
                mainActivity.setLocationClickable(true);
            } else {
                // The progress dialog opened here is dismissed in onSuccess or onError, which also
                // stop the spinner once the response returns.
                if (WeatherUtils.isNetworkConnected(getContext())) {
                    WeatherUtils.showProgressDialog(getContext(), getContext().getString(R.string.alert_loading_data));
                    weatherRequester.requestWeatherIfStale15(lat, lng, 0L);
                } else {
                    // Without a network connection the default background is shown and the user
                    // gets a toast; the page keeps whatever weather it already displayed.
                    mainActivity.setHomeImage(R.drawable.bg1, isBackgroundHidden());
                    refreshLayout.setRefreshing(false);
                    UtilsLib.showToast(getContext(), getContext().getString(R.string.network_not_found));
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the spinner first, because refreshWeather only ever turns it off, either at once for a
     * cache hit or later in the response handlers.
     */
    @Override
    public void onRefresh() {
        refreshLayout.setRefreshing(true);
        refreshWeather();
        mainActivity.setLocationClickable(true);
    }

    /**
     * Looks up every view in rootView and wires the click, refresh, scroll, share and rate
     * listeners; rootView must already be inflated, so this runs only from onCreateView.
     */
    public void initViews() {
        locationLayout = (LinearLayout) rootView.findViewById(R.id.ll_click_location);
        // The location row hands off to the activity's location screen instead of acting inside
        // this fragment.
        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainActivity.openMyLocation();
            }
        });
        nativeAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_home_page);
        adsTwoLayout = (LinearLayout) rootView.findViewById(R.id.ll_ads_two);
        bottomAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_AdView_Botton);
        nativeBottomAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_adview_bottom);
        weatherLayout = (LinearLayout) rootView.findViewById(R.id.ll_home_weather);
        adsLayout = (RelativeLayout) rootView.findViewById(R.id.ll_adsview);
        currentlyDetailLayout = (LinearLayout) rootView.findViewById(R.id.ll_detail_currently);
        detailWeatherLayout = (LinearLayout) rootView.findViewById(R.id.ll_detail_weather_detail);
        // Starting state: the weather page is visible, the "more detail" link under the summary is
        // hidden until updateUI finds the summary cut off, and the weather-detail link is shown.
        weatherLayout.setVisibility(View.VISIBLE);
        currentlyDetailLayout.setVisibility(View.GONE);
        detailWeatherLayout.setVisibility(View.VISIBLE);
        dailyChart = (RecyclerView) rootView.findViewById(R.id.rvChartDaily);
        currentlyDetailText = (TextView) rootView.findViewById(R.id.tv_detail_currently);
        detailWeatherText = (TextView) rootView.findViewById(R.id.tv_detail_weather_detail);
        chanceOfRainText = (TextView) rootView.findViewById(R.id.tv_chance_of_rain);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.red_strip);
        weatherScroll = (ScrollView) rootView.findViewById(R.id.scrollWeather);
        adsScroll = (ScrollView) rootView.findViewById(R.id.scroll_page_ads);
        assert mainActivity != null;
        hourTypeText = (TextView) rootView.findViewById(R.id.tvHourType);
        dateText = (TextView) rootView.findViewById(R.id.tvDate);
        hourText = (TextView) rootView.findViewById(R.id.tvHour);
        temperatureText = (TextView) rootView.findViewById(R.id.tvTemperature);

        temperatureUnitText = (TextView) rootView.findViewById(R.id.tvTypeTemperature);

        maxTempText = (TextView) rootView.findViewById(R.id.tvMaxTemperature);
        minTempText = (TextView) rootView.findViewById(R.id.tvMinTemperature);

        rainProbabilityText = (TextView) rootView.findViewById(R.id.tv_rain_probability);

        windText = (TextView) rootView.findViewById(R.id.tvWind);
        summaryText = (TextView) rootView.findViewById(R.id.tvSummary);
        precipIcon = (ImageView) rootView.findViewById(R.id.ivPrecipType);
        rateButton = (ImageView) rootView.findViewById(R.id.iv_rate_home);
        shareButton = (ImageView) rootView.findViewById(R.id.iv_share_home);

        humidityText = (TextView) rootView.findViewById(R.id.tvHumidity);
        precipitationText = (TextView) rootView.findViewById(R.id.tvPrecipitation);
        feelsLikeText = (TextView) rootView.findViewById(R.id.tvWillHome);
        sunriseText = (TextView) rootView.findViewById(R.id.tvSunrise);
        dewPointText = (TextView) rootView.findViewById(R.id.tvDewPoint);
        cloudCoverText = (TextView) rootView.findViewById(R.id.tvCloudCover);
        uvIndexText = (TextView) rootView.findViewById(R.id.tv_uv_index);
        pressureText = (TextView) rootView.findViewById(R.id.tvPressure);
        sunsetText = (TextView) rootView.findViewById(R.id.tvSunset);

        weatherIcon = (ImageView) rootView.findViewById(R.id.ivWeatherHome);

        moonPhaseText = (TextView) rootView.findViewById(R.id.tv_moon_phases);
        moonPhaseIcon = (ImageView) rootView.findViewById(R.id.iv_moon_phases);

        dailyList = (RecyclerView) rootView.findViewById(R.id.rvDay);
        hourlyList = (RecyclerView) rootView.findViewById(R.id.rvHour);

        TextView moreHour = (TextView) rootView.findViewById(R.id.llMoreHour);
        TextView moreDay = (TextView) rootView.findViewById(R.id.llMoreDay);

        // Both bottom ad containers start hidden; showAdsLayout attaches a banner into
        // bottomAdLayout.
        nativeBottomAdLayout.setVisibility(View.GONE);
        bottomAdLayout.setVisibility(View.GONE);
        moreHour.setOnClickListener(this);
        moreDay.setOnClickListener(this);
        hourlyList.setOnClickListener(this);
        dailyList.setOnClickListener(this);
        currentlyDetailText.setOnClickListener(this);
        detailWeatherText.setOnClickListener(this);
        weatherScroll.fullScroll(ScrollView.FOCUS_UP);
        adsScroll.fullScroll(ScrollView.FOCUS_UP);
        // Pull-to-refresh is enabled only while the weather scroll view sits at its top; for
        // example a scroll offset of 0 enables it and any larger offset disables it, so scrolling
        // upward inside the page does not trigger a refresh.
        weatherScroll.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (weatherScroll.getScrollY() == 0) {
                refreshLayout.setEnabled(true);
            } else {
                refreshLayout.setEnabled(false);
            }
        });

        // Share and rate buttons call into helpers and do not touch the fragment's weather state.
        shareButton.setOnClickListener(v -> AppStoreHelper.shareApp(getActivity()));
        rateButton.setOnClickListener((View v) -> {
            WeatherUtils.openFeedbackDialog(getContext());
        });
    }

    /**
     * Called with the loader's result; the progress dialog and spinner are cleared for every
     * request type, while parsing, rendering and caching happen only for weather requests.
     */
    @Override
    public void onSuccess(final RequestType requestType, String response, String url) {
        Log.e(this.getClass().getSimpleName(), "onSuccess: " + address.getFormatted_address());
        WeatherUtils.dismissProgressDialog();
        refreshLayout.setRefreshing(false);
        // Releases the loader's busy flag before parsing, so a parse failure does not leave it
        // marked as requesting.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            weatherRequester.setRequesting(false);
            // A null result from the parser skips rendering, caching and widget updates, leaving
            // the previous display in place.
            WeatherEntity weatherEntity = WeatherUtils.parseWeatherEntity(response);
            if (weatherEntity != null) {
                weatherEntity.setAddressFormatted(address.getFormatted_address());
                // Stamped with the receipt time; setAddress and refreshWeather compare against
                // this value for their 30-minute and 15-minute checks.
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                updateUI(weatherEntity);
                // Saved under the same address key that setAddress and refreshWeather read, after
                // rendering, and then all widgets are refreshed from the stored data.
                if (address != null)
                    ApplicationModules.getInstance().saveWeatherData(getContext(), ApplicationModules.getAddressId(address), weatherEntity);
                WeatherUtils.updateAllWidgets(getContext());
            }
            refreshLayout.setRefreshing(false);
            mainActivity.setLocationClickable(true);
        }
        // The base class handler runs after this fragment's own handling for every request type.
        super.onSuccess(requestType, response, url);
    }

    /**
     * Builds one bar per day from that day's low and high, with every bar scaled against the
     * widest range. Returns without drawing when there is no entity or the daily list is empty.
     */
    public void setupTemperatureChart() {
        if (weatherEntity == null || weatherEntity.getDaily() == null || weatherEntity.getDaily().getData().isEmpty())
            return;
        ArrayList<BarChartItem> chartList = new ArrayList<>();
        double highTemp, lowTemp;
        int max = 0, range;
        for (DataDay day : weatherEntity.getDaily().getData()) {
            highTemp = day.getTemperatureMax();
            lowTemp = day.getTemperatureMin();
            // Stored temperatures are Fahrenheit; in Celsius mode both ends are converted and
            // truncated to whole degrees before the range is taken.
            if (!isFahrenheit()) {
                highTemp = (int) WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax());
                lowTemp = (int) WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin());
            }
            // Range is the truncated absolute spread; for example a high of 80.6 and a low of 61.2
            // in Fahrenheit give a range of 19, a low of 61 and a high of 80.
            range = (int) Math.abs(highTemp - lowTemp);
            max = max < range ? range : max;
            chartList.add(new BarChartItem(range, (int) lowTemp, (int) highTemp));
        }
        // Runs after the whole loop because the widest range is only known once every day is seen;
        // for example ranges 19, 12 and 25 all get progressMax 25.
        for (int i = 0; i < chartList.size(); i++) {
            chartList.get(i).progressMax = max;
        }
        showChart(chartList);
    }

    /**
     * Replaces the chart's adapter and layout manager on every call, so each render starts from a
     * new horizontal list.
     */
    public void showChart(ArrayList<BarChartItem> chartList) {
        DailyChartAdapter adapter = new DailyChartAdapter(getContext(), chartList);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        dailyChart.setLayoutManager(layoutManager);
        dailyChart.setItemAnimator(new DefaultItemAnimator());
        dailyChart.setAdapter(adapter);
        // On API 24 and up, the chart gets a minimum width of 56 dp per day in dailyData; for
        // example 8 days need 448 dp converted to pixels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            dailyChart.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
    }

    /**
     * Rebuilds the daily list and the temperature chart from dailyData and timezone, then in
     * right-to-left layouts scrolls the seven-day strip to its right end. Exceptions in each part
     * are caught so a failure in one does not stop the other.
     */
    public void setupDailyList() {
        try {
            dailyAdapter = new DailyForecastAdapter(getContext(), dailyData, timezone, this);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            dailyList.setLayoutManager(layoutManager);
            dailyList.setItemAnimator(new DefaultItemAnimator());
            dailyList.setAdapter(dailyAdapter);
            // The chart is rebuilt here too, so every caller of setupDailyList, including the
            // temperature-unit handler, also redraws the bars.
            setupTemperatureChart();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                dailyList.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        try {
            final HorizontalScrollView scrollView = (HorizontalScrollView) rootView.findViewById(R.id.scroll_view7_day);
            // The scroll is delayed by 100 ms rather than run at once, giving the row time to be
            // laid out before it is moved to its right edge.
            if (isRtl()) {
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception e) {
                        }
                    }
                }, 100L);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reports whether the fragment's context uses a right-to-left layout; needs an attached
     * context.
     */
    public boolean isRtl() {
        boolean isRtl;
        Configuration config = getContext().getResources().getConfiguration();
        // Before API 17 the configuration has no layout direction, so the default locale's text
        // direction is used instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            isRtl = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
        } else {
            isRtl = config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }
        return isRtl;
    }

    /**
     * Renders an entity into every view and rebuilds the hourly list, daily list and chart,
     * storing the pieces the other handlers reuse. Does nothing when the fragment has no context.
     */
    private void updateUI(WeatherEntity newWeatherEntity) {
        if (getContext() == null) return;
        // Saved before the null check below, so in database mode whatever is passed here,
        // including null, is written to shared preferences.
        if (loadFromDatabase) {
            PreferenceHelper.saveObjectSPR(newWeatherEntity, "KEY_ADD_DATABASE_WEATHER", getContext());
        }
        // A null entity leaves all fields and views unchanged.
        if (newWeatherEntity == null) return;
        DebugLog.loge("updateUI");
        // Assigned before any view is touched, so the handlers below and the detail dialogs see
        // the new entity even if a later step throws.
        this.weatherEntity = newWeatherEntity;
        try {
            // The entity's offset is a string of hours; a value that does not parse keeps the
            // previous timeOffset.
            timeOffset = (int) (Float.parseFloat(newWeatherEntity.getOffset()) * 60 * 60 * 1000);
        } catch (NumberFormatException e) {
        }
        weatherScroll.fullScroll(ScrollView.FOCUS_UP);
        adsScroll.fullScroll(ScrollView.FOCUS_UP);
        currently = newWeatherEntity.getCurrently();
        // In database mode the device zone's current offset replaces the entity's; for example a
        // raw offset of 3600000 ms with 3600000 ms of daylight saving in effect gives 7200000,
        // which is also saved to preferences.
        if (loadFromDatabase) {
            int offsetTimeZoneRaw = TimeZone.getDefault().getRawOffset();
            if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                offsetTimeZoneRaw += TimeZone.getDefault().getDSTSavings();
            }
            if (timeOffset != offsetTimeZoneRaw) {
                timeOffset = offsetTimeZoneRaw;
            }
            PreferenceHelper.saveIntSPR("KEY_HOME_ADDRESS_OFFSET", timeOffset, getContext());
        }
        // One image is chosen here and used for both the main weather icon and the precipitation
        // icon further down.
        int conditionImg = WeatherUtils.getConditionIconMaxRes(currently.getIcon());

        // A summary containing "Humid" overrides the condition icon with the humidity drawable.
        if (currently.getSummary().contains("Humid"))
            conditionImg = R.drawable.humidity;
        timezone = newWeatherEntity.getTimezone();
        // Entity times are Unix seconds, so each is multiplied by 1000 before formatting; for
        // example 1700000000 becomes 1700000000000 ms.
        dateText.setText(DateFormatter.formatLocalized(currently.getTime() * 1000L, timeOffset, "EEE", getContext()) + " " +
                DateFormatter.formatDateWithOffset(getContext(), currently.getTime() * 1000L, timeOffset));
        // This time comes from the data, but updateTime further down overwrites hourText with the
        // current clock time for the same offset.
        hourText.setText(DateFormatter.formatMillis(currently.getTime() * 1000L, timeOffset, "HH:mm"));
        summaryText.setText(WeatherUtils.translateCondition(currently.getSummary(), getContext()));
        hourlyData = newWeatherEntity.getHourly().getData();
        // Only the first 24 hours are kept; for example 48 entries are cut to indices 0 through
        // 23, and 24 or fewer are used as they are.
        if (hourlyData != null && hourlyData.size() > 24) {
            ArrayList<DataHour> temp = new ArrayList<>();
            for (int i = 0; i <= 23; i++) {
                temp.add(hourlyData.get(i));
            }
            hourlyData = temp;
        }

        // Requires at least one daily entry; element 0 is treated as today for the sunrise,
        // sunset, min, max and moon phase values.
        dailyData = newWeatherEntity.getDaily().getData();
        today = dailyData.get(0);
        // Sunrise and sunset use a 24-hour pattern unless the 12-hour setting is on, in which case
        // an am/pm marker is added; onTimeFormatChanged repeats this choice.
        if (!is12HourFormat()) {
            sunriseText.setText(DateFormatter.formatMillis(newWeatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
            sunsetText.setText(DateFormatter.formatMillis(newWeatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));
        } else {
            sunriseText.setText(DateFormatter.formatMillis(newWeatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a"));
            sunsetText.setText(DateFormatter.formatMillis(newWeatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a"));
        }
        // Run after the hourText set above so the clock shows the current time, not the time the
        // data was taken.
        updateTime();
        // Fahrenheit values are shown rounded as stored; otherwise each is converted to Celsius
        // first. The unit letter is written alongside so it always matches the numbers.
        if (isFahrenheit()) {
            temperatureText.setText(Math.round(currently.getTemperature()) + "");
            minTempText.setText(Math.round(today.getTemperatureMin()) + "");
            maxTempText.setText(Math.round(today.getTemperatureMax()) + "");
            temperatureUnitText.setText("F");
        } else {
            if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0)
                temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
            else
                temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
            minTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())) + "");
            maxTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())) + "");
            temperatureUnitText.setText("C");
        }

        weatherIcon.setImageResource(conditionImg);
        // Cloud cover and humidity are fractions; for example 0.62 is shown as "62%".
        cloudCoverText.setText(Math.round(currently.getCloudCover() * 100.0) + "%");

        humidityText.setText(Math.round(currently.getHumidity() * 100.0) + "%");

        // Moon phase is stored as a string and parsed to a double for both the name and the icon.
        moonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(newWeatherEntity.getDaily().getData().get(0).getMoonPhase()), getContext()));
        moonPhaseIcon.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(newWeatherEntity.getDaily().getData().get(0).getMoonPhase())));
        StringBuilder stringBuilder = new StringBuilder();
        // The UV value is truncated, not rounded, before its label; for example 5.7 is shown as "5
        // (" + label + ")".
        stringBuilder.append((int) currently.getUvIndex()).append(" ");
        stringBuilder.append("(").append(WeatherUtils.getUvLabel(getContext(), currently.getUvIndex())).append(")");
        uvIndexText.setText(stringBuilder.toString());

        stringBuilder = new StringBuilder();
        // A precipitation type label is prefixed only when it is not rain; the probability string
        // is read as a fraction, so "0.35" becomes 35 and a missing value counts as "0".
        if (!WeatherUtils.isRainCondition(getContext(), currently.getPrecipType())) {
            stringBuilder.append("(").append(WeatherUtils.getPrecipitationLabel(getContext(), currently.getPrecipType())).append(")");
        }
        try {
            // An unparsable probability appends " 0" instead, so the text still ends in "0%".
            stringBuilder.append(" ").append((int) (Float.parseFloat(currently.getPrecipProbability() == null
                    ? "0" : currently.getPrecipProbability()) * 100));
        } catch (NumberFormatException e) {
            stringBuilder.append(" 0");
        }
        stringBuilder.append("%");
        // Trimming drops the leading space when no label was added; for example " 35%" becomes
        // "35%".
        chanceOfRainText.setText(stringBuilder.toString().trim());
        rainProbabilityText.setText(stringBuilder.toString().trim());

        DecimalFormat decimalFormatter = new DecimalFormat("#0.######");
        // Dew point and feels-like follow the same Fahrenheit or Celsius rule as the main
        // temperature.
        if (isFahrenheit()) {
            dewPointText.setText(Math.round(currently.getDewPoint()) + "");
            feelsLikeText.setText(Math.round(currently.getApparentTemperature()) + "");
        } else {
            dewPointText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())) + "");
            feelsLikeText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())) + "");
        }
        // updateWindSpeed writes its text into rainProbabilityText, so the probability set just
        // above is replaced by the wind speed in that view.
        updateWindSpeed();
        windText.setText(WeatherUtils.getCompassDirection(currently.getWindBearing(), getContext()));

        // Intensity is stored in inches; with no saved preference the unit defaults to millimetres
        // and is converted, and any other value shows inches unconverted.
        if (SharedPreference.getString(getContext(), "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
            precipitationText.setText(String.valueOf(decimalFormatter.format(WeatherUtils.inToMm(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.unit_mm)));
        } else {
            precipitationText.setText(decimalFormatter.format(currently.getPrecipIntensity()) + " " + getContext().getString(R.string.unit_in));
        }

        // Pressure is stored in hPa; mmHg and inHg are converted, and hPa and the default mbar
        // both show the stored value rounded, since 1 hPa equals 1 mbar.
        if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
            pressureText.setText(String.valueOf(Math.round(WeatherUtils.hpaToMmHg(currently.getPressure())) + " " + getContext().getString(R.string.unit_mmHg)));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
            pressureText.setText(new DecimalFormat("#0.00").format(WeatherUtils.hpaToInHg(currently.getPressure())) + " " + getContext().getString(R.string.unit_inHg));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
            pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + getContext().getString(R.string.unit_hPa));
        } else {
            pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + getContext().getString(R.string.unit_mbar));
        }

        // A new hourly adapter takes the unit and clock format at construction, so any later
        // change to either needs a new adapter, as the change handlers below create.
        hourlyAdapter = new HourlyForecastAdapter(getContext(), hourlyData, timeOffset, isFahrenheit(), is12HourFormat(), this, this);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        hourlyList.setLayoutManager(layoutManager);
        hourlyList.setItemAnimator(new DefaultItemAnimator());
        hourlyList.setAdapter(hourlyAdapter);
        hourlyAdapter.notifyDataSetChanged();
        // Must run after dailyData and timezone are set above, since the daily adapter and chart
        // read those fields.
        setupDailyList();
        precipIcon.setImageResource(conditionImg);
        mainActivity.setHomeImage(WeatherUtils.getBackgroundRes(currently.getIcon()), isBackgroundHidden());
        // The listener added by an earlier updateUI call is removed first, so they do not pile up.
        weatherScroll.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
        scrollChangedListener = () -> {
            if (weatherScroll.getScrollY() == 0) {
                refreshLayout.setEnabled(true);
            } else {
                refreshLayout.setEnabled(false);
            }
        };
        weatherScroll.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
        // Posted so it runs after the new summary text has been laid out; the detail link appears
        // only when the summary is cut off.
        summaryText.post(() -> {
            if (WeatherUtils.isTextEllipsized(summaryText)) {
                currentlyDetailLayout.setVisibility(View.VISIBLE);
            } else {
                currentlyDetailLayout.setVisibility(View.GONE);
            }
        });
        // Called last, once the new hourly adapter is attached, so the end position reflects the
        // new item count.
        scrollHourlyToEnd();
    }

    /**
     * In right-to-left layouts scrolls the hourly strip to its last item; left-to-right layouts
     * are left at the start.
     */
    private void scrollHourlyToEnd() {
        // Posting defers the scroll until the current work on the main thread finishes, after the
        // adapter set in updateUI is in place.
        new Handler().post(() -> {
            if (WeatherUtils.isRtlLayout(getContext())) {
                try {
                    hourlyList.scrollToPosition(hourlyList.getAdapter().getItemCount() - 1);
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            }
        });
    }

    /**
     * Formats the current wind speed in the saved unit, defaulting to km/h when nothing is saved;
     * the stored speed is in miles per hour, which is why the last branch prints it unconverted
     * with the mile unit.
     */
    private void updateWindSpeed() {
        if (currently != null) {
            StringBuilder stringBuilder = new StringBuilder();

            if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                stringBuilder.append(String.valueOf(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed()))));
                stringBuilder.append(" ").append(getContext().getString(R.string.distance_km));
            } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                stringBuilder.append(String.valueOf(Math.round(WeatherUtils.mphToMs(currently.getWindSpeed()))));
                stringBuilder.append(" ").append(getContext().getString(R.string.distance_ms));
            } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                stringBuilder.append(String.valueOf(Math.round(WeatherUtils.mphToKnots(currently.getWindSpeed()))));
                stringBuilder.append(" ").append(getContext().getString(R.string.distance_knot));
            } else if (SharedPreference.getString(getContext(), "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                stringBuilder.append(String.valueOf(Math.round(WeatherUtils.mphToFts(currently.getWindSpeed()))));
                stringBuilder.append(" ").append(getContext().getString(R.string.distance_fts));
            } else {
                stringBuilder.append(String.valueOf(Math.round(currently.getWindSpeed())));
                stringBuilder.append(" ").append(getContext().getString(R.string.distance_mi));
            }
            // The wind text goes into rainProbabilityText, the same view updateUI fills with the
            // precipitation chance before calling this.
            rainProbabilityText.setText(stringBuilder.toString());
        }
    }

    /**
     * Redraws every temperature from the kept currently and today objects without fetching, then
     * rebuilds the lists whose content depends on the unit.
     */
    @Override
    public void onTemperatureUnitChanged() {
        super.onTemperatureUnitChanged();
        if (isFahrenheit()) {
            feelsLikeText.setText(Math.round(currently.getApparentTemperature()) + "");
            temperatureText.setText(Math.round(currently.getTemperature()) + "");
            minTempText.setText(Math.round(today.getTemperatureMin()) + "");
            maxTempText.setText(Math.round(today.getTemperatureMax()) + "");
            temperatureUnitText.setText("F");
            dewPointText.setText(Math.round(currently.getDewPoint()) + "");
        } else {
            dewPointText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())) + "");
            feelsLikeText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())) + "");
            minTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())) + "");
            maxTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())) + "");
            temperatureUnitText.setText("C");
            if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0)
                temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
            else
                temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
        }
        // Rebuilds the daily list and through it the chart, whose bars are computed in the
        // selected unit.
        setupDailyList();
        // The hourly adapter receives isFahrenheit() at construction, so a new one is attached
        // rather than the old one being notified.
        hourlyAdapter = new HourlyForecastAdapter(getContext(), hourlyData, timeOffset, isFahrenheit(), is12HourFormat(), this, this);
        hourlyList.setAdapter(hourlyAdapter);
        hourlyAdapter.notifyDataSetChanged();
    }

    /**
     * Redraws only the precipitation text from the kept currently object, with the same mm-or-inch
     * rule as updateUI.
     */
    @Override
    public void refreshPrecipitation() {
        super.refreshPrecipitation();
        DecimalFormat decimalFormatter = new DecimalFormat("#0.######");
        if (SharedPreference.getString(getContext(), "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
            precipitationText.setText(String.valueOf(decimalFormatter.format(WeatherUtils.inToMm(currently.getPrecipIntensity())) + " " + getContext().getString(R.string.unit_mm)));
        } else {
            precipitationText.setText(decimalFormatter.format(currently.getPrecipIntensity()) + " " + getContext().getString(R.string.unit_in));
        }
    }

    /**
     * Redraws only the pressure text, applying the same unit branches as updateUI to the kept
     * currently object.
     */
    @Override
    public void refreshPressure() {
        super.refreshPressure();
        if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
            pressureText.setText(String.valueOf(Math.round(WeatherUtils.hpaToMmHg(currently.getPressure())) + " " + getContext().getString(R.string.unit_mmHg)));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
            pressureText.setText(new DecimalFormat("#0.00").format(WeatherUtils.hpaToInHg(currently.getPressure())) + " " + getContext().getString(R.string.unit_inHg));
        } else if (SharedPreference.getString(getContext(), "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
            pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + getContext().getString(R.string.unit_hPa));
        } else {
            pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + getContext().getString(R.string.unit_mbar));
        }
    }

    /**
     * Reapplies the background for the current condition icon, or the default background when
     * there is no current block.
     */
    @Override
    public void onBackgroundChanged() {
        super.onBackgroundChanged();
        if (currently != null) {
            mainActivity.setHomeImage(WeatherUtils.getBackgroundRes(currently.getIcon()), isBackgroundHidden());
        } else {
            mainActivity.setHomeImage(R.drawable.bg1, isBackgroundHidden());
        }
    }

    /**
     * Only the wind text depends on the wind unit, so only updateWindSpeed is rerun.
     */
    @Override
    public void refreshWind() {
        super.refreshWind();
        updateWindSpeed();
    }

    /**
     * Reformats sunrise, sunset, the clock and the hourly list for the new 12- or 24-hour setting
     * using the kept entity and offset.
     */
    @Override
    public void onTimeFormatChanged() {
        super.onTimeFormatChanged();
        // timezone is set in the same updateUI run that sets weatherEntity, so a non-null timezone
        // means the entity below is also set.
        if (timezone != null) {
            if (!is12HourFormat()) {
                sunriseText.setText(DateFormatter.formatMillis(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
                sunsetText.setText(DateFormatter.formatMillis(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));
            } else {
                sunriseText.setText(DateFormatter.formatMillis(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a"));
                sunsetText.setText(DateFormatter.formatMillis(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a"));
            }
            // Recomputes the clock in the new format; the hourly adapter takes the format at
            // construction and is therefore replaced.
            updateTime();
            hourlyAdapter = new HourlyForecastAdapter(getContext(), hourlyData, timeOffset, isFahrenheit(), is12HourFormat(), this, this);
            hourlyList.setAdapter(hourlyAdapter);
            hourlyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the date text with a day-and-date string built from the stored offset rather than
     * from the data's own time.
     */
    @Override
    public void refreshDate() {
        super.refreshDate();
        dateText.setText(DateFormatter.formatDayAndDate(getContext(), timeOffset));
    }

    /**
     * Clears the dialog and spinner for every request type; for weather requests it also releases
     * the loader, re-enables the location control and may show a message.
     */
    @Override
    public void onError(final RequestType requestType, final int errorType, String message) {
        WeatherUtils.dismissProgressDialog();
        refreshLayout.setRefreshing(false);
        Log.e(this.getClass().getSimpleName(), "onError: " + address.getFormatted_address());
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            weatherRequester.setRequesting(false);
            mainActivity.setLocationClickable(true);
            // Any error type other than -101 resets the background to the default image.
            if (errorType != -101)
                mainActivity.setHomeImage(R.drawable.bg1, isBackgroundHidden());
            refreshLayout.setRefreshing(false);
            // An empty message gives no toast; the message must not be null, since isEmpty is
            // called on it.
            if (!message.isEmpty())
                showToast(message);
        }
        // The base handler runs after this fragment's own handling for every request type.
        super.onError(requestType, errorType, message);
    }

    /**
     * Network-level failures reset the background and stop the spinner, but do not dismiss the
     * progress dialog or release the loader.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        super.onErrorResponse(volleyError);
        mainActivity.setHomeImage(R.drawable.bg1, isBackgroundHidden());
        refreshLayout.setRefreshing(false);

    }

    /**
     * Opens the daily or hourly detail screen with copies of the kept forecast data, or one of the
     * two detail dialogs; other clicked views do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llMoreDay:
                // The daily screen is also gated on hourlyData being non-empty, so before any
                // render neither "more" button does anything.
                if (hourlyData.size() != 0) {
                    mainActivity.dailyFragment = new DailyFragment();
                    Bundle dailyArgs = new Bundle();
                    dailyArgs.putSerializable("KEY_DAY", dailyData);
                    dailyArgs.putString("KEY_TIMEZONE", timezone);
                    dailyArgs.putInt("KEY_OFFSET", timeOffset);
                    dailyArgs.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.dailyFragment.setArguments(dailyArgs);
                    // The navigation drawer is locked closed before the detail screen is shown on
                    // top.
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.dailyFragment, true);
                }
                break;
            case R.id.llMoreHour:
                // Passes the trimmed 24-hour list together with the daily data, timezone and
                // offset, so the detail screen formats times the same way as this one.
                if (hourlyData.size() != 0) {
                    mainActivity.hourlyDetailFragment = new HourlyDetailFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("KEY_HOURLY", hourlyData);
                    bundle.putSerializable("KEY_DAY", dailyData);
                    bundle.putString("KEY_TIMEZONE", timezone);
                    bundle.putInt("KEY_OFFSET", timeOffset);
                    bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.hourlyDetailFragment.setArguments(bundle);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.hourlyDetailFragment, true);
                }
                break;
            // The dialog helper is created on first use and reused; it is given the current and
            // today objects as they are at the moment of the click.
            case R.id.tv_detail_currently:
                if (detailDialogs == null)
                    detailDialogs = new ForecastDetailDialogs();
                detailDialogs.showCurrentlyDetailDialog(getContext(), currently, timeOffset, today);
                break;
            // Passes the whole entity, which is null until the first render.
            case R.id.tv_detail_weather_detail:
                if (detailDialogs == null)
                    detailDialogs = new ForecastDetailDialogs();
                detailDialogs.showWeatherDetailDialog(getContext(), weatherEntity, currently, timeOffset);
                break;
            default:
                break;
        }
    }

    /**
     * Focus changes from list items need no handling here.
     */
    public void onItemFocusChanged(View itemView, boolean isFocus) {

    }

    /**
     * View clicks from the listener interface need no handling here.
     */
    @Override
    public void onViewClick(View view, boolean flag) {

    }

    /**
     * A tap on a day row opens the hourly screen for that day; position indexes the entity's daily
     * list, and any failure is logged and ignored.
     */
    @Override
    public void onItemClick(View view, int position, boolean isFocus) {
        switch (view.getId()) {
            case R.id.rl_day_of_week:
                try {
                    // With nothing rendered yet there is no day to open, so the tap is ignored.
                    if (weatherEntity == null) break;
                    String addressName = address.getFormatted_address();
                    double lat = address.getGeometry().getLocation().getLat();
                    double lng = address.getGeometry().getLocation().getLng();
                    // The tapped day's time is passed along with the address name, timezone and
                    // coordinates to build the hourly screen.
                    long time = weatherEntity.getDaily().getData().get(position).getTime();
                    mainActivity.hourlyFragment = HourlyFragment.newInstance(addressName, timezone, lat, lng, time);
                    // Current-location addresses are flagged on the new screen.
                    if (address.isCurrentAddress) {
                        mainActivity.hourlyFragment.setUseCurrentAddress(true);
                    }
                    mainActivity.hourlyFragment.setDayData(weatherEntity.getDaily().getData().get(position));
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.showFragment(mainActivity.hourlyFragment, true);
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows the present clock time shifted by timeOffset rather than the data's own time; in
     * 12-hour mode the am/pm marker goes in its own view, and in 24-hour mode that view is
     * cleared.
     */
    @Override
    public void updateTime() {
        try {
            // Formatting errors are logged and leave the previous clock text on screen.
            if (!is12HourFormat()) {
                hourText.setText(DateFormatter.formatCurrentTime(timeOffset, "HH:mm"));
                hourTypeText.setText("");
            } else {
                hourText.setText(DateFormatter.formatCurrentTime(timeOffset, "hh:mm"));
                hourTypeText.setText(DateFormatter.formatCurrentTime(timeOffset, "a"));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }
}
