/*
 * Runs a two-page lock screen that a Service builds from one weather snapshot. Page 0 is a banner
 * with the clock, address, current conditions, an hourly strip, an unlock bar and a settings menu.
 * Page 1 shows detailed metrics with hourly and daily lists. The constructor stores the snapshot,
 * registers the adapter with three registries and a minute-tick receiver, and turns the location
 * offset into milliseconds for the forecast lists. updateTime writes only to the clock views
 * captured while page 0 is bound, so it does nothing until that page exists, and the owner must
 * call unregisterTimeReceiver when it tears the screen down.
 */
package com.selvovan.liveweatherradar.forecast.accurate.adapters;

import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.FeatureFlags;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.AlarmScheduler;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.DateFormatter;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.NotificationPermissionChecker;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.database.PreferenceHelper;
import com.selvovan.liveweatherradar.forecast.accurate.models.Precipitation;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.Currently;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.DataDay;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.DataHour;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.WeatherEntity;
import com.selvovan.liveweatherradar.forecast.accurate.service.ServiceLockScreen;
import com.selvovan.liveweatherradar.forecast.accurate.weather.FeedbackConfig.EventBusRegistry;
import com.selvovan.liveweatherradar.forecast.accurate.weather.FeedbackConfig.ForecastCache;
import com.selvovan.liveweatherradar.forecast.accurate.weather.FeedbackConfig.IconCache;
import com.selvovan.liveweatherradar.forecast.accurate.weather.listeners.ItemClickListener;
import com.selvovan.liveweatherradar.forecast.accurate.weather.listeners.ScrollListener;
import com.selvovan.liveweatherradar.forecast.accurate.weather.callbacks.lifecycle.LifecycleCallbacks;
import com.selvovan.liveweatherradar.forecast.accurate.weather.callbacks.dialog.DialogCallbacks;
import com.selvovan.liveweatherradar.forecast.accurate.weather.callbacks.state.StateListener;
import com.selvovan.liveweatherradar.forecast.accurate.weather.customview.UnlockBar;
import com.selvovan.liveweatherradar.forecast.accurate.weather.indicator.LockIndicator;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Of the interface methods, only updateTime does work. The four lifecycle hooks are empty, and the
 * adapter is handed to each HourlyForecastAdapter as its listener.
 */
public class LockScreenPagerAdapter extends PagerAdapter implements ItemClickListener, LifecycleCallbacks, DialogCallbacks, StateListener {


    /**
     * Holds the Service passed to the constructor. Inflating, receiver registration, preference
     * reads, the menu dialog and broadcasts all go through it.
     */
    private Context context;
    /**
     * Receives every button click on both pages. The flag is true for share, rate, settings and
     * camera, and false only for the menu's Done button.
     */
    private ScrollListener actionListener;
    private LockScreenListener lockListener;
    private WeatherEntity weather;
    /**
     * Holds the location's UTC offset in milliseconds for hourly times and sunrise/sunset. It
     * stays 0 when there is no weather or the offset text does not parse.
     */
    private int timeOffsetMillis = 0;
    /**
     * Receives unlock and touch notifications from the pages. Some handlers check it for null
     * before use.
     */
    private LockIndicator indicator ;
    private String address;
    /**
     * Decides whether the notification toggle in the menu can be changed and whether its choice is
     * saved.
     */
    private NotificationPermissionChecker permissionChecker;
    private ViewPager viewPager;

    /**
     * These are the clock views of the banner page, set in bindBannerViews. They stay null until
     * page 0 is bound, and updateTime returns early while they are null.
     */
    private TextView timeView, ampmView;

