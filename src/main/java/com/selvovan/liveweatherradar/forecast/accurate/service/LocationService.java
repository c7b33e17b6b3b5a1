/*
 * Runs as a started service that finds the device's position through the Play services fused
 * location API and turns it into a stored current address. onStartCommand reconnects the client,
 * and onConnected asks for a high-accuracy fix. Each fix is kept in lastLocation and starts an
 * address lookup in a separate intent service, which answers through a ResultReceiver. If that
 * lookup fails or returns no text, a geocoding HTTP request runs instead and its JSON reply is
 * parsed. Success saves the address, drops stale weather when the position moved, refreshes
 * widgets and the optional notification, and broadcasts the location-service action; most failures
 * broadcast it with DETECT_LOCATION false.
 */
package com.selvovan.liveweatherradar.forecast.accurate.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;

import android.support.v4.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.selvovan.liveweatherradar.forecast.accurate.network.ApiRequester;
import com.selvovan.liveweatherradar.forecast.accurate.network.RequestType;
import com.selvovan.liveweatherradar.forecast.accurate.network.UrlBuilder;
import com.selvovan.liveweatherradar.forecast.accurate.network.WeatherListener;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.PlaceStore;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.database.ApplicationModules;
import com.selvovan.liveweatherradar.forecast.accurate.database.PreferenceHelper;
import com.selvovan.liveweatherradar.forecast.accurate.models.CurrentLocation.AddressLocation;
import com.selvovan.liveweatherradar.forecast.accurate.models.CurrentLocation.Components;
import com.selvovan.liveweatherradar.forecast.accurate.models.CurrentLocation.CurrentLocation;
import com.selvovan.liveweatherradar.forecast.accurate.models.GeoPlace;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Geometry;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Acts as its own callback for the Play services client, the fused location updates and both HTTP
 * listener interfaces, so every reply arrives on this instance.
 */
