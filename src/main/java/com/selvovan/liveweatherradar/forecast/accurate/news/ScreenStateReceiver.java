/*
 * Starts GetDataService when the screen turns on, which fetches weather and shows the news dialog.
 * This happens only while WeatherNewsHelper allows the news and the app holds overlay permission.
 * Any other action, and a null action, is ignored.
 */
package com.selvovan.liveweatherradar.forecast.accurate.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.utility.DebugLog;
import com.utility.RuntimePermissions;

public class ScreenStateReceiver extends BroadcastReceiver {

    public ScreenStateReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        DebugLog.loge("action: " + action);
        if (action != null) {
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                startNewsService(context);
            }
        }
    }

    public void startNewsService(Context context) {
        DebugLog.loge("can Show Weather News: " + WeatherNewsHelper.shouldShowWeatherNews(context));
        // shouldShowWeatherNews is evaluated twice, once for the log and once here. Both it and
        // the overlay check must pass or nothing starts.
        if (WeatherNewsHelper.shouldShowWeatherNews(context) && RuntimePermissions.checkOverlayPermission(context)) {
            try {
                Intent serviceIntent = new Intent(context, GetDataService.class);
                serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startService(serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
