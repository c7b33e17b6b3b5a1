/*
 * Finds the device location through an IP lookup and reports the raw response or a failure to a
 * WeatherListener, every call tagged CURRENT_LOCATION_IP. findLocation uses the stored lookup key;
 * when none is stored it first fetches one through requestApiKey, saves it and calls findLocation
 * again. Each network step arms a ten-second timeout on a Handler. The volatile flags locating,
 * apiKeyReady and addressRequestDone tell the response callbacks and timeout tasks which step is
 * still pending.
 */
package com.selvovan.liveweatherradar.forecast.accurate.network;

import android.content.Context;
import android.os.Handler;

import com.utility.DebugLog;
import com.selvovan.liveweatherradar.forecast.accurate.BaseApplication;
import com.selvovan.liveweatherradar.forecast.accurate.database.PreferenceHelper;

public class LocationFinder {
    /**
     * Shared by every instance and used for both the key fetch and the address lookup.
     */
    private static int timeoutMs = 10000;
    private WeatherListener listener;
    private Handler handler;
    private boolean apiKeyRequested = false;
    private RequestType requestType = RequestType.CURRENT_LOCATION_IP;
    private volatile boolean locating = false;
    private volatile boolean apiKeyReady = true;
    private volatile boolean addressRequestDone = true;

    public LocationFinder(WeatherListener listener) {
        this.listener = listener;
        // A Handler built without a Looper binds to the constructing thread's Looper, so the
        // finder must be created on a thread that has one; the timeouts run there.
        handler = new Handler();
    }

    public boolean isLocating() {
        return locating;
    }

    public void findLocation(Context context) {
        if (context == null) {
            return;
        }
        String apiKey = PreferenceHelper.getApiKeyFindLocation(context);

        // The key is fetched at most once per instance: once apiKeyRequested is set, an empty
        // stored key goes straight to the lookup.
        if (apiKey.isEmpty() && !apiKeyRequested) {
            requestApiKey(context);
        } else {
            DebugLog.loge("getAddressFromNetwork");
            addressRequestDone = false;
            locating = true;
            String url = UrlBuilder.buildIpFindUrl(apiKey);
            ApiRequester requester = new ApiRequester();
            requester.requestWithContext(context, url, "GET_ADDRESS_FROM_NETWORK", true, new ResponseCallback() {
                @Override
                public void onResponse(boolean success, Object response) {
                    locating = false;
                    addressRequestDone = true;
                    handler.removeCallbacks(addressTimeoutTask);
                    handler.removeCallbacks(apiKeyTimeoutTask);

                    // Success needs both a successful request and text containing country_code;
                    // the raw text goes to the listener with an empty extra.
                    if (success && String.valueOf(response).contains("country_code")) {
                        listener.onSuccess(requestType, String.valueOf(response), "");
                    } else {
                        if (listener != null) {
                            listener.onError(requestType, -101, "Detect current location failed.");
                        }
                    }
                }
            });

            try {
                // Clearing both tasks before posting leaves a single ten-second timer armed, for
                // the current step only.
                handler.removeCallbacks(addressTimeoutTask);
                handler.removeCallbacks(apiKeyTimeoutTask);
                handler.postDelayed(addressTimeoutTask, timeoutMs);
            } catch (Exception e) {

            }
        }
    }

    private void requestApiKey(final Context context) {
        apiKeyRequested = true;
        apiKeyReady = false;
        locating = true;
        String apiUrl = UrlBuilder.buildCurrentIpUrl();
        ApiRequester requester = new ApiRequester();
        requester.requestString(apiUrl, "REQUEST_TAG_GET_KEY", true, new ResponseCallback() {

            @Override
            public void onResponse(boolean success, Object response) {
                apiKeyReady = true;
                handler.removeCallbacks(addressTimeoutTask);
                handler.removeCallbacks(apiKeyTimeoutTask);

                if (success) {
                    String apiKey = String.valueOf(response);
                    DebugLog.loge("apiKey received");
                    // Empty text, or text naming the volley package or containing Exception, is
                    // reported as a failure instead of being stored as a key.
                    if (!apiKey.isEmpty() && !apiKey.contains("com.android.volley") && !apiKey.contains("Exception")) {
                        String savedApiKey = PreferenceHelper.getApiKeyFindLocation(context);
                        if(!apiKey.equals(savedApiKey)){
                            PreferenceHelper.saveApiKeyFindLocation(context, apiKey);
                        }
                        // Calling findLocation again with the key now stored moves on to the
                        // address lookup.
                        findLocation(context);
                    } else {
                        if (listener != null) {
                            locating = false;
                            listener.onError(requestType, -101, "Detect current location failed.");
                        }
                    }
                } else {
                    locating = false;
                    if (listener != null) {
                        listener.onError(requestType, -101, "Detect current location failed.");
                    }
                }
            }
        });

        try {
            handler.removeCallbacks(addressTimeoutTask);
            handler.removeCallbacks(apiKeyTimeoutTask);
            handler.postDelayed(apiKeyTimeoutTask, timeoutMs);
        } catch (Exception e) {

        }
    }

    /**
     * Fires ten seconds after the lookup starts; if no response has arrived, it cancels the tagged
     * request in the application queue and reports failure.
     */
    Runnable addressTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!addressRequestDone) {
                DebugLog.loge("Cancel get location from network");
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_ADDRESS_FROM_NETWORK");
                if (listener != null) {
                    listener.onError(requestType, -101, "Detect current location failed.");
                }
            }
        }
    };

    /**
     * Same as the lookup timeout but for the key fetch, cancelling requests tagged
     * REQUEST_TAG_GET_KEY.
     */
    Runnable apiKeyTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!apiKeyReady) {
                DebugLog.loge("Cancel get API key");
                BaseApplication.getInstance().getRequestQueue().cancelAll("REQUEST_TAG_GET_KEY");
                if (listener != null) {
                    listener.onError(requestType, -101, "Detect current location failed.");
                }
            }
        }
    };
}