public class LocationService extends Service implements Response.ErrorListener, WeatherListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Null when Play services is unavailable or building threw; reconnectApiClient tries to build
     * it again in that case.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Set when an address lookup starts and cleared by LocationResultReceiver when its result
     * arrives; while it is set, onConnected issues the lookup again, so a lookup still pending
     * across a reconnect is repeated.
     */
    protected boolean addressRequested = false;

    /**
     * Most recent non-null fix; every address path reads its coordinates, and the fetch intent
     * carries it.
     */
    protected Location lastLocation;

    /**
     * Built in onCreate with a Handler on the main thread, so results from the fetch service are
     * delivered there.
     */
    private LocationResultReceiver resultReceiver;

    private Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before buildGoogleApiClient, which passes it to the availability check and
        // to the builder.
        context = this;
        resultReceiver = new LocationResultReceiver(new Handler());
        buildGoogleApiClient();
        // Paired with the unregister in onDestroy; provider changes drive location detection
        // again.
        registerReceiver(providerChangeReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    /**
     * The client is built only when the availability check returns ConnectionResult.SUCCESS.
     * Otherwise googleApiClient stays null, so every use of it below must tolerate null, and the
     * failure broadcast is sent.
     */
    protected synchronized void buildGoogleApiClient() {
        try {
            int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
            // Google Play services available
            if (resultCode == ConnectionResult.SUCCESS) {
                googleApiClient = new GoogleApiClient.Builder(context)
                        .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                        .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                        .addApi(LocationServices.API)
                        .build();
            } else {
                // Reported as a failed detection through notifyListener, which carries
                // DETECT_LOCATION false.
                notifyListener();
            }
        } catch (Exception e) {
            // An exception here sends the action with no DETECT_LOCATION extra, the same intent
            // the success paths send.
            sendBroadcast(new Intent("com.droidteam.weather.location.service"));
        }
    }

    /**
     * Drops any live connection and connects anew, building the client first if it is still null;
     * if building fails again, nothing connects and only the build's broadcast is sent.
     */
    private void reconnectApiClient() {
        disconnectApiClient();
        if (googleApiClient == null) {
            buildGoogleApiClient();
        }
        if (googleApiClient != null) {
            googleApiClient.connect();
        }
    }

    /**
     * Only a client that is already connected is disconnected; one that is still connecting is
     * left alone.
     */
    private void disconnectApiClient() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command restarts the connection, which leads to onConnected and a fresh
        // location request.
        reconnectApiClient();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding returns no interface.
        return null;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(providerChangeReceiver);
        disconnectApiClient();
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (context != null) {
            try {
                // Without both permissions no update is requested, but a pending address lookup is
                // still issued again below, using the previous lastLocation.
                if (hasLocationPermission(context)) {
                    LocationRequest request = LocationRequest.create();
                    // High accuracy with an interval of 180000 ms (3 minutes) and a fastest
                    // interval of 30000 ms (30 seconds). The final call with 1 presumably caps the
                    // request at a single update, so later updates depend on reconnecting.
                    request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    request.setInterval(180000L);
                    request.setFastestInterval(30000L);
                    request.setNumUpdates(1);

                    // Fixes are delivered to onLocationChanged on this service.
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, request, this);
                } else {
                    DebugLog.loge("Location permission not granted");
                }

                // A lookup started before the reconnect that has not yet been answered is sent
                // again.
                if (addressRequested) {
                    requestAddressFetch();
                }
            } catch (Exception ignore) {

            }
        }
    }

    /**
     * True only when both ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION are granted; either one
     * alone gives false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        int hasFineLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int hasCoarseLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        return hasFineLocationPermission == PackageManager.PERMISSION_GRANTED &&
                hasCoarseLocationPermission == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // On failure the client is disconnected and the action is broadcast without the
        // DETECT_LOCATION extra.
        disconnectApiClient();
        sendBroadcast(new Intent("com.droidteam.weather.location.service"));
    }

    @Override
    public void onLocationChanged(Location location) {
        // Null fixes are ignored, so lastLocation keeps the last real position.
        if (location != null) {
            lastLocation = location;
            requestAddressFetch();
        }
    }

    /**
     * Runs the lookup again only when a fix exists; the provider receiver uses it so the address
     * is still resolved from the last known position.
     */
    private void fetchAddressForLastLocation() {
        if (lastLocation != null) {
            requestAddressFetch();
        }
    }

    BroadcastReceiver providerChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // GPS turning on restarts the client to get a fresh fix; any other provider change,
            // including GPS turning off, only resolves the stored fix again.
            if (isGpsEnabled()) {
                reconnectApiClient();
            } else {
                fetchAddressForLastLocation();
            }
        }
    };

    /**
     * Reads the GPS provider state; any exception, such as a missing LocationManager, yields
     * false.
     */
    public boolean isGpsEnabled() {
        boolean enabled = false;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignore) {
        }
        return enabled;
    }

    /**
     * Offline, the failure broadcast is sent at once, as no request can be made.
     */
    private void requestAddressFromLatLng(double lat, double lng) {
        try {
            // The geocoding URL is requested only with a network connection; the reply comes back
            // to onSuccess, onError or onErrorResponse tagged ADDRESS_DETAILS.
            if (WeatherUtils.isNetworkConnected(this)) {
                ApiRequester apiRequester = new ApiRequester();
                apiRequester.requestWithCallback(UrlBuilder.buildLatLngGeocodeUrl(lat, lng), "GET_ADDRESS_FROM_LAT_LNG", true, this, RequestType.ADDRESS_DETAILS);
            } else {
                notifyListener();
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Any Volley error is reported as a failed detection.
        notifyListener();
    }

    @Override
    public void onSuccess(RequestType requestType, String result, String id) {
        // Only ADDRESS_DETAILS replies are handled; a null or empty body returns without any
        // broadcast.
        if (requestType == RequestType.ADDRESS_DETAILS) {
            if (result != null && !result.isEmpty()) {
                CurrentLocation currentLocation = parseLocationJson(result);
                // Only the first result is used; a parse failure (null) or an empty result list is
                // reported as a failed detection.
                if (currentLocation != null && !currentLocation.getResults().isEmpty()) {
                    try {
                        String address = currentLocation.getResults().get(0).getFormatted_address();
                        String shortAddress = buildAddressText(currentLocation.getResults().get(0));
                        // With GPS off, the short state-and-country text replaces the full
                        // formatted address, e.g. "Ontario, Canada" instead of a street address.
                        if (!WeatherUtils.isGpsEnabled(context)) {
                            address = shortAddress;
                        }

                        Address addr = new Address();
                        // Coordinates come from lastLocation, not from the geocoding reply.
                        Geometry geometry = new Geometry(new com.selvovan.liveweatherradar.forecast.accurate.models.Location.Location(lastLocation.getLatitude(), lastLocation.getLongitude()));

                        addr.setFormatted_address(address);
                        addr.setGeometry(geometry);
                        addr.isCurrentAddress = true;
                        // Saved before updateNotification and the broadcast, so the stored address
                        // is already current when they run.
                        saveCurrentAddress(addr);

                        updateNotification();
                        sendBroadcast(new Intent("com.droidteam.weather.location.service"));
                        // Keeps at most four decimal places and drops trailing zeros: 12.345678
                        // becomes "12.3457" and 10.5 stays "10.5".
                        DecimalFormat decimalFormat = new DecimalFormat("#.####");
                        GeoPlace place = new GeoPlace();
                        place.latitude = decimalFormat.format(lastLocation.getLatitude());
                        place.longitude = decimalFormat.format(lastLocation.getLongitude());
                        place.full_address_name = address;
                        place.short_address_name = shortAddress;
                        PlaceStore.saveGeoPlace(this, place);
                    } catch (Exception e) {
                        notifyListener();
                    }
                } else {
                    notifyListener();
                }
            }
        }
    }

    /**
     * Builds "state, country" from the components whose types include administrative_area_level_1
     * and country, in the order the components appear. For example, components for Bavaria and
     * then Germany give "Bavaria, Germany", and a country alone gives ", Germany", since trim
     * removes only whitespace. A null location gives an empty string, and an exception such as
     * null components falls back to the full formatted address.
     */
    private String buildAddressText(AddressLocation location) {
        if (location == null) {
            return "";
        }

        try {
            StringBuilder text = new StringBuilder();
            ArrayList<Components> components = location.address_components;
            for (int myIndex = 0; myIndex < components.size(); myIndex++) {
                if (components.get(myIndex).types.contains("administrative_area_level_1")) {
                    text.append(components.get(myIndex).long_name);
                }
                if (components.get(myIndex).types.contains("country")) {
                    text.append(", ").append(components.get(myIndex).long_name);
                }
            }
            return text.toString().trim();
        } catch (Exception e) {
            DebugLog.loge(e);
            return location.getFormatted_address();
        }
    }

    @Override
    public void onError(RequestType requestType, int statusCode, String id) {
        // Only ADDRESS_DETAILS errors are reported; the status code is not used.
        if (requestType == RequestType.ADDRESS_DETAILS) {
            notifyListener();
        }
    }

    /**
     * Sends the location-service action with DETECT_LOCATION false; a client build exception and a
     * connection failure send the action without this extra instead.
     */
    private void notifyListener() {
        Intent intent = new Intent("com.droidteam.weather.location.service");
        intent.putExtra("DETECT_LOCATION", false);
        sendBroadcast(intent);
    }

    /**
     * Parses the body into a JsonElement and then into CurrentLocation; malformed JSON returns
     * null instead of throwing.
     */
    private CurrentLocation parseLocationJson(String result) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(gson.fromJson(result, JsonElement.class), new TypeToken<CurrentLocation>() {
            }.getType());
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Marks a lookup as pending before starting it, so onConnected repeats it if the client
     * reconnects before the result arrives.
     */
    public void requestAddressFetch() {
        addressRequested = true;
        startFetchAddressService();
    }

    /**
     * Passes the receiver and lastLocation, which may be null, to FetchAddressIntentService, and
     * the result returns to LocationResultReceiver. A failure to start is swallowed and leaves
     * addressRequested set.
     */
    protected void startFetchAddressService() {
        try {
            Intent intent = new Intent(LocationService.this, FetchAddressIntentService.class);
            intent.putExtra("com.selvovan.liveweatherradar.RECEIVER", resultReceiver);
            intent.putExtra("com.selvovan.liveweatherradar.LOCATION_DATA_EXTRA", lastLocation);
            context.startService(intent);
        } catch (Exception ignore) {
        }
    }

    /**
     * Handles the fetch service's result: code 0 with text saves that text directly, while code 0
     * with no text, or any other code, falls back to the geocoding request. Nothing happens when
     * lastLocation is null.
     */
    class LocationResultReceiver extends ResultReceiver {

        public LocationResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Cleared first, whatever the outcome, so onConnected does not issue this lookup
            // again.
            addressRequested = false;

            String resultString = resultData.getString("com.selvovan.liveweatherradar.RESULT_DATA_KEY");
            if (lastLocation != null) {
                if (resultCode == 0) {
                    if (resultString != null && !resultString.isEmpty()) {
                        Address address = new Address();
                        address.setFormatted_address(resultString);
                        address.isCurrentAddress = true;
                        address.setGeometry(new Geometry(new com.selvovan.liveweatherradar.forecast.accurate.models.Location.Location(lastLocation.getLatitude(), lastLocation.getLongitude())));
                        //keep current address
                        saveCurrentAddress(address);
                        Intent intent = new Intent("com.droidteam.weather.location.service");
                        sendBroadcast(intent);
                        updateNotification();
                    } else {
                        // no address from the fetch service: ask the geocoding request instead
                        requestAddressFromLatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                    }
                } else {
                    // For a non-zero code the result text is logged as an error and the geocoding
                    // request is tried.
                    DebugLog.loge("ERROR: " + resultString);
                    requestAddressFromLatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            }
        }
    }

    /**
     * Keeps the device's place as the current one. When it lies elsewhere than the kept one, the
     * weather kept for the current place is dropped, so every screen fetches the new place's.
     */
    private void saveCurrentAddress(Address address) {
        // Coordinates are compared as exact doubles, so any change counts as a move, e.g. a kept
        // 48.1 against a new 48.1000001 clears the weather. A null kept address or geometry also
        // counts as a move.
        Address kept = ApplicationModules.getCurrentAddress(context);
        if (kept == null || kept.getGeometry() == null
                || kept.getGeometry().getLocation().getLat() != address.getGeometry().getLocation().getLat()
                || kept.getGeometry().getLocation().getLng() != address.getGeometry().getLocation().getLng()) {
            // Weather is removed under the id of the new address.
            ApplicationModules.getInstance().removeWeatherData(context, ApplicationModules.getAddressId(address));
        }
        // The stored address is overwritten on every call, moved or not.
        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
    }

    /**
     * Always refreshes widgets; the notification service is scheduled only when
     * KEY_NOTIFICATION_ONGOING is true.
     */
    public void updateNotification() {
        WeatherUtils.updateAllWidgets(context);

        boolean isShowNotification = PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        if (isShowNotification) {
            scheduleNotificationService();
        }
    }

    private void scheduleNotificationService() {
        Intent local = new Intent(this, NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0 for this
        // service, and the alarm manager replaces an alarm with a matching intent, so repeated
        // calls keep one alarm.
        PendingIntent pIntent = PendingIntent.getService(this, 0, local, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The first trigger is the current time and the alarm repeats every half hour with
        // RTC_WAKEUP; the explicit startService below also runs the service right away.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pIntent);
        startService(new Intent(this, NotificationService.class));
    }
}
