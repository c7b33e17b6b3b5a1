/*
 * Shows a full-screen weather panel as a window that a service adds through WindowManager over
 * other apps. onCreate stops at once unless the lock-screen preference is on, overlay permission
 * is granted and at least one stored address exists; without the permission it opens the settings
 * screen the first time and turns the feature off on later starts. It then shows stored weather
 * for the first address and fetches fresh weather when the stored copy is 15 minutes old or more.
 * Each weather reply rebuilds the pager adapter, which reports clicks, touches and unlock requests
 * back through the listener interfaces this class implements. A full swipe, or the unlock, camera,
 * rate and share actions, remove the windows and stop the service.
 */
package com.selvovan.liveweatherradar.forecast.accurate.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.swipe.SwipeLayout;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.BaseApplication;
import com.selvovan.liveweatherradar.forecast.accurate.MainActivity;
import com.selvovan.liveweatherradar.forecast.accurate.adapters.LockScreenPagerAdapter;
import com.selvovan.liveweatherradar.forecast.accurate.network.RequestType;
import com.selvovan.liveweatherradar.forecast.accurate.network.WeatherDataLoader;
import com.selvovan.liveweatherradar.forecast.accurate.network.WeatherListener;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.AppStoreHelper;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.NotificationPermissionChecker;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.database.ApplicationModules;
import com.selvovan.liveweatherradar.forecast.accurate.database.PreferenceHelper;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.WeatherEntity;
import com.selvovan.liveweatherradar.forecast.accurate.weather.listeners.ScrollListener;
import com.selvovan.liveweatherradar.forecast.accurate.weather.indicator.CirclePageIndicatorLockScreen;
import com.selvovan.liveweatherradar.forecast.accurate.weather.indicator.LockIndicator;
import com.selvovan.liveweatherradar.forecast.accurate.weather.kenburnsview.KenBurnsView;

import java.util.List;

/**
 * Implements the adapter, scroll and indicator callbacks itself, so the pager pages hand their
 * clicks and unlock requests to this service.
 */
