/*
 * Drives the app's home screen: a view pager of weather pages, backed by a list of saved addresses
 * that ends in an advertisement entry, with a splash and a loading overlay in front of it. Startup
 * registers five broadcast receivers and builds the views. It then starts a countdown that ends
 * early once an app-open interstitial is ready, and after that runs location, lock-screen and
 * prompt setup. The shared addressList is refilled from storage when the location service
 * broadcasts, when an IP lookup succeeds or when another screen reports changed addresses, and the
 * pager is then built or refreshed. Back and navigation presses pop stacked fragments, toggle the
 * drawer or run an exit flow that may show an ad first.
 */
package com.selvovan.liveweatherradar.forecast.accurate;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.VolleyError;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.activities.BaseActivity;
import com.selvovan.liveweatherradar.forecast.accurate.activities.MyLocationActivity;
import com.selvovan.liveweatherradar.forecast.accurate.adapters.WeatherPagerAdapter;
import com.selvovan.liveweatherradar.forecast.accurate.custom.CustomViewPager;
import com.selvovan.liveweatherradar.forecast.accurate.database.ApplicationModules;
import com.selvovan.liveweatherradar.forecast.accurate.database.Preference;
import com.selvovan.liveweatherradar.forecast.accurate.database.PreferenceHelper;
import com.selvovan.liveweatherradar.forecast.accurate.fragments.DailyFragment;
import com.selvovan.liveweatherradar.forecast.accurate.fragments.HourlyDetailFragment;
import com.selvovan.liveweatherradar.forecast.accurate.fragments.HourlyFragment;
import com.selvovan.liveweatherradar.forecast.accurate.fragments.NavigationDrawerFragment;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.AdHelper;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.AppStoreHelper;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.PermissionHelper;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.PlaceStore;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.models.FamousCity;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Geometry;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Location;
import com.selvovan.liveweatherradar.forecast.accurate.models.LocationNetwork;
import com.selvovan.liveweatherradar.forecast.accurate.network.LocationFinder;
import com.selvovan.liveweatherradar.forecast.accurate.network.MoreAppsLoader;
import com.selvovan.liveweatherradar.forecast.accurate.network.RequestType;
import com.selvovan.liveweatherradar.forecast.accurate.news.WeatherNewsHelper;
import com.selvovan.liveweatherradar.forecast.accurate.radar.RadarActivity;
import com.selvovan.liveweatherradar.forecast.accurate.service.LocationService;
import com.selvovan.liveweatherradar.forecast.accurate.service.NotificationService;
import com.selvovan.liveweatherradar.forecast.accurate.service.ServiceLockScreen;
import com.selvovan.liveweatherradar.forecast.accurate.weather.FeedbackConfig;
import com.selvovan.liveweatherradar.forecast.accurate.weather.customview.WeatherPageChangeListener;
import com.selvovan.liveweatherradar.forecast.accurate.weather.indicator.CirclePageIndicator;
import com.selvovan.liveweatherradar.forecast.accurate.weather.listeners.LockSettingsListener;
import com.selvovan.liveweatherradar.forecast.accurate.weather.listeners.ViewClickListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Home activity that owns the address pager, the toolbar actions (locate, lock toggle, gift, title
 * search) and the navigation drawer callbacks. It receives network results through the onSuccess,
 * onError and onErrorResponse overrides of BaseActivity.
 */
public class MainActivity extends BaseActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback, NavigationDrawerFragment.NavigationDrawerCallbacks, LockSettingsListener {

