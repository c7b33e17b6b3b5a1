/*
 * Fetches a list of other apps for this app id and stores the moreapp field of the JSON reply
 * through AppStoreHelper; the loader serves as its own ResponseCallback.
 */
package com.selvovan.liveweatherradar.forecast.accurate.network;

import android.content.Context;

import com.utility.DebugLog;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.AppStoreHelper;

import org.json.JSONObject;

public class MoreAppsLoader implements ResponseCallback {

    private Context context;

    public MoreAppsLoader(Context context) {
        this.context = context;
    }

    public void loadMoreApps() {
        if (context == null) {
            return;
        }

        // The app id is appended unencoded as the only query parameter, and the same id also
        // prefixes the request tag.
        String url = UrlBuilder.moreAppsUrl() + "?app_id="
                + "com.selvovan.liveweatherradar";
        ApiRequester requester = new ApiRequester();
        requester.requestWithContext(context, url,
                "com.selvovan.liveweatherradar" + "MORE_APPS_API", false, this);
    }

    @Override
    public void onResponse(boolean success, Object response) {
        if (context == null) {
            return;
        }

        if (success) {
            try {
                // Invalid JSON or a missing moreapp key throws; the exception is logged and
                // saveMoreAppsInfo is not called.
                JSONObject jsonObject = new JSONObject(String.valueOf(response));
                String jsonRes = jsonObject.getString("moreapp");
                DebugLog.loge(jsonRes);
                // store more app response string
                AppStoreHelper.saveMoreAppsInfo(context, jsonRes);

            } catch (Exception e) {
                DebugLog.loge(e);
            }
        } else {
            DebugLog.loge(response);
        }
    }
}
