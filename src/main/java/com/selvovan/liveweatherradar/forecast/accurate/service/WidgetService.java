/*
 * Refreshes home-screen weather widgets for one address per job. A job carrying the refresh key
 * and an ADDRESS_ID extra looks up that address and posts refreshWidget to the handler.
 * refreshWidget either redraws every widget from stored data or, with network up and screen on,
 * locates the current address or requests weather for it if it is 30 minutes old. Loader callbacks
 * save fresh weather under the address id they carry, clear that id's loading and pending marks in
 * WidgetStore and redraw all widgets; a failed fetch with nothing stored marks the id as pending.
 */
package com.selvovan.liveweatherradar.forecast.accurate.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.JobIntentService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;
import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.PermissionHelper;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.network.LocationFinder;
import com.selvovan.liveweatherradar.forecast.accurate.network.RequestType;
import com.selvovan.liveweatherradar.forecast.accurate.network.WeatherDataLoader;
import com.selvovan.liveweatherradar.forecast.accurate.network.WeatherListener;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.WidgetStore;
import com.selvovan.liveweatherradar.forecast.accurate.database.ApplicationModules;
import com.selvovan.liveweatherradar.forecast.accurate.database.PreferenceHelper;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Geometry;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Location;
import com.selvovan.liveweatherradar.forecast.accurate.models.LocationNetwork;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.WeatherEntity;

public class WidgetService extends JobIntentService implements WeatherListener{

    /**
     * Only its presence as a key in the extras is checked; its value is never read.
     */
    private static final String WIDGET_REFRESH = "com.selvovan.liveweatherradarWIDGET_REFRESH";
    /**
     * Set in onCreate and used by handler tasks and callbacks that can run after onHandleWork has
     * returned.
     */
    private Context context;

    private Address address;