public class LockScreen extends Service implements
        Response.ErrorListener, LockScreenPagerAdapter.LockScreenListener, WeatherListener, ScrollListener, LockIndicator {

    /**
     * Recreated by showWeatherPager for each new weather; its time receiver is released before it
     * is replaced and in onDestroy.
     */
    private LockScreenPagerAdapter pagerAdapter;
    /**
     * Weather for address, either read from storage or parsed from the latest LOCK_WEATHER reply.
     */
    private WeatherEntity weatherData;
    private SwipeLayout swipeLayout;
    private KenBurnsView backgroundImage;
    private CirclePageIndicatorLockScreen pageIndicator;
    private SwipeRefreshLayout refreshLayout;
    private ViewPager viewPager;

    /**
     * Inflated full-screen content; it is added to and removed from the window manager together
     * with blockerView.
     */
    private View lockView;
    private View blockerView;
    private WindowManager windowManager;
    private NotificationPermissionChecker permissionChecker;
    private Context context;
    /**
     * Replaced in onCreate by the first stored address.
     */
    private Address address = new Address();

    @Override
    public void onStart(Intent intent, int startid) {
        super.onStart(intent, startid);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Preference key of the flag set once the overlay permission has been requested
     */
    private final String overlayPermissionFlagKey = "FLAG_GRANT_OVERLAY_PERMISSION";

    /**
     * check if FLAG_GRANT_OVERLAY_PERMISSION is set
     */
    private boolean isOverlayPermissionFlagSet() {
        // Any stored value of 1 or more means the settings screen was already opened once; the
        // default 0 means it never was.
        if (SharedPreference.getInt(context, overlayPermissionFlagKey, 0) >= 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * check and shows the lock screen view
     */
    public boolean checkAndShowOverlay() {
        boolean overlayVisible = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!RuntimePermissions.checkOverlayPermission(this)) {
                // permission was already requested once: turn the lock screen off
                if (isOverlayPermissionFlagSet()) {
                    // On a later refusal the lock-screen preference is switched off, any running
                    // ServiceLockScreen is stopped and the unlock action is broadcast.
                    PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
                    if (WeatherUtils.isServiceRunning(context, ServiceLockScreen.class)) {
                        context.stopService(new Intent(context, ServiceLockScreen.class));
                    }
                    Intent unlockScreen = new Intent("com.forecast.daiweather.unlock");
                    sendBroadcast(unlockScreen);
                } else {
                    // On the first refusal the system overlay-permission screen for this package
                    // is opened from a service, which needs FLAG_ACTIVITY_NEW_TASK, and the flag
                    // is recorded; this start returns false, so the service stops.
                    Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    SharedPreference.setInt(context, overlayPermissionFlagKey, 1);
                }
            } else {
                // permission already granted
                overlayVisible = addOverlayViews();
            }
        } else {
            overlayVisible = addOverlayViews();
        }
        return overlayVisible;
    }

    /**
     * Add overlay views in the windowManager; true once the lock view is added
     */
    public boolean addOverlayViews() {
        // Adding views without the overlay permission would throw, hence the check again here.
        // Both addView calls share one try, so if the first fails the lock view is not added and
        // false is returned.
        if (RuntimePermissions.checkOverlayPermission(this)) {
            try {
                // Zero-size, non-focusable window added beside the lock view; onDestroy removes it
                // with the lock view.
                WindowManager.LayoutParams blockerParams = new WindowManager.LayoutParams(
                        0,
                        0,
                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);
                WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                manager.addView(blockerView, blockerParams);

                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);
                // Fills the screen; the method returns true only when this add succeeds.
                windowManager.addView(lockView, params);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;

        // When the preference is off the service stops at once and none of the views below exist;
        // the null checks in onDestroy allow for that.
        if (!PreferenceHelper.isLockScreenEnable(context)) {
            stopSelf();
        } else {
            permissionChecker = new NotificationPermissionChecker(context);
            // Both views are created before checkAndShowOverlay, which adds them to windows.
            blockerView = new View(LockScreen.this);

            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            lockView = ((LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.activity_lock_screen, null);

            // bindViews runs only once the views are in a window; if they were not added, the
            // service stops.
            boolean isVisible = checkAndShowOverlay();
            if (isVisible) {
                bindViews();
                List<Address> addressList = ApplicationModules.getAddressList(context);
                if (addressList != null && !addressList.isEmpty()) {
                    // Only the first stored address is shown.
                    address = addressList.get(0);

                    weatherData = ApplicationModules.getInstance().
                            getWeatherData(context, ApplicationModules.getAddressId(address));

                    // Stored weather is shown at once, with its address text replaced by the
                    // current formatted address.
                    if (weatherData != null) {
                        weatherData.setAddressFormatted(address.getFormatted_address());
                        showWeatherPager(weatherData);
                    }
                    // Runs even after stored weather was shown: it reuses data less than 15
                    // minutes old and requests fresh data otherwise.
                    refreshWeatherData();

                    // Hides the system bars: the status bar from Honeycomb up to Ice Cream
                    // Sandwich, and from Ice Cream Sandwich on, the stable fullscreen layout with
                    // sticky immersive hiding of the navigation bar.
                    int sdkVersion = Build.VERSION.SDK_INT;
                    if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB && sdkVersion < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        lockView.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
                    } else if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        lockView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    }
                } else {
                    // With no stored address there is nothing to show, so the service stops;
                    // onDestroy then removes the windows already added.
                    stopSelf();
                }
            } else {
                stopSelf();
            }
        }
    }

    private void bindViews() {
        swipeLayout = lockView.findViewById(R.id.view_main_lock_screen);
        refreshLayout = lockView.findViewById(R.id.swipe_refresh_lock_screen);
        viewPager = lockView.findViewById(R.id.viewpager_lock_screen);
        backgroundImage = lockView.findViewById(R.id.iv_bg_lock_screen);
        pageIndicator = lockView.findViewById(R.id.indicator_lock);

        // The indicator dot radius is 5 dp in pixels, e.g. a density of 3.0 gives 15 px.
        float radius = getResources().getDisplayMetrics().density * 5;
        pageIndicator.setRadius(radius);

        // Pull-to-refresh is disabled, so the gesture never fires the listener below; the layout
        // serves as a spinner set from code.
        refreshLayout.setEnabled(false);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshWeatherData();
            }
        });

        // Consumes every touch on the indicator, so it cannot be used to change pages.
        pageIndicator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Starts with the left-drag unlock, matching page 0.
        enableLeftSwipe();
    }

    /**
     * Lets only a left-edge drag pull out the background view; opening it fully triggers unlock
     * through the swipe listener.
     */
    private void enableLeftSwipe() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(true);
        swipeLayout.setRightSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
        swipeLayout.setTopSwipeEnabled(false);
    }

    /**
     * Mirror of enableLeftSwipe for page 1: only a right-edge drag pulls the background out.
     */
    private void enableRightSwipe() {

        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.img_background));
        swipeLayout.setLeftSwipeEnabled(false);
        swipeLayout.setRightSwipeEnabled(true);
        swipeLayout.setTopSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
    }

    @Override
    public void onUnlockBarTouch() {
        if (swipeLayout != null) {
            DebugLog.loge("");
            // Keeps the swipe layout from taking over touches on the unlock bar during the current
            // gesture.
            swipeLayout.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Page 0 uses the left drag and page 1 the right drag; other positions keep the previous
     * direction.
     */
    private void updateSwipeDirection() {
        if (viewPager.getCurrentItem() == 0) {
            enableLeftSwipe();
        } else if (viewPager.getCurrentItem() == 1) {
            enableRightSwipe();
        }
    }

    private void refreshWeatherData() {
        // Does nothing without coordinates; the spinner is only started once they exist and the
        // network is up.
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();
            if (WeatherUtils.isNetworkConnected(this)) {
                refreshLayout.setRefreshing(true);
                weatherData = ApplicationModules.getInstance().getWeatherData(this,
                        ApplicationModules.getAddressId(address));

                // stored data younger than 15 minutes is used as is
                if (weatherData != null
                        && System.currentTimeMillis() - weatherData.getUpdatedTime() < 900000L) {
                    // Use data in DB
                    DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weatherData.getUpdatedTime(),
                            "dd-MM-yyyy HH:mm:ss"));
                    refreshLayout.setRefreshing(false);
                } else {
                    // The reply comes to onSuccess, onError or onErrorResponse tagged
                    // LOCK_WEATHER.
                    WeatherDataLoader loader = new WeatherDataLoader(RequestType.LOCK_WEATHER, this);
                    loader.requestWeatherIfStale30(lat, lng, 0L);
                }
            } else {
                // Offline, only a toast is shown and no spinner is started.
                Toast.makeText(this, context.getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onViewClick(final View view, boolean hasExpanded) {
        switch (view.getId()) {
            case R.id.iv_unlock:
                stopSelf();
                onDestroy();
                break;

            case R.id.iv_camera_lock:
                // If this app's process is not running it is launched through its launch intent;
                // if the process runs but BaseApplication is not initialized, the existing
                // MainActivity is finished and a new task is started; otherwise nothing is
                // launched.
                if (!WeatherUtils.isProcessRunning(context, "com.selvovan.liveweatherradar")) {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.selvovan.liveweatherradar");
                    if (launchIntent != null) {
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(launchIntent);
                    }
                } else {
                    if (!BaseApplication.isInitialized()) {
                        MainActivity.getInstance().finish();
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    }
                }

                stopSelf();
                onDestroy();
                break;

            case R.id.tvDoneLock:
                // Closes only once the lock-screen preference has been turned off, and then
                // broadcasts the unlock action.
                if (!PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                    stopSelf();
                    onDestroy();
                    Intent i = new Intent("com.forecast.daiweather.unlock");
                    sendBroadcast(i);
                }
                break;

            case R.id.iv_rate_details_lock:
                stopSelf();
                onDestroy();
                AppStoreHelper.openAppPage(context);
                break;

            case R.id.iv_share_details_lock:
                stopSelf();
                onDestroy();
                AppStoreHelper.shareApp(context);
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Each removal has its own try because removeView throws for a view that is not attached,
        // for example when a click handler already ran onDestroy before the system's own call.
        try {
            if (lockView != null && windowManager != null) {
                windowManager.removeView(lockView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (blockerView != null && windowManager != null) {
                windowManager.removeView(blockerView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (pagerAdapter != null) {
            // Releases the adapter's time receiver.
            pagerAdapter.unregisterTimeReceiver();
        }
        super.onDestroy();
    }

    @Override
    public void onSuccess(RequestType requestType, String result, String id) {
        if (requestType.equals(RequestType.LOCK_WEATHER)) {
            // Stops the spinner before parsing; a parse failure (null) leaves the pager as it was.
            refreshLayout.setRefreshing(false);

            //retrieve data
            weatherData = WeatherUtils.parseWeatherEntity(result);

            if (weatherData != null) {
                // Stamped with the receive time, so the 15-minute check in refreshWeatherData
                // measures from now.
                weatherData.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weatherData.setAddressFormatted(address.getFormatted_address());
                    // Save in DB
                    ApplicationModules.getInstance().
                            saveWeatherData(this, ApplicationModules.getAddressId(address), weatherData);
                }
                showWeatherPager(weatherData);
            }
            refreshLayout.setRefreshing(false);
        }
    }

    private void showWeatherPager(WeatherEntity weatherData) {
        if (weatherData != null) {
            // The background is chosen from the icon of the current conditions.
            backgroundImage.setImageResource(WeatherUtils.getBackgroundRes(weatherData.getCurrently().getIcon()));
            String addressStr = weatherData.getAddressFormatted();
            // The adapter binds its weather when it makes the pages, so new weather gets a new
            // adapter (the old one's time receiver released), on the page shown.
            if (pagerAdapter != null) {
                pagerAdapter.unregisterTimeReceiver();
            }
            int page = viewPager.getCurrentItem();
            pagerAdapter = new LockScreenPagerAdapter(this,
                    weatherData, addressStr,
                    this,
                    this,
                    this,
                    permissionChecker,
                    viewPager);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setCurrentItem(page, false);
            pageIndicator.setViewPager(viewPager);

        } else {
            // Without weather an empty adapter is set only if none exists yet, so weather already
            // shown is never replaced by blanks.
            if (pagerAdapter == null) {
                pagerAdapter = new LockScreenPagerAdapter(this,
                        null,
                        null,
                        this,
                        this,
                        this,
                        permissionChecker,
                        viewPager);
                viewPager.setAdapter(pagerAdapter);
                pageIndicator.setViewPager(viewPager);
            }
        }

        pagerAdapter.notifyDataSetChanged();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Switches the unlock drag edge to match the newly selected page.
                updateSwipeDirection();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onStartOpen(SwipeLayout layout) {

            }

            @Override
            public void onOpen(SwipeLayout layout) {
                // A fully opened swipe closes the overlay.
                unlock();
            }

            @Override
            public void onStartClose(SwipeLayout layout) {

            }

            @Override
            public void onClose(SwipeLayout layout) {
                viewPager.setAlpha(1);
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                // The pager fades with the drag: an offset of 0 px gives alpha 1, 150 px gives 0.5
                // and 300 px gives 0.
                viewPager.setAlpha((300 - (Math.abs(leftOffset))) / 300f);
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

            }
        });
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Any failure only stops the spinner; the weather already shown stays.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onError(RequestType requestType, int statusCode, String id) {
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onHourListTouch() {
        // Keeps the pager from changing pages while the hour list is being scrolled.
        viewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void unlock() {
        // Removes the windows and stops the service.
        stopSelf();
        onDestroy();
    }
}