    /**
     * Registration with the three registries happens here and is undone in destroyItem. The tick
     * receiver is registered here, but only unregisterTimeReceiver removes it.
     */
    public LockScreenPagerAdapter(Service context , WeatherEntity weather , String address , ScrollListener actionListener , LockScreenListener lockListener, LockIndicator indicator , NotificationPermissionChecker permissionChecker , ViewPager viewPager) {
        this.context = context;
        this.weather = weather;
        this.actionListener = actionListener;
        this.lockListener = lockListener;
        this.indicator = indicator;
        this.address = address;

        // Register this adapter with the listener registries
        EventBusRegistry.register(this);
        ForecastCache.register(this);
        IconCache.register(this);
        this.permissionChecker = permissionChecker;
        this.viewPager = viewPager;

        // Register time update receiver
        this.context.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        if (FeatureFlags.enableAnalytics) {
        }

        // Calculate offset if weather data available
        if (weather != null) {
            // The offset arrives as text in hours and is scaled to milliseconds, for example "-7"
            // becomes -25,200,000 and "5.5" becomes 19,800,000. The int cast is enough for any
            // real offset, since int covers about 596 hours.
            try {
                this.timeOffsetMillis = (int) (Float.parseFloat(weather.getOffset()) * 60f * 60f * 1000f);
            } catch (NumberFormatException e) {
                // Use default 0 offset
            }
        }
    }