    /**
     * Static so that lockReceiver and other code can reach the drawer. It is assigned in
     * initViews, so it is null until the views exist, which is why lockReceiver checks it.
     */
    public static NavigationDrawerFragment navigationDrawer;
    /**
     * Points at the running activity once onCreate has set it.
     */
    public static MainActivity instance;
    /**
     * True between onStop and the next onResume. onLoadingFinished reads it so that no
     * interstitial is shown while the screen is not visible, and setup then runs directly instead.
     */
    public volatile boolean stopped;
    /**
     * Set by handleSettingsExtra when the launching intent carries OPEN_APP_SETTINGS. It
     * suppresses the pro-version prompt and makes handleNavigationUp run 200 ms later.
     */
    public boolean openAppSettings;
    /**
     * Full-screen loading overlay, bound by ButterKnife in onCreate. While it is visible,
     * popBackStackOrExit ignores back presses.
     */
    @BindView(R.id.progress_loading)
    FrameLayout mProgressLoading;
    public HourlyDetailFragment hourlyDetailFragment;
    public DailyFragment dailyFragment;
    public HourlyFragment hourlyFragment;
    /**
     * Created lazily by scheduleTitleMarquee and reused, so that pending marquee switches can be
     * cancelled.
     */
    Handler marqueeHandler;
    /**
     * Splash countdown created in startLoadingTimer. onDestroy cancels it, so it must exist by
     * then; onCreate always creates it.
     */
    CountDownTimer loadingTimer;
    /**
     * Splash layer found in initViews. startLoadingTimer and onLoadingFinished show and hide it.
     */
    View splashView;
    private Toolbar toolbar;
    private LinearLayout titleToolbarLayout;
    private LinearLayout locationLayout;
    private LinearLayout lockHomeLayout;
    private RelativeLayout optionHomeLayout;
    private TextView titleView;
    private TextView lockHomeTextView;
    private ImageView homeImageView;
    private ImageView locationImageView;
    private ImageView giftImageView;
    private ImageView lockImageView;
    private CustomViewPager viewPager;
    private WeatherPagerAdapter pagerAdapter;
    private InterstitialAd interstitialAd;
    InterstitialAd appOpenAd;
    private ProgressDialog progressDialog;
    private AlertDialog exitDialog;
    private boolean lockScreenOn = false;
    private boolean currentLocationEnabled;
    /**
     * Background chosen through setHomeImage. The value 0 means none was chosen yet, and
     * setHomeBackground then falls back to bg1.
     */
    private int backgroundResId;
    /**
     * Last title passed to setTitleText. It is restored when the fragment back stack empties.
     */
    private String titleText;
    private MaterialDialog alertDialog;
    private LockSettingsListener lockStateListener;
    private ConnectivityManager connectivityManager;
    private LocationFinder currentLocationHelper;
    /**
     * Shared list behind the pager, the page listener and openRadar. Every refresh path clears and
     * refills this same object rather than assigning a new one, and each refill ends with
     * ensureAdItem, so the advertisement entry stays last.
     */
    private ArrayList<Address> addressList = new ArrayList();
    /**
     * Loaded from KEY_FIRT_SETTINGS. While true and GPS is off, checkLocationSetup or the 115
     * result shows the GPS dialog; checkLocationSetup then clears it and persists false, so that
     * prompt appears only once.
     */
    private boolean firstSettings = false;
    /**
     * Set when the user taps the locate icon. Once fresh addresses arrive, the pager jumps to
     * position 1. Cancels and denials clear it, and onSuccess consumes it.
     */
    private boolean locateOnClick = false;
    /**
     * True when launched with KEY_HAS_WIDGET. After the pager exists and after each IP result, the
     * pager scrolls to the widget's address. A manual locate tap clears it.
     */
    private boolean openedFromWidget = false;
    private int interstitialCount = 0;
    /**
     * Retry counter for the top banner. A failure retries while the count is below 2, which gives
     * three attempts in total, and the count resets to 0 after a success or after the last
     * failure.
     */
    private int adFailureCount = 0;
    /**
     * Counts calls to maybeShowAd, which shows the interstitial on counts 0, 3, 6 and so on.
     */
    private int adShowCount = 0;
    /**
     * Kept so that connectivityReceiver and the 115 result can dismiss the offline dialog once the
     * network is back.
     */
    private AlertDialog networkDialog;
    /**
     * Set when maybeShowAd shows the app-open ad. showExitAdOrDialog then skips that ad and goes
     * straight to the exit dialog.
     */
    private volatile boolean adPending = false;
    private static volatile boolean restartRequested = false;
    /**
     * Cleared first in onDestroy. The IP lookup callbacks check it, so late results do not touch
     * dialogs or views of a destroyed activity.
     */
    private volatile boolean activityAlive = true;
    /**
     * Set only when onLoadingFinished shows the interstitial. onAdOpened then clears it, hides the
     * loading overlay and runs checkLocationSetup, so setup happens once, behind the ad.
     */
    private volatile boolean setupOnAdOpened = false;
    /**
     * Set by showExitAdOrDialog before it shows the ad. onAdClosed then clears it and opens the
     * exit dialog, so exiting needs the ad first and the dialog second.
     */
    private volatile boolean exitOnAdClosed = false;
    /**
     * Posts exitRunnable for scheduleExit. exitRunnable nulls this field once the exit is
     * confirmed.
     */
    private Handler handler = new Handler();
    /**
     * Posted 3000 ms after each setTitleText, it turns the end-ellipsized title into a marquee. A
     * repeat limit of -1 makes the scroll repeat indefinitely.
     */
    private Runnable marqueeRunnable = new Runnable() {
        public void run() {
            titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleView.setMarqueeRepeatLimit(-1);
            titleView.setSingleLine(true);
            titleView.setFocusable(true);
        }
    };
    // Polls until the exit flow of the library is confirmed, then closes the activity.
    private Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            // Clears the confirmation flag first, so a later exit attempt has to be confirmed
            // again.
            if (com.tohsoft.lib.ExitHelper.isExitConfirmed()) {
                com.tohsoft.lib.ExitHelper.setExitConfirmed(false);
                handler.removeCallbacks(exitRunnable);
                exitRunnable = null;
                handler = null;
                finish();
            } else {
                // Not confirmed yet: check again in 100 ms. Polling goes on until the library
                // reports a confirmation.
                handler.postDelayed(this, 100);
            }
        }
    };
    /**
     * Handles broadcasts from the location service, registered in onCreate. An intent carrying
     * DETECT_LOCATION asks for the IP fallback. Any other intent means the stored addresses
     * changed and the pager must be refreshed.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null
                    && intent.getExtras().containsKey("DETECT_LOCATION")) {
                // For example, the service can send DETECT_LOCATION when it cannot fix a position.
                // The IP lookup then runs only if it is online, not already locating and the
                // current-location preference is on.
                requestCurrentLocation(true);
            } else {
                dismissProgressDialog();
                // Refills the shared list in place from storage, then moves or adds the
                // advertisement entry to the end.
                List<Address> newAddresses = ApplicationModules.getAddressList(context);
                addressList.clear();
                addressList.addAll(newAddresses);
                ensureAdItem(addressList);
                // The pager may not exist yet, because initViews builds it 100 ms after start. In
                // that case build it now; otherwise let the adapter re-read the list.
                if (pagerAdapter == null) {
                    setupPager();
                } else pagerAdapter.notifyDataSetChanged();
                // Pager positions sit one above list indexes: scrollToAddress uses i + 1 for index
                // i. Position 1 is therefore the first address. A size of 2 means one real address
                // plus the ad entry.
                if (viewPager != null && addressList.size() >= 2 && locateOnClick) {
                    viewPager.setCurrentItem(1);
                }
                if (viewPager.getCurrentItem() == 1) {
                    pagerAdapter.setPageAddress(1);
                }
            }
        }
    };
    /**
     * Only records that the locale changed. onRestoreInstanceState later restarts the activity, so
     * resources reload in the new language.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restartRequested = true;
        }
    };
    /**
     * Reacts to every CONNECTIVITY_ACTION broadcast. When the network check throws, netOn stays
     * false and the offline branch runs.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean netOn = false;

            try {
                netOn = WeatherUtils.isNetworkConnected(MainActivity.this);
            } catch (Exception ignored) {

            }

            try {
                if (netOn) {
                    if ((networkDialog != null) && networkDialog.isShowing())
                        networkDialog.dismiss();

                    // Banners may have failed while offline, so all three are requested again on
                    // reconnect.
                    loadAds();

                    boolean isCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION",
                            MainActivity.this);

                    // With the current-location preference on and no stored current address,
                    // detect it by IP. Otherwise reload the visible page's data now that the
                    // network is back.
                    if ((ApplicationModules.getCurrentAddress(getActivityContext()) == null) && isCurrentLocation)
                        requestCurrentLocation(true);
                    else if (pagerAdapter != null) pagerAdapter.setPageAddress(viewPager.getCurrentItem());
                } else {
                    // Offline: drop any detection spinner and tell the user. The outer catch
                    // swallows failures such as an invalid window token.
                    dismissProgressDialog();
                    Toast.makeText(getActivityContext(), getActivityContext().getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
                }
            } catch (Exception ignored) {

            }
        }
    };
    /**
     * Updates the lock icon and the drawer when the lock screen setting changes.
     */
    private BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads KEY_LOCK_SCREEN instead of the intent, so the icon always matches the stored
            // setting, whoever sent the broadcast.
            if (PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                lockImageView.setImageResource(R.drawable.ic_lock_home);
            } else {
                lockImageView.setImageResource(R.drawable.ic_unlock_home);
            }
            if (navigationDrawer != null) {
                navigationDrawer.onLockStateChanged(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context), "LOCK_HOME");
            }
        }
    };
    /**
     * Registered for ACTION_TIME_TICK, which the system sends every minute. Each tick empties
     * FeedbackConfig.IconCache, so cached icons are rebuilt on their next use.
     */
    public BroadcastReceiver timeTickReceiver =
            new BroadcastReceiver() {
                public void onReceive(Context context, Intent dateIntent) {
                    FeedbackConfig.IconCache
                            .clear();
                }
            };
    private CirclePageIndicator pageIndicator;
    private WeatherPageChangeListener pageChangeListener;
    private String locationWidgetAddress;

    public static MainActivity getInstance() {
        if (instance == null) {
            instance = new MainActivity();
        }
        return instance;
    }

    /**
     * Minimum splash time in milliseconds. startLoadingTimer hides the splash once this much time
     * has passed without a ready ad.
     */
    private static int splashDelayMillis = 2000;

    /**
     * The listener is notified with tag LOCK_HOME by the lock toggle, by the turn-off dialog and
     * by the 1102 overlay result.
     */
    public void setLockStateListener(LockSettingsListener lockListener) {
        this.lockStateListener = lockListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        setContentView(R.layout.activity_home);
        ButterKnife.bind(this);
        UtilsLib.preventCrashError(this);
        // Must exist before initViews, because initViews calls loadAddressesAndLocate, which may
        // call requestCurrentLocation on this helper.
        currentLocationHelper = new LocationFinder(this);
        // Launches from a widget carry the widget's address in KEY_LOCATION_WIDGET, which is read
        // later when the pager is scrolled.
        openedFromWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);
        firstSettings = PreferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", this);

        // The five receivers registered here are unregistered together in onDestroy; registering
        // any more would need a matching unregister there.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // This registered receiver handles a locale change
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        // Custom actions: one for location-service results and one for lock-setting changes.
        registerReceiver(locationReceiver, new IntentFilter("com.droidteam.weather.location.service"));
        registerReceiver(lockReceiver, new IntentFilter("com.forecast.daiweather.unlock"));
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        // Views are found here, before startLoadingTimer uses splashView. mProgressLoading was
        // already bound by ButterKnife above.
        initViews();
        // Creates the app-open interstitial that the splash timer waits for.
        new Thread(this::loadInterstitialAd).run();
        // The countdown decides when onLoadingFinished runs: early once the ad is ready, otherwise
        // when time runs out.
        startLoadingTimer();
        // Seeds the famous-city table on an IO thread when it is empty.
        loadFamousCities();
        instance = this;
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Rating setup and banner loading wait 2000 ms, so they do not compete with startup work.
        new Handler().postDelayed(() -> {
            initAppRating();
            loadAds();
        }, 2000);
        WeatherUtils.loadImageInto(this, R.drawable.bg1, homeImageView);
        // Old hourly rows are removed 3000 ms after start.
        clearOldWeatherData();
        loadMoreApps();
    }

    /**
     * Runs the location, lock screen and prompt setup once the splash screen is done.
     */
    private void checkLocationSetup() {
        // Only the location steps need the network. The lock-screen, settings, pro-prompt and
        // overlay steps below run in either case.
        if (WeatherUtils.isNetworkConnected(MainActivity.this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getActivityContext())) {
                // One-time GPS prompt: with permission granted, GPS off and firstSettings still
                // true, clear and persist the flag, then ask. Otherwise start the location service
                // right away.
                if (!isGpsEnabled() && firstSettings) {
                    firstSettings = false;
                    PreferenceHelper.saveBooleanSPR(
                            "KEY_FIRT_SETTINGS", false, getActivityContext());
                    showGpsSettingsDialog();
                } else {
                    startLocationTracking();
                }
            } else {
                // The answer arrives in onRequestPermissionsResult under REQUEST_CODE_LOCATION.
                RuntimePermissions.requestLocationPermission(getActivityContext());
            }
        }

        applyLockScreenState();
        handleSettingsExtra();

        // show dialog get pro version to user
        scheduleProPrompt();

        // The stored count is the number of earlier launches. At 0, the first launch, no overlay
        // dialog appears and 1 is saved. From the second launch on, the dialog is offered.
        int openCount = PreferenceHelper.getIntSPR("KEY_OPEN_COUNT", getActivityContext());

        if (openCount >= 1) {
            showOverlayPermissionDialog(true);
        }
        openCount++;
        // reset counter
        if (openCount == 10000) {
            openCount = 100;
        }
        PreferenceHelper.saveIntSPR("KEY_OPEN_COUNT", openCount, getActivityContext());
    }

    /**
     * With no stacked fragments and the drawer closed, the delayed handleNavigationUp opens the
     * drawer. The 200 ms delay lets the drawer finish its setup first.
     */
    public void handleSettingsExtra() {
        // check open app from settings of setting activity
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("OPEN_APP_SETTINGS"))
            openAppSettings = true;
        new Handler().postDelayed(() -> {
            if (openAppSettings)
                handleNavigationUp();
        }, 200L);
    }

    /**
     * The app-open ad goes first when it is loaded and maybeShowAd has not already shown it. The
     * exit dialog follows when the ad closes, through exitOnAdClosed.
     */
    public void showExitAdOrDialog() {
        if (appOpenAd != null && appOpenAd.isLoaded() && !adPending) {
            exitOnAdClosed = true;
            appOpenAd.show();
        } else {
            showExitDialog();
        }
    }

    private void increaseOverlayCancelCount() {
        int currentCount = SharedPreference.getInt(this,
                "com.selvovan.liveweatherradarCOUNT_CANCEL_OVERLAY_PERMISSION", 0);

        // Cancel presses are counted. isOverlayCancelLimitReached treats 2 or more as the limit.
        SharedPreference.setInt(this, "com.selvovan.liveweatherradarCOUNT_CANCEL_OVERLAY_PERMISSION", ++currentCount);
    }

    private boolean isOverlayCancelLimitReached() {
        return SharedPreference.getInt(this,
                "com.selvovan.liveweatherradarCOUNT_CANCEL_OVERLAY_PERMISSION", 0) >= 2;
    }

    /**
     * Offers the overlay permission needed by the weather news feature, only if the feature is on,
     * the permission is missing and no such dialog is showing. With the flag true and two or more
     * earlier cancels, the feature is switched off silently instead. For example, cancel on two
     * launches and the third launch turns it off. Passing false ignores the limit.
     */
    public void showOverlayPermissionDialog(boolean hasWeatherNewsFeatureNotifyDlg) {
        if (WeatherNewsHelper.isWeatherNewsEnabled(getActivityContext()) && !WeatherUtils.canDrawOverlays(this)
                && (alertDialog == null || !alertDialog.isShowing())) {
            if (isOverlayCancelLimitReached() && hasWeatherNewsFeatureNotifyDlg) {
                WeatherNewsHelper.setWeatherNewsEnabled(getActivityContext(), false);
            } else {
                alertDialog = new MaterialDialog.Builder(getActivityContext())
                        .title(R.string.lbl_today_weather_news)
                        .content(R.string.lbl_description_today_weather_news_permission)
                        .negativeText(R.string.button_cancel)
                        .onNegative((dialog, which) -> {
                            // Each cancel raises the persisted counter that
                            // isOverlayCancelLimitReached compares with 2.
                            increaseOverlayCancelCount();
                        })
                        .positiveText(R.string.lbl_grant)
                        .onPositive(((dialog, which) -> {
                            RuntimePermissions.requestOverlayPermission(this);
                        }))
                        .build();

                alertDialog.show();
            }
        }
    }

    private void loadMoreApps() {
        MoreAppsLoader appsLoader = new MoreAppsLoader(getApplicationContext());
        appsLoader.loadMoreApps();
    }

    /**
     * Runs 3000 ms after start, through the ApplicationModules singleton.
     */
    private void clearOldWeatherData() {
        new Handler().postDelayed(() ->
                ApplicationModules.getInstance().clearOldDataOfHourlyWeather(getActivityContext()), 3000);
    }

    /**
     * Start tracking the location
     *
     * @return always true
     */
    public boolean startLocationTracking() {
        boolean locationEnabled = isLocationEnabled();
        // GPS may be on while the mode is not high accuracy. The user is then warned, but the
        // service below starts either way.
        if (!locationEnabled && isGpsEnabled()) {
            showGpsLowAccuracyDialog();
        }
        Intent intent = new Intent(MainActivity.this, LocationService.class);
        startService(intent);

        return true;
    }

    /**
     * Returns true only when the location mode is set to high accuracy.
     */
    public boolean isLocationEnabled() {
        boolean isLocationEnabled = true;

        // From KitKat on, only LOCATION_MODE_HIGH_ACCURACY gives true. A missing setting counts as
        // OFF and gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode;
            try {
                locationMode = Settings.Secure.getInt(getActivityContext().getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                locationMode = Settings.Secure.LOCATION_MODE_OFF;
            }

            if (locationMode != Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                isLocationEnabled = false;
            }

        } else {
            // Before KitKat, any non-empty allowed-providers string gives true, whatever the
            // accuracy.
            String locationProviders = Settings.Secure.getString(getActivityContext().getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

            if (TextUtils.isEmpty(locationProviders)) {
                isLocationEnabled = false;
            }
        }
        return isLocationEnabled;
    }

    /**
     * Non-cancelable warning. Cancel ends a manual locate and its spinner. Settings opens the
     * location settings under request code 116, and onActivityResult then retries.
     */
    private void showGpsLowAccuracyDialog() {
        new MaterialDialog.Builder(getActivityContext())
                .content(R.string.lbl_alert_gps_low_accuracy_mode)
                .cancelable(false)
                .negativeText(R.string.button_cancel)
                .onNegative((dialog, which) -> {
                    this.locateOnClick = false;
                    this.dismissProgressDialog();
                })
                .positiveText(R.string.settings)
                .onPositive((dialog, which) -> {
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                            116);
                })
                .build().show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared here so onLoadingFinished may show the interstitial again.
        stopped = false;
        // While the app is marked uninitialized, the splash timer's onTick ignores a ready ad.
        // Marking it here and clearing it in onPause keeps ads to the foreground.
        BaseApplication.markInitialized();
        // The lock setting may have changed elsewhere while this screen was hidden.
        refreshLockIcon();
        refreshFragments();
        if (pagerAdapter != null) {
            // Rebinds the visible page so its data is current after returning.
            this.pagerAdapter.bindPage(viewPager.getCurrentItem());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseApplication.markUninitialized();
    }

    @Override
    protected void onStop() {
        // Set before super.onStop, so the splash timer finishing while stopped runs setup without
        // an ad.
        stopped = true;
        WeatherUtils.toggleKeyboard(this, false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cleared first, so IP callbacks arriving during teardown are ignored.
        activityAlive = false;
        loadingTimer.cancel();
        unregisterReceiver(locationReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(lockReceiver);
        unregisterReceiver(timeTickReceiver);
        super.onDestroy();
    }

    private void scheduleProPrompt() {
        // Runs only when FeatureFlags.enableAds is false and the app was not opened from settings.
        // The dialog is delayed 500 ms.
        if (!FeatureFlags.enableAds && !openAppSettings) {
            new Handler().postDelayed(() -> {
                if (SharedPreference.getBoolean(getActivityContext(), "GET_PRO_APP_VERSION_DISABLE", false)) return;
                int openAppCount = SharedPreference.getInt(getActivityContext(), "GET_PRO_APP_VERSION", 0);
                SharedPreference.setInt(getActivityContext(), "GET_PRO_APP_VERSION", ++openAppCount);
                // Worked sequence: launches 1 and 2 show nothing. Launch 3 shows the dialog and
                // stores 5, so the next launch counts 6 and the next dialog comes at 10, then 15,
                // 20 and so on. Choosing OK or No thanks sets the disable flag, which stops
                // counting.
                if (openAppCount > 0 && (openAppCount == 3 || openAppCount % 5 == 0)) {
                    if (openAppCount == 3) SharedPreference.setInt(getActivityContext(), "GET_PRO_APP_VERSION", 5);
                    showProVersionDialog();
                }
            }, 500);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        scheduleNotificationAlarm();
    }

    /**
     * Runs on every onStart. The setting is KEY_NOTIFICATION_ONGOING.
     */
    public void scheduleNotificationAlarm() {
        boolean isOngoingNoti = PreferenceHelper.getBooleanSPR(
                "KEY_NOTIFICATION_ONGOING", this);

        if (isOngoingNoti) {
            Intent intentService = new Intent(this, NotificationService.class);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code,
            // so repeated starts keep a single repeating alarm.
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, intentService, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Calendar startTime = Calendar.getInstance();
            // 1000 * 60 * 30 = 1,800,000 ms, so the service runs every 30 minutes, starting now.
            long interval = 1000 * 60 * 30;

            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), interval, pendingIntent);
            // Also starts the service at once instead of waiting for the first alarm.
            startService(new Intent(this, NotificationService.class));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Set by localeReceiver, possibly on the instance this one replaces, hence static. After a
        // locale change, a fresh activity is started in a cleared task, so resources reload in the
        // new language.
        if (restartRequested) {
            restartRequested = false;
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        }
    }

    private void loadAds() {
        // FeatureFlags.enableAnalytics gates every ad request in this class. The banners are
        // stored in static FeedbackConfig fields that fragments and the exit dialog read.
        if (FeatureFlags.enableAnalytics && UtilsLib.isNetworkConnect(getActivityContext())) {
            new Thread(() -> {
                loadTopBannerAd();
                loadMiddleBannerAd();
                loadBottomAd();
            }).run();
        }
    }

    private void loadTopBannerAd() {
        if (FeatureFlags.enableAnalytics && UtilsLib.isNetworkConnect(getActivityContext())) {
            FeedbackConfig.topBannerView = AdHelper.createDefaultBanner(getActivityContext(), new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    FeedbackConfig.topBannerView.setVisibility(View.GONE);
                    // retry a limited number of times
                    if (adFailureCount < 2) {
                        adFailureCount++;
                        loadTopBannerAd();
                    } else adFailureCount = 0;
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    FeedbackConfig.topBannerView.setVisibility(View.VISIBLE);
                    adFailureCount = 0;
                    // Lets the pages and detail fragments attach the newly loaded banner.
                    refreshFragments();
                }
            });
        }
    }

    private void loadMiddleBannerAd() {
        if (FeatureFlags.enableAnalytics && UtilsLib.isNetworkConnect(getActivityContext())) {
            FeedbackConfig.middleBannerView = AdHelper.createPageBanner(getActivityContext(), new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // The static field can be replaced or cleared between the request and the
                    // callback, hence the null checks.
                    if (FeedbackConfig.middleBannerView != null)
                        FeedbackConfig.middleBannerView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (FeedbackConfig.middleBannerView != null) {
                        FeedbackConfig.middleBannerView.setVisibility(View.VISIBLE);
                        refreshFragments();
                    }
                }
            });
        }
    }

    private void loadBottomAd() {
        if (FeatureFlags.enableAnalytics && UtilsLib.isNetworkConnect(getActivityContext())) {
            // This banner is placed in the exit dialog by showExitDialog.
            FeedbackConfig.bottomBannerView = AdHelper.createDialogBanner(getActivityContext(), new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (FeedbackConfig.bottomBannerView != null)
                        FeedbackConfig.bottomBannerView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (FeedbackConfig.bottomBannerView != null)
                        FeedbackConfig.bottomBannerView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void loadInterstitialAd() {
        if (FeatureFlags.enableAnalytics && UtilsLib.isNetworkConnect(getActivityContext())) {
            appOpenAd = AdHelper.createOpenAppInterstitial(getActivityContext(), new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // Dropping the ad makes the splash timer, onLoadingFinished and
                    // showExitAdOrDialog take their no-ad paths.
                    appOpenAd = null;
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    if (exitOnAdClosed) {
                        exitOnAdClosed = false;
                        showExitDialog();
                    }
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    if (setupOnAdOpened) {
                        setupOnAdOpened = false;
                        // The splash was already hidden by onLoadingFinished. The loading overlay
                        // is removed only now, once the ad covers the screen.
                        mProgressLoading.setVisibility(View.GONE);
                        checkLocationSetup();
                    }
                }
            });
        }
    }

    /**
     * Resumes the visible page and lets any open detail fragment reload its banner. The fragment
     * fields are nulled when the back stack pops, hence the checks.
     */
    private void refreshFragments() {
        if (pagerAdapter != null && viewPager != null) {
            pagerAdapter.resumePage(viewPager.getCurrentItem());
        }

        if (dailyFragment != null) dailyFragment.setupBanner();
        if (hourlyDetailFragment != null) hourlyDetailFragment.loadBannerAds();
        if (hourlyFragment != null) hourlyFragment.loadBannerAds();
    }

    /**
     * Setup runs directly when the activity is stopped or no ready ad exists. Otherwise the ad is
     * shown, and setup is deferred to the ad callback through setupOnAdOpened.
     */
    final void onLoadingFinished() {
        if (stopped || appOpenAd == null || !appOpenAd.isLoaded()) {
            checkLocationSetup();
            mProgressLoading.setVisibility(View.GONE);
        } else {
            setupOnAdOpened = true;
            appOpenAd.show();
        }
        // Hidden in both branches. In the ad branch the loading overlay stays until onAdOpened.
        splashView.setVisibility(View.GONE);
    }

    private void startLoadingTimer() {
        splashView.setVisibility(View.VISIBLE);
        mProgressLoading.setVisibility(View.VISIBLE);
        long delay = splashDelayMillis;
        // The splash lasts splashDelayMillis, plus 5000 ms when FeatureFlags.enableAds is false.
        // For example, 2000 + 5000 gives 7000 ms, ticking every 100 ms.
        long totalMillis = delay + (FeatureFlags.enableAds ? 0 : 5000);
        int countDownInterval = 100;
        loadingTimer = new CountDownTimer(totalMillis, countDownInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                // if ads available, ignore delay value.
                // otherwise, check delay reached
                if (appOpenAd == null || !appOpenAd.isLoaded()
                        || !BaseApplication.isInitialized()) {
                    if ((totalMillis - millisUntilFinished) >= delay) {
                        splashView.setVisibility(View.GONE);
                    }
                } else {
                    // A ready ad ends the countdown early. Cancelling first keeps onFinish from
                    // running onLoadingFinished a second time.
                    loadingTimer.cancel();
                    onLoadingFinished();
                }
            }

            @Override
            public void onFinish() {
                onLoadingFinished();
            }
        };
        loadingTimer.start();
    }

    /**
     * Check the device to make sure it has turn on GPS settings.
     *
     * @return true if it, otherwise false.
     */
    public boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * If the GPS Settings is turn off (no GPS). We'll ask user turn it on from Android Settings.
     */
    private void showGpsSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_gps_settings);
        builder.setMessage(R.string.msg_gps_settings);
        // Request code 116 brings the user back to onActivityResult, which either starts tracking
        // or falls back to the IP lookup.
        builder.setPositiveButton(R.string.button_settings, (dialog, which) -> {
            dialog.dismiss();
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    116);
        });

        builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> {
            // A manual locate falls back to the IP lookup. On the automatic path the service is
            // started even without GPS.
            if (locateOnClick)
                requestCurrentLocation(true);
            else
                startLocationTracking();
            dialog.dismiss();
        });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case RuntimePermissions.REQUEST_CODE_LOCATION: {
                // An empty result array, as with a cancelled request, counts as denied.
                boolean hasPermission = (grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED);

                if (hasPermission) {
                    if (!isGpsEnabled()) {
                        showGpsSettingsDialog();
                        // Persisting false here stops checkLocationSetup from asking about GPS
                        // again on the next launch.
                        PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getActivityContext());
                    } else
                        startLocationTracking();
                } else {
                    // Denied: end any manual locate and try the IP lookup, which itself needs the
                    // network and the current-location preference.
                    locateOnClick = false;
                    requestCurrentLocation(true);
                }
                break;
            }

            case 1010: {
                boolean hasPermission = (grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED);

                // For the phone-state request, a toast appears only on a denial for which the
                // system would still show a rationale.
                if (!hasPermission && ActivityCompat
                        .shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                    UtilsLib.showToast(this, getString(R.string.lbl_alert_phone_state_permission_denied));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns true only when the device is offline and Wi-Fi settings were opened under request
     * code 115. Nothing happens while connected.
     */
    public boolean openWifiSettingsIfOffline() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean settingsOpened = false;
        if (networkInfo == null || !networkInfo.isConnected()) {
            startActivityForResult(
                    new Intent(Settings.ACTION_WIFI_SETTINGS),
                    115);
            settingsOpened = true;
        }
        return settingsOpened;
    }

    private void applyLockScreenState() {
        if (PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this)) {
            startLockScreenService();
        } else {
            stopLockScreenService();
        }
    }

    /**
     * Starts the lock-screen service. 500 ms later it asks for the phone-state permission if that
     * is missing.
     */
    private void startLockScreenService() {
        startService(new Intent(this, ServiceLockScreen.class));
        new Handler().postDelayed(() -> {
            if (!PermissionHelper.getInstance().hasPhoneStatePermission(getActivityContext())) {
                PermissionHelper.getInstance().requestPhoneStatePermission(getActivityContext());
            }
        }, 500);
    }

    private void stopLockScreenService() {
        stopService(new Intent(this, ServiceLockScreen.class));
    }

    /**
     * Initialize the app rating.
     */
    private void initAppRating() {
        try {
            com.tohsoft.lib.AppRate.init(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * showProgressDialog. Show progress dialog.
     *
     * @param msg message to show
     */
    private void showProgressDialog(String msg) {
        // Any earlier dialog is dismissed first, so at most one spinner is tracked in
        // progressDialog. Touching outside cancels it.
        try {
            dismissProgressDialog();

            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(true);

            progressDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called from initViews before the views are looked up, so it only fills the list and may
     * start a lookup. The pager is built later.
     */
    private void loadAddressesAndLocate() {
        addressList.clear();
        addressList.addAll(ApplicationModules.getAddressList(getActivityContext()));
        ensureAdItem(addressList);

        currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);

        if (WeatherUtils.isNetworkConnected(this)) {
            Address currentAddress = ApplicationModules.getCurrentAddress(getActivityContext());
            // Detect only when the preference is on and there is no stored current address, or it
            // has no coordinates.
            if (currentLocationEnabled && (currentAddress == null || currentAddress.getGeometry() == null))
                requestCurrentLocation(true);
        } else {
            showNetworkSettingsDialog();
        }
    }

    /**
     * All three guards must pass, otherwise nothing happens and no spinner is shown. Responses
     * come back through onSuccess and onError with type CURRENT_LOCATION_IP.
     */
    private void requestCurrentLocation(boolean showDialog) {
        // Find current location by IP over the network.
        if (!currentLocationHelper.isLocating()
                && WeatherUtils.isNetworkConnected(this)
                && PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
            DebugLog.loge("requestLocationIP");
            if (showDialog)
                showProgressDialog(getString(R.string.alert_detecting_data));

            currentLocationHelper.findLocation(getActivityContext());
        }
    }

    /**
     * Non-cancelable. Settings opens Wi-Fi settings (result 115). Cancel also ends a manual
     * locate.
     */
    private void showNetworkSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.network_not_found);
        builder.setMessage(R.string.msg_network_setttings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openWifiSettingsIfOffline();
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                locateOnClick = false;
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);

        networkDialog = builder.create();
        networkDialog.show();
    }

    private void setupPager() {
        try {
            // The adapter and the page listener receive the shared addressList itself.
            pagerAdapter = new WeatherPagerAdapter(getSupportFragmentManager(), addressList);
            viewPager.setAdapter(pagerAdapter);
            pageIndicator.setViewPager(viewPager);

            final float density = getResources().getDisplayMetrics().density;
            // Indicator radius of 5 dp converted to pixels; for example, density 3.0 gives 15 px.
            pageIndicator.setRadius(5 * density);
            pageChangeListener = new WeatherPageChangeListener(viewPager, pagerAdapter, addressList);
            pageIndicator.setOnPageChangeListener(pageChangeListener);
            // Two or more entries means at least one real address before the ad entry, so start on
            // position 1, the first address. With only the ad entry, size 1, page 0 is loaded
            // directly.
            if (addressList.size() >= 2)
                viewPager.setCurrentItem(1);
            setTitleText(addressList.get(0).getFormatted_address());
            if (addressList.size() == 1) pagerAdapter.setPageAddress(0);
        } catch (Exception e) {
        }
    }

    /**
     * Compares formatted addresses ignoring case and moves to position i + 1 for the first match.
     * With no match, or before the pager exists, the page does not change.
     */
    private void scrollToAddress(String address) {
        if (viewPager != null) {
            for (int i = 0; i < addressList.size(); i++) {
                if (addressList.get(i).getFormatted_address().equalsIgnoreCase(address)) {
                    viewPager.setCurrentItem(i + 1);
                    return;
                }
            }
        }
    }

    private void initViews() {
        boolean isCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        loadAddressesAndLocate();
        viewPager = findViewById(R.id.pager);
        pageIndicator = findViewById(R.id.indicatorHome);
        splashView = findViewById(R.id.rl_splash);
        locationLayout = findViewById(R.id.llLocation);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        View navigationDrawerView = findViewById(R.id.navigation_drawer);
        optionHomeLayout = findViewById(R.id.rl_option_home);
        titleToolbarLayout = findViewById(R.id.llTitleToolbar);
        homeImageView = findViewById(R.id.ivHome);
        locationImageView = findViewById(R.id.ivLocation);
        giftImageView = findViewById(R.id.iv_gift_home);
        lockImageView = findViewById(R.id.iv_lock_home);
        lockHomeLayout = findViewById(R.id.ll_lock_home);
        lockHomeTextView = findViewById(R.id.tv_lock_home);
        toolbar = findViewById(R.id.toolbar);
        assert toolbar != null;
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        titleView = toolbar.findViewById(R.id.tvTitle);
        titleView.setText(getString(R.string.txt_advertisement));
        titleView.setSelected(true);
        giftImageView.setVisibility(View.GONE);
        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationDrawer.setLockStateListener((LockSettingsListener) this);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        assert navigationDrawerView != null;
        // The drawer takes 80 percent of the screen width; for example, 1080 px gives 864 px.
        navigationDrawerView.getLayoutParams().width = width * 8 / 10;
        if (isCurrentLocation) {
            locationImageView.setVisibility(View.VISIBLE);
        } else {
            locationImageView.setVisibility(View.GONE);
        }
        splashView.setVisibility(View.VISIBLE);

        navigationDrawer.setUp(R.id.navigation_drawer, drawerLayout, toolbar);

        setSupportActionBar(toolbar);

        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);

        // While the drawer is open the pager is made unclickable, so taps do not reach the page
        // underneath.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                viewPager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                viewPager.setClickable(true);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }

        });

        toolbar.setNavigationOnClickListener(v -> handleNavigationUp());

        // Ignored while the drawer is open. Online, it opens MyLocationActivity (result 110) and
        // locks the drawer closed. The drawer is unlocked again when the back stack empties.
        titleToolbarLayout.setOnClickListener(new ViewClickListener() {
            public void onViewClick(View v) {
                if (!NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    if (WeatherUtils.isNetworkConnected(MainActivity.this)) {
                        Intent locationIntent = new Intent(MainActivity.this, MyLocationActivity.class);
                        startActivityForResult(locationIntent, 110);
                        NavigationDrawerFragment.drawerLayout
                                .setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    } else
                        showNetworkSettingsDialog();
                }
            }
        });

        assert locationLayout != null;
        // A manual locate clears the widget flag and sets locateOnClick, so the pager jumps to the
        // first address when the result arrives. It checks the network, then the permission, then
        // GPS, and only the last case starts tracking with a spinner.
        locationImageView.setOnClickListener(v -> {
                    openedFromWidget = false;
                    locateOnClick = true;
                    if (WeatherUtils.isNetworkConnected(this)) {
                        if (RuntimePermissions.checkAccessLocationPermission(getActivityContext())) {
                            if (isGpsEnabled()) {
                                showProgressDialog(getString(R.string.alert_detecting_data));
                                startLocationTracking();
                            } else {
                                showGpsSettingsDialog();
                            }
                        } else {
                            RuntimePermissions.requestLocationPermission(getActivityContext());
                        }
                    } else
                        showNetworkSettingsDialog();
                }
        );

        // Shows the interstitial when online, otherwise sends the user to Wi-Fi settings.
        giftImageView.setOnClickListener(v -> {
            if (WeatherUtils.isNetworkConnected(getActivityContext())) {
                showInterstitial();
            } else {
                openWifiSettingsIfOffline();
            }
        });

        // Reads the stored setting on each tap. Off with overlay permission turns it on at once;
        // off without permission asks for it, and the 1102 result branch finishes the change. On
        // asks for confirmation first.
        lockHomeLayout.setOnClickListener(v -> {
            lockScreenOn = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivityContext());
            FeedbackConfig.lockPromptShown = false;
            if (!lockScreenOn) {
                if (WeatherUtils.canDrawOverlays(this)) {
                    PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivityContext());
                    lockImageView.setImageResource(R.drawable.ic_lock_home);
                    lockStateListener.onLockStateChanged(true, "LOCK_HOME");
                    Toast.makeText(getActivityContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                    startLockScreenService();
                } else {
                    WeatherUtils.requestOverlayPermission(this);
                }
            } else {
                showLockScreenOffDialog();
            }
        });
        refreshLockIcon();
        // The pager is built 100 ms later, so that it uses the address list loaded above, unless an
        // earlier answer of the location lookup built it already. A widget launch then scrolls to
        // the widget's address.
        new Handler().postDelayed(() -> {
            if (pagerAdapter == null) setupPager();
            if (openedFromWidget) {
                locationWidgetAddress = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
                scrollToAddress(locationWidgetAddress);
            }
        }, 100L);
    }

    /**
     * Exposes the lock label and the gift icon view to other classes.
     */
    public TextView getLockTextView() {
        return lockHomeTextView;
    }

    public View getAdContainer() {
        return giftImageView;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Toolbar up behaves like back, through popBackStackOrExit.
        finishOnce();
        return super.onSupportNavigateUp();
    }

    private void showLockScreenOffDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_off_lock_screen);
        // Turning off persists false, updates the icon and the listener, and stops the service.
        // Keep closes the dialog with no change.
        builder.setPositiveButton(getString(R.string.txt_turn_off), (dialog, which) -> {
            PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivityContext());
            lockImageView.setImageResource(R.drawable.ic_unlock_home);
            lockStateListener.onLockStateChanged(false, "LOCK_HOME");
            stopLockScreenService();
        });
        builder.setNegativeButton(getString(R.string.txt_keep), (dialog, which) -> {
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Syncs lockScreenOn and the icon with the stored setting.
     */
    private void refreshLockIcon() {
        lockScreenOn = PreferenceHelper.getBooleanSPR(
                "KEY_LOCK_SCREEN", getActivityContext());

        if (lockScreenOn) {
            lockImageView.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImageView.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    public void setLocationClickable(boolean clickable) {
        locationLayout.setClickable(clickable);
        titleToolbarLayout.setClickable(clickable);
    }

    public void setNavigationIcon(Drawable icon) {
        toolbar.setNavigationIcon(icon);
    }

    /**
     * Each new title starts end-ellipsized and becomes a marquee 3000 ms later.
     */
    public void setTitleText(String content) {
        titleView.setText(content);
        scheduleTitleMarquee();
        titleText = content;
    }

    public void scheduleTitleMarquee() {
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setSingleLine(true);
        titleView.setFocusable(true);
        if (marqueeHandler == null)
            marqueeHandler = new Handler();
        // Removing the pending switch first restarts the 3000 ms wait on rapid calls, so only the
        // latest title scrolls.
        marqueeHandler.removeCallbacks
                (marqueeRunnable);
        marqueeHandler.postDelayed
                (marqueeRunnable, 3000);
    }

    /**
     * Shows a full-screen background by hiding the pager, the locate icon and the option bar. The
     * back-stack pop paths make the pager and option bar visible again.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showBackgroundResource(int resId) {
        homeImageView.setBackgroundResource(resId);
        locationImageView.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        optionHomeLayout.setVisibility(View.GONE);
    }

    /**
     * false restores the chosen page background, or bg1 if none was chosen. true shows the search
     * background.
     */
    public void setHomeBackground(boolean isSearchBackground) {
        if (!isSearchBackground) {
            if (backgroundResId != 0) {
                homeImageView.setBackgroundResource(backgroundResId);
            } else {
                homeImageView.setBackgroundResource(R.drawable.bg1);
            }
        } else {
            homeImageView.setBackgroundResource(R.drawable.bg_search_location);
        }
    }

    /**
     * Records the image so setHomeBackground and handleNavigationUp can restore it. The
     * transparent case stores nobg.
     */
    public void setHomeImage(int imageId, boolean isTransparent) {
        if (isTransparent) {
            backgroundResId = R.drawable.nobg;
            homeImageView.setImageResource(R.drawable.nobg);
        } else {
            backgroundResId = imageId;
            homeImageView.setImageResource(imageId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean isCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        // Return from Wi-Fi settings. Online, this repeats the one-time GPS prompt check and then
        // either locates (service with GPS and permission, IP otherwise) or refreshes the current
        // page. Still offline, the network dialog appears again.
        if (requestCode == 115) {
            Address currentAddress = ApplicationModules.getCurrentAddress(this);
            if (WeatherUtils.isNetworkConnected(this)) {
                if ((networkDialog != null) && networkDialog.isShowing())
                    networkDialog.dismiss();

                boolean hasPermAccessFineLocation = RuntimePermissions.checkAccessLocationPermission(getActivityContext());

                if (hasPermAccessFineLocation
                        && isCurrentLocation
                        && !isGpsEnabled()
                        && firstSettings)
                    showGpsSettingsDialog();
                if (!(currentAddress != null && currentAddress.getGeometry() != null) && isCurrentLocation) {
                    if (WeatherUtils.isGpsEnabled(getActivityContext()) && RuntimePermissions.checkAccessLocationPermission(getActivityContext())) {
                        startLocationTracking();
                    } else requestCurrentLocation(true);
                } else if (pagerAdapter != null)
                    pagerAdapter.setPageAddress(viewPager.getCurrentItem());
            } else
                showNetworkSettingsDialog();
        }

        // OK from MyLocationActivity: re-enable the title and locate views. If the address list
        // changed, reload it and rebuild the pager, then scroll to the chosen address.
        if (resultCode == RESULT_OK && requestCode == 110) {
            updateLocationViews();

            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadAddresses();

                // Rebuild the pager for the changed address list
                setupPager();
            }
            if (data.hasExtra("KEY_FORMATTED_ADDRESS"))
                scrollToAddress(data.getStringExtra("KEY_FORMATTED_ADDRESS"));
        }

        // Return from location settings, from either GPS dialog: track with a spinner if GPS is
        // now on, otherwise use the IP lookup.
        if (requestCode == 116) {
            if (isGpsEnabled()) {
                showProgressDialog(getString(R.string.alert_detecting_data));
                startLocationTracking();
            } else
                requestCurrentLocation(true);
        }

        // Return from the overlay permission screen. The lock turns on only if the overlay is now
        // allowed. The icon is re-read from storage either way.
        if (requestCode == 1102) {
            if (!WeatherUtils.canDrawOverlays(this)) {
                lockStateListener.onLockStateChanged(false, "LOCK_HOME");
            } else {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivityContext());
                lockImageView.setImageResource(R.drawable.ic_lock_home);
                lockStateListener.onLockStateChanged(true, "LOCK_HOME");
                Toast.makeText(getActivityContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockScreenService();
            }
            refreshLockIcon();
        }
        // OK from RadarActivity. ADDRESS_NAME picks the page to show, and the change flag also
        // forces a reload and a pager rebuild.
        if (resultCode == RESULT_OK && requestCode == 888) {
            if (data.getExtras() != null && data.getExtras().containsKey("ADDRESS_NAME")) {
                if (data.getExtras().containsKey("KEY_ADDRESS_LIST_BE_CHANGED")) {
                    reloadAddresses();

                    // Rebuild the pager for the changed address list
                    setupPager();
                }
                scrollToAddress(data.getExtras().getString("ADDRESS_NAME"));
            }
        }
    }

    /**
     * Refills the shared list. If its first entry is the current-location address without
     * coordinates, detection is started.
     */
    private void reloadAddresses() {
        addressList.clear();
        addressList.addAll(ApplicationModules.getAddressList(getActivityContext()));
        ensureAdItem(addressList);

        if (!addressList.isEmpty()
                && addressList.get(0).isCurrentAddress
                && addressList.get(0).getGeometry() == null)
            requestCurrentLocation(true);
    }

    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) progressDialog.dismiss();

                // Nulling the reference means a later call does nothing. Dismiss failures, such as
                // a detached window, are only logged.
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fallback after a failed IP lookup. A null stored list leaves only the ad entry, and the
     * pager is rebuilt from it.
     */
    private void loadAddressesFromPreference() {
        try {
            this.dismissProgressDialog();

            addressList.clear();

            if (Preference.getAddressList(this) != null)
                addressList.addAll(Preference.getAddressList(this));

            ensureAdItem(addressList);
            setupPager();
        } catch (Exception e) {
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        dismissProgressDialog();
    }

    @Override
    public void onError(RequestType requestType, int errorType, String errorMessage) {
        // Only failed IP lookups matter here, and only while the activity is alive. A stored
        // current address with coordinates is kept silently. Without one, the stored list is shown
        // and the error message is toasted.
        super.onError(requestType, errorType, errorMessage);
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            if (activityAlive) {
                dismissProgressDialog();
                Address currentAddress = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS",
                        new TypeToken<Address>() {
                        }.getType(), getActivityContext());

                if (currentAddress == null || currentAddress.getGeometry() == null) {
                    loadAddressesFromPreference();
                    UtilsLib.showToast(this, errorMessage);
                }
            }
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String url) {
        super.onSuccess(requestType, response, url);

        try {
            if (requestType.equals(RequestType.CURRENT_LOCATION_IP) && activityAlive) {
                // A body without country_code is ignored, so the pager and the stored address stay
                // as they were.
                if (response.contains("country_code")) {
                    locationImageView.setVisibility(View.VISIBLE);
                    LocationNetwork locationNetwork = parseLocationNetwork(response);

                    Address currentAddress = ApplicationModules.getCurrentAddress(getActivityContext());

                    // The first lookup creates the current-location entry; later lookups update
                    // the stored one in place.
                    if (currentAddress == null) {
                        currentAddress = new Address();
                        currentAddress.isCurrentAddress = true;
                    }

                    try {
                        // The name is City,Country as returned by the lookup.
                        currentAddress.setFormatted_address(locationNetwork.getCity()
                                + "," + locationNetwork.getCountry());

                        currentAddress.setGeometry(new Geometry
                                (new Location(locationNetwork.getLatitude(),
                                        locationNetwork.getLongitude())));

                        PreferenceHelper.saveObjectSPR(
                                currentAddress, "KEY_OBJECT_ADDRESS", getActivityContext());

                        PreferenceHelper.saveBooleanSPR(
                                "KEY_CURRENT_LOCATION", true, this);
                    } catch (Exception e) {
                        // If parsing left no usable data, keep the old name, or use the generic
                        // current-location text when there is none.
                        if (currentAddress.getFormatted_address() == null
                                || currentAddress.getFormatted_address().isEmpty()) {
                            currentAddress.setFormatted_address(getString(R.string.txt_current_location));
                        }
                    }
                    // Saved again outside the try, so a newly created address is stored even when
                    // the try block failed.
                    PreferenceHelper.saveObjectSPR(
                            currentAddress, "KEY_OBJECT_ADDRESS", getActivityContext());

                    addressList.clear();
                    addressList.addAll(ApplicationModules.getAddressList(getActivityContext()));
                    ensureAdItem(addressList);

                    dismissProgressDialog();
                    if (pagerAdapter == null) {
                        setupPager();
                    } else pagerAdapter.notifyDataSetChanged();

                    // locateOnClick is consumed here, so a manual locate jumps to the first
                    // address only once.
                    if (viewPager != null && addressList.size() >= 2 && locateOnClick) {
                        locateOnClick = false;
                        viewPager.setCurrentItem(1);
                    }

                    if (viewPager.getCurrentItem() == 1) {
                        pagerAdapter.setPageAddress(1);
                    }

                    if (openedFromWidget)
                        scrollToAddress(locationWidgetAddress);

                    // Loads local cities for the detected country if needed.
                    PlaceStore.loadLocalCitiesIfNeeded
                            (this, locationNetwork.getCountry());
                }
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Parses into a JsonObject first, then maps it to LocationNetwork. Malformed JSON is logged
     * and gives null.
     */
    private LocationNetwork parseLocationNetwork(String response) {
        LocationNetwork locationNetwork = null;

        try {
            Gson gson = new Gson();
            JsonObject jsonObj = gson.fromJson(response,
                    JsonObject.class);

            locationNetwork = (LocationNetwork) gson.fromJson(jsonObj,
                    new TypeToken<LocationNetwork>() {
                    }.getType());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return locationNetwork;
    }

    /**
     * Replaces the content of fragment_container, optionally adding the change to the back stack.
     * Commit failures are swallowed.
     */
    public void showFragment(Fragment fragment, boolean addToBackStack) {
        try {
            FragmentTransaction beginTrans = getSupportFragmentManager().beginTransaction();
            beginTrans.replace(R.id.fragment_container, fragment);

            if (addToBackStack) {
                beginTrans.addToBackStack((String) null);
            }
            beginTrans.commit();
        } catch (Exception e) {

        }
    }

    /**
     * Worked sequence: calls with counts 0, 3, 6 and so on show the ad when it is loaded. The
     * count grows on every call, so a slot missed because the ad was not ready is not retried on
     * the next call.
     */
    private void maybeShowAd() {
        // show the ad on the first and every third call
        if (FeatureFlags.enableAnalytics) {
            if ((adShowCount == 0 || adShowCount % 3 == 0) && appOpenAd != null && appOpenAd.isLoaded()) {
                appOpenAd.show();
                adPending = true;
            }
            ++adShowCount;
        }
    }

    @Override
    public synchronized void finishOnce() {
        popBackStackOrExit();
    }

    public void popBackStackOrExit() {
        try {
            // Back is ignored while the loading overlay covers the screen.
            if ((mProgressLoading != null) && (mProgressLoading.getVisibility()
                    == View.VISIBLE)) {
                return;
            }

            // With a stacked fragment, pop it, drop the detail fragment references and restore the
            // home toolbar, background and option bar, possibly showing an interstitial.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();

                try {
                    dailyFragment = null;
                    hourlyDetailFragment = null;
                    hourlyFragment = null;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                viewPager.setVisibility(View.VISIBLE);
                optionHomeLayout.setVisibility(View.VISIBLE);
                maybeShowAd();
                WeatherUtils.toggleKeyboard(this, false);
                NavigationDrawerFragment
                        .drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                setHomeBackground(false);
                setTitleText(titleText);
                setNavigationIcon(getResources()
                        .getDrawable(R.drawable.ic_menu));
                updateLocationViews();
                optionHomeLayout.setVisibility(View.VISIBLE);
                setSearchClickable(false);
            } else {
                // With nothing stacked: close an open drawer. Otherwise the library exit dialog
                // may take over, and scheduleExit then waits for its confirmation. If the library
                // declines, the own flow runs unless the never-show-again choice is stored, in
                // which case the activity finishes at once.
                if (NavigationDrawerFragment
                        .drawerLayout.isDrawerOpen(Gravity.START)) {
                    NavigationDrawerFragment
                            .drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
                } else if (!com.tohsoft.lib.ExitHelper.showExitDialog(this, 1, FeedbackConfig.exitAdUnitId, getString(R.string.app_name))) {
                    SharedPreferences exitPref = getSharedPreferences("com.forecast.daiweather.EXIT_APP_PREF", Context.MODE_PRIVATE);
                    if (!exitPref.getBoolean("EXIT_APP_SEL", false))
                        showExitAdOrDialog();
                    else finish();
                } else {
                    scheduleExit();
                }
            }
            refreshFragments();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Starts polling the library's confirmation every 100 ms through exitRunnable.
     */
    private void scheduleExit() {
        handler.postDelayed(exitRunnable, 100);
    }

    /**
     * Re-enables the title and shows the locate icon only while the current-location preference is
     * on.
     */
    private void updateLocationViews() {
        titleToolbarLayout.setEnabled(true);

        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
            locationImageView.setEnabled(true);
            locationImageView.setVisibility(View.VISIBLE);
        } else {
            locationImageView.setVisibility(View.GONE);
        }
    }

    /**
     * OK opens the pro version and disables further prompts, No thanks only disables them, and
     * Later leaves the launch counting running.
     */
    public void showProVersionDialog() {
        new MaterialDialog.Builder(this)
                .content(R.string.lbl_get_pro_version_title)
                .negativeText(getString(R.string.lbl_later))
                .positiveText(getString(R.string.lbl_ok))
                .onPositive((dialog, which) -> {
                    SharedPreference.setBoolean(getActivityContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                    AppStoreHelper.openProVersion(getActivityContext());
                })
                .neutralText(getString(R.string.lbl_no_thanks))
                .onNeutral((dialog, which) -> SharedPreference.setBoolean(getActivityContext(), "GET_PRO_APP_VERSION_DISABLE", true))
                .build()
                .show();
    }

    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_exit_app);
        @SuppressLint("InflateParams") View layoutDialog = getLayoutInflater().inflate(R.layout.dialog_exit_app_2, null);
        RelativeLayout rlContainer = layoutDialog.findViewById(R.id.ll_ads_container_exit);
        AdHelper.attachAdView(rlContainer, FeedbackConfig.bottomBannerView);
        CheckBox checkBoxNeverAgain = layoutDialog.findViewById(R.id.cb_never_show_again);
        // Each toggle is stored immediately under EXIT_APP_SEL. popBackStackOrExit reads it to
        // skip this dialog on later exits.
        checkBoxNeverAgain.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences preferences = getSharedPreferences("com.forecast.daiweather.EXIT_APP_PREF", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("EXIT_APP_SEL", isChecked);
            editor.apply();
        });
        builder.setView(layoutDialog);
        builder.setPositiveButton(R.string.btn_yes, (dialog, which) -> {
            exitDialog.dismiss();
            // The activity finishes 150 ms after the dialog is dismissed.
            finishDelayed();
        });
        builder.setNegativeButton(R.string.btn_no, (dialog, which) -> dialog.cancel());
        exitDialog = builder.create();
        exitDialog.show();
    }

    /**
     * Created lazily. A tap shows the ad only when an earlier load has finished, otherwise it
     * starts loading one.
     */
    public void showInterstitial() {
        if (interstitialAd == null) interstitialAd = AdHelper.createOpenAppInterstitial(getActivityContext(), new AdListener() {
        });
        if (interstitialAd.isLoaded()) interstitialAd.show();
        else interstitialAd.loadAd(AdHelper.buildAdRequest(getActivityContext()));
    }

    private void finishDelayed() {
        new Handler().postDelayed(MainActivity.this::finish, 150);
    }

    public void handleNavigationUp() {
        try {
            // Offline with an empty stored address list, only a toast appears and no navigation
            // happens.
            if ((!WeatherUtils.isNetworkConnected(this)) && (Preference.getAddressList(getActivityContext()) != null
                    && Preference.getAddressList(getActivityContext()).size() == 0)) {
                Toast.makeText(getActivityContext(), R.string.txt_detele_back, Toast.LENGTH_LONG).show();
            } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // popBackStack is asynchronous, so the count read below still includes the entry
                // being popped. A count above 1 means a fragment remains and the back icon stays;
                // otherwise the full home state is restored.
                getSupportFragmentManager().popBackStack();
                viewPager.setVisibility(View.VISIBLE);
                optionHomeLayout.setVisibility(View.VISIBLE);
                homeImageView.setBackgroundResource(backgroundResId);
                WeatherUtils.toggleKeyboard(this, false);

                if (getSupportFragmentManager().getBackStackEntryCount() > 1)
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
                else {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setHomeBackground(false);
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                    updateLocationViews();
                    setTitleText(titleText);
                    setSearchClickable(false);
                    optionHomeLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // Nothing stacked: the menu icon toggles the drawer.
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
                } else {
                    NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerView);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDrawerItemSelected(int position) {
        // Position 0 opens the address manager when online. Position 1 shows the first address
        // page. Other positions are ignored.
        switch (position) {
            case 0:
                if (WeatherUtils.isNetworkConnected(this)) {
                    Intent locationIntent = new Intent(MainActivity.this, MyLocationActivity.class);
                    startActivityForResult(locationIntent, 110);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else
                    showNetworkSettingsDialog();
                break;

            case 1:
                viewPager.setCurrentItem(1);
                break;
        }
    }

    /**
     * Like drawer item 0, but without the network check.
     */
    public void openMyLocation() {
        Intent locationIntent = new Intent(this, MyLocationActivity.class);
        startActivityForResult(locationIntent, 110);
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * true disables the title and location taps; false enables them again.
     */
    public void setSearchClickable(boolean value) {
        if (value) {
            locationLayout.setClickable(false);
            titleToolbarLayout.setClickable(false);
        } else {
            locationLayout.setClickable(true);
            titleToolbarLayout.setClickable(true);
        }
    }

    // Moves the advertisement item to the end of the list, adding one if missing.
    private void ensureAdItem(ArrayList<Address> addresses) {
        // Only the first ad entry found is moved. For example, [ad, A, B] becomes [A, B, ad] and
        // [A] becomes [A, ad]. Errors are logged, not thrown.
        try {
            if (addresses == null) addresses = new ArrayList<>();

            Address adItem = null;
            for (int i = 0; i < addresses.size(); i++) {
                if (addresses.get(i).isAdView()) {
                    adItem = addresses.remove(i);
                    break;
                }
            }

            if (adItem != null) addresses.add(adItem);
            else addresses.add(new Address(getString(R.string.txt_advertisement), true));
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Called by the navigation drawer, which holds this activity as its lock listener.
     */
    @Override
    public void onLockStateChanged(boolean enabled, String tag) {
        if (enabled) {
            lockImageView.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImageView.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    /**
     * Runs on an IO thread and fills the famous-city table from the Famous_Cities asset only when
     * the table is null or empty. Results are ignored and errors are logged.
     */
    public void loadFamousCities() {
        Observable
                .create((ObservableOnSubscribe<Object>) emitter -> {
                    try {
                        // Check famous cities exist in database.
                        List<FamousCity> list = ApplicationModules.getInstance().getFamousCities(this);
                        if (list == null || list.isEmpty()) {
                            PlaceStore.saveFamousCities
                                    (this, WeatherUtils.readCityAsset(this, "Famous_Cities"));
                        }
                        emitter.onNext(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        emitter.onError(e);
                    }
                    emitter.onComplete();
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> {
                        },
                        error -> DebugLog.loge(error.getMessage())
                );
    }

    public void openRadar() {
        if (UtilsLib.isNetworkConnect(getActivityContext())) {
            // getRealPosition maps the pager position to a list index.
            String strAddress = addressList.get(pagerAdapter
                    .getRealPosition(viewPager.getCurrentItem())).getFormatted_address();

            // The last index is the advertisement entry, so the first address is sent to the radar
            // instead.
            if (pagerAdapter.getRealPosition(viewPager.getCurrentItem())
                    == addressList.size() - 1) {
                // case the user swipe to last position: Advertisement page
                // automatically switch to the first position : Home page
                strAddress = addressList.get(0).getFormatted_address();
            }

            Intent intentRadar = new Intent(this, RadarActivity.class);
            intentRadar.putExtra("ADDRESS_NAME", strAddress);
            // The radar result comes back under request code 888 with ADDRESS_NAME.
            startActivityForResult(intentRadar, 888);
        } else {
            UtilsLib.showToast(getActivityContext(), getActivityContext().getString(R.string.network_not_found));
        }
    }
}