    /*
    * enqueue a widget refresh job
    * */
    public static void startRefresh(Context context, Intent intent) {
        // Every refresh is enqueued under the same job id, as JobIntentService expects one id per
        // service class.
        JobIntentService.enqueueWork(context, WidgetService.class, 114, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // An intent with no extras, no refresh key or no address id does nothing.
        if (intent != null && intent.getExtras() != null) {
            try {
                Bundle extras = intent.getExtras();
                if (extras.containsKey(WIDGET_REFRESH)) {
                    String addressId = extras.getString("ADDRESS_ID");
                    if (addressId != null) {
                        // This local shadows the field; the field changes only when a fetch
                        // starts.
                        Address address = ApplicationModules.getAddressByName(this, addressId);
                        // The refresh runs on the handler's thread, not the job's background
                        // thread, with this job's address. onHandleWork returns right after
                        // posting it.
                        handler.post(() -> refreshWidget(address));
                    }
                }
            } catch (Exception e) {
                // A failure while reading the extras or looking up the address is logged and the
                // job ends.
                DebugLog.loge(e);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;
        // Both helpers exist before any work runs, since onCreate precedes onHandleWork.
        locationTracker = new LocationFinder(this);
        weatherFetcher = new WeatherDataLoader(this);
    }

    @Override
    public void onDestroy() {
        DebugLog.loge("");
        super.onDestroy();
    }

    /**
     * The try keeps a failure in clearing state or redrawing from escaping into the handler task
     * or callback that called this.
     */
    private void updateWidgetViews(Address address){
        try {
            // Clears the loading mark of this address id in WidgetStore before all widgets are redrawn.
            WidgetStore.clearLoadingState(ApplicationModules.getAddressId(address));
            WeatherUtils.updateAllWidgets(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshWidget(Address address) {
        /*
        * No network or no address, so just update the UI.
        * * */
        if (!UtilsLib.isNetworkConnect(context) || address == null) {
            // A null address also lands here, so null is passed to updateWidgetViews.
            updateWidgetViews(address);
        } else {
            DebugLog.loge("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
            if(!WeatherUtils.isScreenOn(context)){
                // With the screen off only stored data is drawn and no request is made.
                updateWidgetViews(address);
            }else {
                if (address.isCurrentAddress && address.getGeometry() == null) {
                    // A current-location address without coordinates is located first;
                    // LocationService is started only with location permission. No redraw happens
                    // on this path.
                    locationTracker.findLocation(context);
                    if (PermissionHelper.getInstance().hasLocationPermission(context)) {
                        Intent locationIntent = new Intent(context, LocationService.class);
                        context.startService(locationIntent);
                    }

                } else {

                    double lat = address.getGeometry().getLocation().getLat();
                    double lng = address.getGeometry().getLocation().getLng();

                    final WeatherEntity weatherEntity = ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(address));
                    // A latitude or longitude of exactly 0 ends the refresh with no fetch and no
                    // redraw.
                    if(lat ==0 || lng ==0){
                        return;
                    }
                    // 30 * 60 * 1000 = 1,800,000 ms. Example: weather saved 20 minutes ago
                    // (1,200,000 ms) counts as fresh, so widgets are redrawn after 3 seconds; at
                    // 30 minutes or more, or with nothing stored, a fetch starts.
                    if (weatherEntity == null || (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= (30 * 60 * 1000))) {
                        // Each fetch has its own loader, which hands this address id back with
                        // the result; the last fetch's address is kept for its error.
                        this.address = address;
                        weatherFetcher = new WeatherDataLoader(this);
                        weatherFetcher.setCityName(ApplicationModules.getAddressId(address));
                        weatherFetcher.requestWeatherIfStale30(lat, lng, 0L);
                    } else {
                        handler.postDelayed(() -> updateWidgetViews(address), 3000);
                    }
                }
            }
        }
    }

    /**
     * Parses first to a JsonObject, then maps that onto LocationNetwork; any failure is printed
     * and null is returned.
     */
    private LocationNetwork parseLocationNetwork(String response) {
        LocationNetwork locationNetwork = null;
        try {
            final Gson gson = new Gson();
            final JsonObject jsonElement = gson.fromJson(response, JsonObject.class);
            locationNetwork = gson.fromJson(jsonElement, new TypeToken<LocationNetwork>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return locationNetwork;
    }

    /**
     * Created with the service object on the thread that constructs it, which for an Android
     * service is the main thread, so posted work runs there.
     */
    private Handler handler = new Handler();
    private LocationFinder locationTracker;
    private WeatherDataLoader weatherFetcher;
    @Override
    public void onSuccess(RequestType requestType, String response, String addressId) {
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            final WeatherEntity weatherEntity = WeatherUtils.parseWeatherEntity(response);
            if (weatherEntity != null) {
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                // The result is saved under the address id its loader hands back, the one of the
                // address whose fetch this is.
                ApplicationModules.getInstance().saveWeatherData(context, addressId, weatherEntity);
                WidgetStore.clearLoadingState(addressId);
                // The redraw is posted one second later on the handler rather than run on the
                // callback's thread.
                handler.postDelayed(() -> WeatherUtils.updateAllWidgets(context), 1000);
                // Removing the id clears a pending mark left by an earlier failed fetch for the
                // same address.
                if(WidgetStore.pendingAddressIds.contains(addressId)){
                    WidgetStore.pendingAddressIds.remove(addressId);
                }
            }
        } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            final LocationNetwork locationNetwork = parseLocationNetwork(response);
            Address address = new Address();
            address.isCurrentAddress = true;
            try {
                // A null locationNetwork also throws here and is caught; the address then has no
                // geometry and gets a label from the string resources.
                address.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                address.setGeometry(new Geometry(new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));
                PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
            } catch (Exception e) {
                address.setFormatted_address(context.getString(R.string.txt_advertisement));
            }
            WeatherUtils.updateAllWidgets(context);
            // With coordinates the new address goes on to the age check; without them, and with
            // network and screen on, it takes the location-lookup branch.
            refreshWidget(address);
        }
    }


    @Override
    public void onError(RequestType requestType, int errorCode, String addressId) {
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {

            //update UI if can't update data
                final WeatherEntity weatherEntity = ApplicationModules.getInstance().getWeatherData(context, addressId);
                // With nothing stored the id is queued in pendingAddressIds for a later success to
                // remove; with stored data the widgets keep showing it.
                if(weatherEntity == null){
                    WidgetStore.pendingAddressIds.add(addressId);
                }
                updateWidgetViews(address);

        }
    }
}