    // BroadcastReceiver to update the time every minute
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        // The system sends ACTION_TIME_TICK once a minute, and only to receivers registered in
        // code. Each tick refreshes the banner clock.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Update the time TextViews on each minute tick
            updateTime();
        }
    };

    /**
     * There are exactly two pages. Position 0 is the banner and position 1 is the detail page,
     * matching the two cases in instantiateItem.
     */
    @Override
    public int getCount() {
        return 2;
    }

    /**
     * Call this when the lock screen goes away. Any exception, such as removing a receiver that is
     * not registered, is printed and swallowed, so calling it twice does not crash.
     */
    public void unregisterTimeReceiver(){
        try {
            context.unregisterReceiver(timeTickReceiver);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * onShow, onHide, onStart and onStop are required by the interfaces but have no effect here.
     */
    @Override
    public void onShow() {

    }

    @Override
    public void onHide() {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    /**
     * The page View itself is returned as the key that isViewFromObject compares. Any position
     * other than 0 or 1 would return a bare View that is never added to the container.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View fragmentView = new View(context);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (position) {
            case 0:
                // The layout is inflated without a parent and then added by hand. The banner goes
                // in at child index 0 and the detail page at index 1.
                fragmentView = layoutInflater.inflate(R.layout.fragment_lock_screen_banner, null);
                assert fragmentView != null;
                container.addView(fragmentView, 0);
                // A fresh holder is made per instantiation and is not stored on the adapter. Only
                // the listeners and the menu dialog created during binding keep it alive.
                LockViewHolder bannerHolder = new LockViewHolder();
                bindBannerViews(fragmentView , bannerHolder);
                break;
            case 1:
                fragmentView = layoutInflater.inflate(R.layout.fragment_lock_screen_home, null);
                assert fragmentView != null;
                container.addView(fragmentView, 1);
                LockViewHolder homeHolder = new LockViewHolder();
                bindLockHomeViews(fragmentView , homeHolder);
                break;
        }
        return fragmentView;
    }

    /**
     * Fills the detail page only when weather is present, otherwise the layout stays as inflated.
     * It needs daily data with at least one entry, because entry 0 supplies today's min/max, moon
     * phase and sunrise/sunset.
     */
    private void bindLockHomeViews(View fragmentView , LockViewHolder lockViewHolder){
        if (weather != null){
            // The icon comes from the condition key. A summary containing "Humid" (case-sensitive)
            // replaces it with the humidity drawable.
            int iconResId = WeatherUtils.getConditionIconMaxRes(weather.getCurrently().getIcon());
            if (weather.getCurrently().getSummary().contains("Humid")) {
                iconResId = R.drawable.humidity;
            }
            // Both settings are stored as strings. parseBoolean is true only for "true", ignoring
            // case, so a missing or other value means Celsius and a 24-hour clock.
            boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE" , context));
            boolean is12HourFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H" , context));

            lockViewHolder.topContainer = (LinearLayout) fragmentView.findViewById(R.id.ll_native_adview_lock_top);
            lockViewHolder.bottomContainer = (LinearLayout) fragmentView.findViewById(R.id.ll_native_adview_lock_botton);

            lockViewHolder.tempView = (TextView) fragmentView.findViewById(R.id.tv_temperature_lock_details);
            lockViewHolder.tempTypeView = (TextView) fragmentView.findViewById(R.id.tv_type_temperature_details);
            lockViewHolder.maxTempView = (TextView) fragmentView.findViewById(R.id.tv_temperature_max_lock_details);
            lockViewHolder.minTempView = (TextView) fragmentView.findViewById(R.id.tv_temperature_min_lock_details);

            lockViewHolder.windView = (TextView) fragmentView.findViewById(R.id.tv_wind_details);
            lockViewHolder.windSpeedView = (TextView) fragmentView.findViewById(R.id.tv_wind_speed_details);
            lockViewHolder.summaryView = (TextView) fragmentView.findViewById(R.id.tv_summary_details);
            lockViewHolder.precipIcon = (ImageView) fragmentView.findViewById(R.id.iv_precip_type_lock_details);
            lockViewHolder.dayList = (RecyclerView) fragmentView.findViewById(R.id.rv_day_lock_details);
            lockViewHolder.hourList = (RecyclerView) fragmentView.findViewById(R.id.rv_hour_lock_details);
            lockViewHolder.nameView = (TextView) fragmentView.findViewById(R.id.tv_name_lock);
            lockViewHolder.humidityView = (TextView) fragmentView.findViewById(R.id.tvHumidity);
            lockViewHolder.precipView = (TextView) fragmentView.findViewById(R.id.tvPrecipitation);
            lockViewHolder.feelsLikeView = (TextView) fragmentView.findViewById(R.id.tvWillHome);
            lockViewHolder.sunriseView = (TextView) fragmentView.findViewById(R.id.tvSunrise);
            lockViewHolder.dewPointView = (TextView) fragmentView.findViewById(R.id.tvDewPoint);
            lockViewHolder.cloudCoverView = (TextView) fragmentView.findViewById(R.id.tvCloudCover);
            lockViewHolder.pressureView = (TextView) fragmentView.findViewById(R.id.tvPressure);
            lockViewHolder.sunsetView = (TextView) fragmentView.findViewById(R.id.tvSunset);


            // Lock screen detail elements
            lockViewHolder.chanceOfRainView = (TextView) fragmentView.findViewById(R.id.tv_chance_of_rain);
            lockViewHolder.uvIndexView = (TextView) fragmentView.findViewById(R.id.tv_uv_index);
            lockViewHolder.moonPhaseView = (TextView) fragmentView.findViewById(R.id.tv_moon_phases);
            lockViewHolder.moonIcon = (ImageView) fragmentView.findViewById(R.id.iv_moon_phases);

            lockViewHolder.weatherIcon = (ImageView) fragmentView.findViewById(R.id.ivWeatherHome);
            lockViewHolder.shareButton = (ImageView) fragmentView.findViewById(R.id.iv_share_details_lock);
            lockViewHolder.rateButton = (ImageView) fragmentView.findViewById(R.id.iv_rate_details_lock);

            Currently currently = weather.getCurrently();
            ArrayList<DataDay> dateList = weather.getDaily().getData();
            ArrayList<DataHour> hourList = weather.getHourly().getData();
            DataDay dataDay = weather.getDaily().getData().get(0);
            String timeZone = weather.getTimezone();
            // Selecting the TextView lets a marquee-styled view scroll a long address.
            lockViewHolder.nameView.setText(address);
            lockViewHolder.nameView.setSelected(true);

            // Share and rate only forward the click. The listener tells them apart by the View it
            // receives.
            lockViewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onViewClick(v , true);
                }
            });
            lockViewHolder.rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onViewClick(v , true);
                }
            });

            // Cloud cover and humidity arrive as fractions from 0 to 1, so 0.37 becomes "37 %",
            // with a space before the sign.
            lockViewHolder.cloudCoverView.setText(String.valueOf(Math.round(currently.getCloudCover()*100.0)) + " " + "%");
            // The same chosen icon is shown in both the precipitation and the weather image views.
            lockViewHolder.precipIcon.setImageResource(iconResId);
            lockViewHolder.weatherIcon.setImageResource(iconResId);
            lockViewHolder.humidityView.setText(String.valueOf(Math.round(currently.getHumidity()*100.0))+ " " + "%");
            lockViewHolder.pressureView.setText(String.valueOf(Math.round(currently.getPressure())) + " "+ context.getString(R.string.unit_mbar));
            // The source dew point is Fahrenheit and is converted only when Celsius is selected,
            // then rounded.
            lockViewHolder.dewPointView.setText(String.valueOf(Math.round(isFahrenheit ? currently.getDewPoint() : WeatherUtils.fahrenheitToCelsius(currently.getDewPoint()))));
            lockViewHolder.summaryView.setText(WeatherUtils.translateCondition(currently.getSummary(),context));
            lockViewHolder.windView.setText(WeatherUtils.getCompassDirection(currently.getWindBearing(),context));

            // Set additional lock screen details
            lockViewHolder.uvIndexView.setText(WeatherUtils.getUvLabel(context,currently.getUvIndex()));
            // The moon phase arrives as text and is parsed to a double twice, once for the name
            // and once for the icon.
            lockViewHolder.moonPhaseView.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase()),context));
            lockViewHolder.moonIcon.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weather.getDaily().getData().get(0).getMoonPhase())));

            // Builds the chance-of-rain text. A "(label)" prefix is added only when the
            // precipitation type is not a rain type, then the probability follows as a truncated
            // percentage. For example, "0.456" for a non-rain type gives "(label) 45%", and for
            // rain gives " 45%".
            StringBuilder rainText = new StringBuilder();

            if (!WeatherUtils.isRainCondition(context,currently.getPrecipType())) {
                rainText.append("(")
                        .append(WeatherUtils.getPrecipitationLabel(context,currently.getPrecipType()))
                        .append(")");
            }

            // A null probability counts as "0". Unparseable text falls back to " 0", so the result
            // is always a number followed by "%".
            try {
                rainText.append(" ")
                        .append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                rainText.append(" 0");
            }

            rainText.append("%");

            // trim drops the leading space left when there is no label, so a rain probability
            // shows as "45%".
            lockViewHolder.chanceOfRainView.setText(rainText.toString().trim());

            // Sunrise and sunset are epoch seconds, scaled to milliseconds and shifted by the
            // location offset. The 24-hour pattern gives "06:05", and the 12-hour one gives "06:05
            // AM" for the same moment.
            if(!is12HourFormat){
                lockViewHolder.sunriseView.setText(DateFormatter.formatMillis(weather.getDaily().getData().get(0).getSunriseTime()*1000L,timeOffsetMillis,"HH:mm"));
                lockViewHolder.sunsetView.setText(DateFormatter.formatMillis(weather.getDaily().getData().get(0).getSunsetTime()*1000L,timeOffsetMillis, "HH:mm"));
            } else {
                lockViewHolder.sunriseView.setText(DateFormatter.formatMillis(weather.getDaily().getData().get(0).getSunriseTime()*1000L,timeOffsetMillis, "hh:mm a"));
                lockViewHolder.sunsetView .setText(DateFormatter.formatMillis(weather.getDaily().getData().get(0).getSunsetTime()*1000L,timeOffsetMillis,"hh:mm a"));
            }

            // The pattern keeps at least one integer digit and up to six fraction digits without
            // trailing zeros, so 2.0 shows as "2" and 0.0394 as "0.0394".
            DecimalFormat decimalFormat = new DecimalFormat("#0.######");
            lockViewHolder.windSpeedView.setText(WeatherUtils.formatWindSpeed(context, currently.getWindSpeed())); // Sử dụng hàm formatWindSpeed từ WeatherUtils
            // The unit preference defaults to mm. The source intensity is in inches and goes
            // through inToMm only when mm is chosen, otherwise it is shown as-is with the inch
            // unit.
            if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                lockViewHolder.precipView.setText(String.valueOf(decimalFormat.format(WeatherUtils.inToMm(currently.getPrecipIntensity()))+" "+context.getString(R.string.unit_mm)));
            } else {
                lockViewHolder.precipView.setText(decimalFormat.format(currently.getPrecipIntensity())+" "+context.getString(R.string.unit_in));
            }

            // When isFahrenheit is true the raw values are shown with the "f" label, and when it is
            // false they are converted to Celsius and labelled "c". The source values are treated
            // as Fahrenheit.
            if (isFahrenheit){
                lockViewHolder.feelsLikeView.setText(String.valueOf("" + Math.round(currently.getApparentTemperature())));
                lockViewHolder.tempTypeView.setText("f");
                lockViewHolder.tempView.setText(String.valueOf("" + Math.round(currently.getTemperature())));
                lockViewHolder.minTempView.setText(String.valueOf("" + Math.round(dataDay.getTemperatureMin())));
                lockViewHolder.maxTempView.setText(String.valueOf("" + Math.round(dataDay.getTemperatureMax())));
            } else {
                // In Celsius mode each Fahrenheit value is converted first and rounded after, so
                // 50.9 °F becomes about 10.5 °C and is shown as 11.
                lockViewHolder.feelsLikeView.setText(String.valueOf("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature()))));
                lockViewHolder.tempTypeView.setText("c");
                if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0){
                    lockViewHolder.tempView.setText(String.valueOf("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
                } else {
                    lockViewHolder.tempView.setText(String.valueOf("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
                }
                lockViewHolder.minTempView.setText(String.valueOf("" + Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))));
                lockViewHolder.maxTempView.setText(String.valueOf("" + Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))));
            }

            // The hourly list gets the location offset, the unit and clock flags, and this adapter
            // as listener. The same inputs are used for the banner strip.
            HourlyForecastAdapter hourlyForecastAdapter = new HourlyForecastAdapter(this.context,hourList,this.timeOffsetMillis,isFahrenheit,is12HourFormat,null,this);


            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            lockViewHolder.hourList.setLayoutManager(linearLayoutManager);
            lockViewHolder.hourList.setItemAnimator(new DefaultItemAnimator());
            lockViewHolder.hourList.setAdapter(hourlyForecastAdapter);
            hourlyForecastAdapter.notifyDataSetChanged();
            // Unlike the hourly list, the day list gets the timezone string rather than the
            // millisecond offset.
            DayForecastAdapter dayForecastAdapter = new DayForecastAdapter(this.context,dateList,timeZone,isFahrenheit,null,null);
            LinearLayoutManager dayLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            lockViewHolder.dayList.setLayoutManager(dayLayoutManager);
            lockViewHolder.dayList.setItemAnimator(new DefaultItemAnimator());
            // With nested scrolling off, the day list does not run its own scroll inside the
            // page's scrolling parent.
            lockViewHolder.dayList.setNestedScrollingEnabled(false);

            // The minimum height is in pixels and is applied only on API 23 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                lockViewHolder.dayList.setMinimumHeight(600);
            }

            lockViewHolder.dayList.setAdapter(dayForecastAdapter);
            dayForecastAdapter.notifyDataSetChanged();

            // Tells the indicator about each touch on the hourly list. The event is then passed
            // straight to the list's own onTouchEvent and its result returned, so horizontal
            // scrolling keeps working.
            lockViewHolder.hourList.setOnTouchListener((view, event) -> {
                if (indicator != null) {
                    indicator.onHourListTouch();
                }
                return lockViewHolder.hourList.onTouchEvent(event);
            });
        }
    }

    /**
     * Runs entirely inside a catch-all, so any failure silently leaves the remaining views
     * unbound. View lookup, clock capture and listeners happen even without weather; only the data
     * fields need weather.
     */
    private void bindBannerViews(View fragmentView , LockViewHolder lockViewHolder) {

        try {
            boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE" , context));
            boolean is12HourFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));

            lockViewHolder.bannerSummaryView =  (TextView) fragmentView.findViewById(R.id.tv_summary_lock);
            lockViewHolder.typeTempView =  (TextView) fragmentView.findViewById(R.id.tv_type_temperate_lock);
            lockViewHolder.hourTimeView = (TextView) fragmentView.findViewById(R.id.tv_time_hour_lock);
            lockViewHolder.typeTimeView =  (TextView) fragmentView.findViewById(R.id.tv_type_time_lock_home);
            lockViewHolder.dayTimeView =  (TextView) fragmentView.findViewById(R.id.tv_time_day_lock);
            lockViewHolder.bannerTempView =  (TextView) fragmentView.findViewById(R.id.tv_temperature_lock);
            lockViewHolder.bannerMaxTempView =  (TextView) fragmentView.findViewById(R.id.tv_temperature_max_lock);
            lockViewHolder.bannerMinTempView =  (TextView) fragmentView.findViewById(R.id.tv_temperature_min_lock);
            lockViewHolder.bannerWindSpeedView =  (TextView) fragmentView.findViewById(R.id.tv_wind_speed);
            lockViewHolder.thumbnailView =  (ImageView) fragmentView.findViewById(R.id.iv_thumbnail_weather);
            lockViewHolder.bannerHourList =  (RecyclerView) fragmentView.findViewById(R.id.rv_hour_weather);
            lockViewHolder.settingsButton =  (ImageView) fragmentView.findViewById(R.id.iv_setting_lock);
            lockViewHolder.cameraButton =  (ImageView) fragmentView.findViewById(R.id.iv_camera_lock);
            lockViewHolder.addressView = (TextView) fragmentView.findViewById(R.id.tv_address_lock);
            lockViewHolder.unlockBar =  (UnlockBar) fragmentView.findViewById(R.id.iv_unlock);

            // Gán View cho updateTime.
            timeView = lockViewHolder.hourTimeView;
            ampmView = lockViewHolder.typeTimeView;
            // The bar is initialised before its unlock listener is attached.
            lockViewHolder.unlockBar.init();
            lockViewHolder.unlockBar.setOnUnlockListener(new UnlockBar.OnUnlockListener() {
                @Override
                public void onUnlock() {
                    if (indicator != null) indicator.unlock();
                }
            });

            // Every touch event on the bar is reported to the indicator. Returning false leaves
            // the bar to handle its own drag.
            lockViewHolder.unlockBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    indicator.onUnlockBarTouch();
                    return false;
                }
            });
            // Forwards the click, then opens the menu bound to this page's holder, so the same
            // dialog is reused on later taps.
            lockViewHolder.settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onViewClick(v , true);
                    showLockMenu(lockViewHolder,v);
                }
            });
            lockViewHolder.cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onViewClick(v , true);
                }
            });
            if (weather != null){
                Currently currently = weather.getCurrently();
                DataDay dayData = weather.getDaily().getData().get(0);
                int iconResId = WeatherUtils.getConditionIconMaxRes(currently.getIcon());
                if (currently.getSummary().contains("Humid")) {
                    iconResId = R.drawable.humidity;
                }
                lockViewHolder.unlockBar.setContentDescription("Gif");
                lockViewHolder.addressView.setText(address);
                // The date uses the device's current time, not the location offset.
                lockViewHolder.dayTimeView.setText(WeatherUtils.formatDateWithPreference(context, System.currentTimeMillis()));
                lockViewHolder.bannerSummaryView.setText(WeatherUtils.translateCondition(currently.getSummary(),context));
                lockViewHolder.thumbnailView.setImageResource(iconResId);

                // Runs now that timeView and ampmView are set, so the clock shows at once instead
                // of waiting up to a minute for the first tick.
                updateTime();

                lockViewHolder.bannerWindSpeedView.setText(WeatherUtils.formatWindSpeed(context, currently.getWindSpeed())); // Sử dụng hàm formatWindSpeed từ WeatherUtils


                // String.valueOf on the rounded long gives the same text as the "" concatenation
                // used for the current temperature.
                if (isFahrenheit){
                    lockViewHolder.bannerTempView.setText(String.valueOf("" + Math.round(currently.getTemperature())));
                    lockViewHolder.bannerMinTempView.setText(String.valueOf(Math.round(dayData.getTemperatureMin())));
                    lockViewHolder.bannerMaxTempView.setText(String.valueOf(Math.round(dayData.getTemperatureMax())));
                    lockViewHolder.typeTempView.setText("f");
                } else {
                    lockViewHolder.typeTempView.setText("c");
                    if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0){
                        lockViewHolder.bannerTempView.setText(String.valueOf("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
                    } else {
                        lockViewHolder.bannerTempView.setText(String.valueOf("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
                    }
                    lockViewHolder.bannerMinTempView.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dayData.getTemperatureMin()))));
                    lockViewHolder.bannerMaxTempView.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dayData.getTemperatureMax()))));
                }


                // The banner strip is built from the same hourly data and settings as the detail
                // page's list.
                ArrayList<DataHour> hourList = weather.getHourly().getData();
                HourlyForecastAdapter hourlyForecastAdapter = new HourlyForecastAdapter(this.context,hourList,this.timeOffsetMillis,isFahrenheit,is12HourFormat,null,this);

                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                lockViewHolder.bannerHourList.setLayoutManager(linearLayoutManager);
                lockViewHolder.bannerHourList.setItemAnimator(new DefaultItemAnimator());
                lockViewHolder.bannerHourList.setAdapter(hourlyForecastAdapter);
                hourlyForecastAdapter.notifyDataSetChanged();
            }

        } catch (Exception e) {
            // Binding errors are ignored
        }
    }

    /**
     * Builds the dialog once per holder and reuses it. The toggles are reset from stored
     * preferences on every open, so unsaved changes from a dismissed dialog are not kept.
     */
    private void showLockMenu(LockViewHolder lockViewHolder , View view) {

        if (lockViewHolder.dialog == null) {
            lockViewHolder.dialog = new Dialog(context);
            lockViewHolder.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View dialogLayout = inflater.inflate(R.layout.dialog_rename, null);
            // Window features must be requested before setContentView adds content, which is why
            // this comes first.
            lockViewHolder.dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // A system alert window type lets a dialog created from a Service context appear over
            // other windows.
            lockViewHolder.dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            lockViewHolder.dialog.setContentView(dialogLayout);
            lockViewHolder.dialog.setCancelable(true);
            WeatherUtils.setViewSizePercent(context, dialogLayout, 90, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        ToggleButton lockScreenToggle = (ToggleButton) lockViewHolder.dialog.findViewById(R.id.tg_lock_screen_menu);
        ToggleButton notificationToggle = (ToggleButton) lockViewHolder.dialog.findViewById(R.id.tg_notifi_screen_menu);

        TextView done = (TextView) lockViewHolder.dialog.findViewById(R.id.tvDoneLock);
        // The notification setting is kept as a "true"/"false" string while the lock screen
        // setting is a boolean, so each must be written back with its matching save method.
        notificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION" , context)));
        lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN" , context));

        // When notifications are disabled at system level, the toggle still shows the stored state
        // but cannot be changed.
        if (permissionChecker.areNotificationsEnabled()) {
            notificationToggle.setClickable(true);
        } else {
            notificationToggle.setClickable(false);
        }

        // Choices take effect only on Done, while back-dismissal discards them. The order is:
        // notify the listener with false, dismiss, broadcast the unlock, then save the
        // notification choice and schedule or cancel the daily alarms.
        done.setOnClickListener(v -> {
            actionListener.onViewClick(v,false);
            lockViewHolder.dialog.dismiss();
            sendUnlockBroadcast();
            if (permissionChecker.areNotificationsEnabled()) {
                if (notificationToggle.isChecked()) {
                    AlarmScheduler.scheduleDailyAlarms(context);
                    PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "true", context);
                } else {
                    AlarmScheduler.cancelDailyAlarms(context);
                    PreferenceHelper.saveStringSPR("KEY_NOTIFICATION", "false", context);
                }
            } else {
                // Without notification permission the stored choice is left unchanged and the user
                // is told to enable notifications.
                Toast.makeText(context, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
            }
            // Only switching the lock screen off is acted on: the preference is saved false, the
            // service is stopped and the indicator unlocks. Leaving it on writes nothing.
            if (!lockScreenToggle.isChecked()) {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
                stopLockService();
                indicator.unlock();
            }

        });
        lockViewHolder.dialog.show();

    }


    /**
     * Stops the lock screen service by explicit class intent.
     */
    private void stopLockService() {
        Intent serviceIntent = new Intent(context, ServiceLockScreen.class);
        context.stopService(serviceIntent);
    }

    /**
     * Sends a broadcast with a custom action. Nothing in this adapter receives it.
     */
    private void sendUnlockBroadcast() {
        // Gửi broadcast để thông báo rằng màn hình đã được mở khóa
        Intent unlockIntent = new Intent("com.forecast.daiweather.unlock");
        context.sendBroadcast(unlockIntent);
    }

    /**
     * Removes the page and ends registration with the three registries. This runs on whichever
     * page is destroyed first, and the tick receiver is not touched here.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ViewPager viewPager = (ViewPager) container;
        View view = (View) object;
        viewPager.removeView(view);
        EventBusRegistry.unregister(this);
        ForecastCache.unregister(this);
        IconCache.unregister(this);
    }

    /**
     * instantiateItem returns the page View as its key, so identity comparison is enough.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (View) object;
    }


    /**
     * Uses the device clock, not the location offset. The 12-hour setting is read on every call,
     * so a change shows at the next tick. At 14:05 it writes "14:05" and an empty marker in
     * 24-hour mode, or "02:05" plus the "a" marker in 12-hour mode. Failures are logged and leave
     * the previous text.
     */
    @Override
    public void updateTime() {
        if (timeView == null || ampmView == null) return;
        String timeString;
        String ampmString;
        try {
            if (!Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
                // HH:MM (24-hour format)
                timeString = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
                ampmString = ""; // no AM/PM for 24-hour
                timeView.setText(timeString);
                ampmView.setText(ampmString);
            } else {
                // hh:MM AM/PM (12-hour format)
                timeString = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm");
                ampmString = UtilsLib.getDateTime(System.currentTimeMillis(), "a");
                timeView.setText(timeString);
                ampmView.setText(ampmString);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * An empty interface used only as the type of the listener passed to the constructor.
     */
    public interface LockScreenListener {

    }

    /**
     * Each instantiated page gets its own holder and fills only its own fields: detail fields for
     * page 1, banner fields for page 0.
     */
    private class LockViewHolder {


        private TextView tempView, tempTypeView, summaryView, windSpeedView, windView, maxTempView, minTempView, nameView;
        private TextView feelsLikeView, precipView, humidityView, sunriseView, sunsetView, dewPointView, cloudCoverView, pressureView;
        private RecyclerView dayList, hourList;
        private ImageView precipIcon, weatherIcon, shareButton, rateButton;
        /**
         * Created lazily by showLockMenu and kept so the banner page reuses a single menu dialog.
         */
        private Dialog dialog;

        // Banner layout fields
        private TextView bannerSummaryView, typeTempView, hourTimeView, typeTimeView, dayTimeView;
        private TextView bannerTempView, bannerMaxTempView, bannerMinTempView, bannerWindSpeedView;
        private TextView addressView;
        private ImageView thumbnailView, settingsButton, cameraButton;
        private UnlockBar unlockBar;
        private RecyclerView bannerHourList;
        private LinearLayout topContainer , bottomContainer;

        // Lock screen detail elements
        private TextView chanceOfRainView, uvIndexView, moonPhaseView;
        private ImageView moonIcon;
    }

}
