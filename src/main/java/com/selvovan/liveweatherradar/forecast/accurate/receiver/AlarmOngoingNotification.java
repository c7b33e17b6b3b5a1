/*
 * On every broadcast it receives, starts NotificationService, but only while the
 * KEY_NOTIFICATION_ONGOING preference is true.
 */
package com.selvovan.liveweatherradar.forecast.accurate.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.utility.DebugLog;
import com.selvovan.liveweatherradar.forecast.accurate.database.PreferenceHelper;
import com.selvovan.liveweatherradar.forecast.accurate.service.NotificationService;

public class AlarmOngoingNotification extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any exception from reading the preference or starting the service is logged and
		// swallowed, so the broadcast ends quietly.
		try {
			DebugLog.loge("");
			if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context)) {
				Intent it = new Intent(context, NotificationService.class);
				context.startService(it);
			}

		} catch (Exception e) {
			DebugLog.loge(e);
		}
	}
}
