/*
 * Fetches weather for the first saved address in a short-lived service and shows it in a news
 * dialog with an optional banner ad. onCreate either replays cached weather younger than 15
 * minutes through onSuccess, or asks WeatherDataLoader, which calls back onSuccess or onError.
 * onSuccess parses and stores the weather, refreshes widgets on a new thread and opens the dialog.
 * loadAd runs after the weather step, and the ad reaches the dialog from whichever of
 * showWeatherNews or onAdLoaded happens second. The service stops itself when there is no address,
 * after an error, or when the dialog is dismissed.
 */
package com.selvovan.liveweatherradar.forecast.accurate.news;

import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.selvovan.liveweatherradar.forecast.accurate.FeatureFlags;
import com.selvovan.liveweatherradar.forecast.accurate.database.ApplicationModules;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.AdHelper;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.JsonHelper;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.WeatherEntity;
import com.selvovan.liveweatherradar.forecast.accurate.network.RequestType;
import com.selvovan.liveweatherradar.forecast.accurate.network.WeatherDataLoader;
import com.selvovan.liveweatherradar.forecast.accurate.network.WeatherListener;

import java.util.List;

public class GetDataService extends Service implements DialogInterface.OnDismissListener, WeatherListener {
    /**
     * Non-null from showWeatherNews until onDismiss clears it, so the ad callbacks can reach the
     * open dialog through it.
     */
    private WeatherNewsDialog newsDialog;
    private WeatherDataLoader weatherRequest;
    private Context context;
    /**
     * Set when loadAd creates the banner. Its VISIBLE state tells showWeatherNews that the load
     * has finished.
     */
    private AdView adView;
    /**
     * The first saved address. onSuccess uses its formatted name and id to label and store the
     * result.
     */
    private Address address;
    private WeatherEntity weather;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;

        List<Address> addressList = ApplicationModules.getAddressList(context);
        // With no saved address there is nothing to fetch, so the service ends before it loads an
        // ad.
        if (addressList == null || addressList.isEmpty()) {
            stopSelf();
            return;
        }

        try {
            address = addressList.get(0);
            weather = ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(address));
            // Cache counts as fresh when it is at most 15 * 60 * 1000 = 900000 ms old. Data
            // updated 10 minutes ago (600000 ms) is replayed, while data updated 20 minutes ago
            // (1200000 ms) triggers a request.
            if (weather != null && (System.currentTimeMillis() - weather.getUpdatedTime()) <= 15 * 60 * 1000) {//mili
                // The cached entity is turned back into JSON so that one parse, save and display
                // path in onSuccess serves both the cached and the network case.
                String weatherJson = new com.google.gson.Gson().toJson(weather).toString();
                onSuccess(RequestType.WEATHER_REQUEST, weatherJson, "");
            } else {
                weatherRequest = new WeatherDataLoader(RequestType.WEATHER_REQUEST, this);
                // A missing geometry or location throws here and lands in the catch, which stops
                // the service.
                weatherRequest.requestWeatherIfStale15(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng(), 0L);
            }

        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
            return;
        }
        // Reached only when the weather step did not throw. In the cached case the dialog is
        // already open, so onAdLoaded hands the ad over.
        loadAd();
    }

    private void showWeatherNews() {
        DebugLog.loge("showWeatherNews");
        // The guard keeps a second success from stacking another dialog over one that is still
        // showing.
        if (newsDialog == null || !newsDialog.isShowing()) {
            newsDialog = new WeatherNewsDialog();
            newsDialog.show(context, this);
            // Gives the ad to the dialog at once only if it is already loaded (the load callback
            // shows it); otherwise the load callback passes it later.
            if (adView != null && adView.getVisibility() == View.VISIBLE) newsDialog.loadAds(adView);
        }
    }

    private void loadAd() {
        // Without analytics enabled or a network connection, no banner is created and adView stays
        // null.
        if (FeatureFlags.enableAnalytics && UtilsLib.isNetworkConnect(context)) {
            adView = AdHelper.createWeatherNewsBanner(context, new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (adView != null) {
                        adView.setVisibility(View.VISIBLE);
                        if (newsDialog != null) {
                            newsDialog.loadAds(adView);
                        }
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // On failure an open dialog has its background height set to 0; with no dialog
                    // yet, nothing happens.
                    if (newsDialog != null) {
                        newsDialog.updateBackgroundHeight(0);
                    }
                }
            });
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Unbinding and clearing the reference before stopSelf means later ad callbacks find no
        // dialog to touch.
        if (newsDialog != null) {
            newsDialog.unbind();
            newsDialog = null;
        }
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started, never bound, so binding is refused by returning null.
        return null;
    }

    @Override
    public void onSuccess(RequestType requestType, final String response, String data) {
        // Responses for other request types, and null or empty responses, are ignored.
        if (context != null && requestType.equals(RequestType.WEATHER_REQUEST) && response != null && !response.isEmpty()) {
            try {
                WeatherEntity weatherEntity = JsonHelper.fromJson(response, WeatherEntity.class);
                if (weatherEntity != null) {
                    weatherEntity.setAddressFormatted(address.getFormatted_address());
                    // Only data fresh from the network is stamped here; cached data keeps its time,
                    // so the 15-minute freshness check in onCreate lets it go stale.
                    if (weatherEntity.getUpdatedTime() == 0) weatherEntity.setUpdatedTime(System.currentTimeMillis());
                    if (address != null) {
                        ApplicationModules.getInstance().saveWeatherData(context, ApplicationModules.getAddressId(address), weatherEntity);
                    }
                    // Widget refresh runs on its own thread so this callback returns without
                    // waiting for it.
                    new Thread(() -> {
                        WeatherUtils.updateAllWidgets(context);
                    }).start();
                }
                // The dialog opens whether or not parsing produced an entity.
                showWeatherNews();
            } catch (Exception e) {
                // Any failure while parsing, saving or showing ends the service.
                e.printStackTrace();
                stopSelf();
            }
        }
    }

    @Override
    public void onError(RequestType requestType, int code, String error) {
        // A failed request ends the service without showing a dialog.
        stopSelf();
    }
}
