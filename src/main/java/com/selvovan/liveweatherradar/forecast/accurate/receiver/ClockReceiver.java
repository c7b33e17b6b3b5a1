/*
 * On every broadcast it receives, logs a tick and calls WeatherUtils.updateAllWidgets. The intent
 * action is not checked, so any action this receiver is registered for triggers the update.
 */
package com.selvovan.liveweatherradar.forecast.accurate.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.utility.DebugLog;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;

public class ClockReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.logd("ON_TICK");
        WeatherUtils.updateAllWidgets(context);
    }
}
