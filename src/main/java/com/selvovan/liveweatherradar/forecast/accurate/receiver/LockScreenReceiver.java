/*
 * Decides on each broadcast whether the LockScreen service should be running. If the lock-screen
 * preference is off, it only calls stopLockScreen. Otherwise it records the call state (when
 * phone-state permission is held), always stops the service, and then restarts it only on
 * screen-on or boot-completed. The restart also needs a network connection, no ringing or active
 * call, KEY_LOCK_SCREEN set, and at least one stored address.
 */
package com.selvovan.liveweatherradar.forecast.accurate.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.utility.DebugLog;
import com.selvovan.liveweatherradar.forecast.accurate.database.ApplicationModules;
import com.selvovan.liveweatherradar.forecast.accurate.database.PreferenceHelper;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.PermissionHelper;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.service.LockScreen;

public class LockScreenReceiver extends BroadcastReceiver {

    public LockScreenReceiver() {
    }

    /**
     * These are instance fields, so they keep their values only as long as this receiver object
     * lives. Without phone-state permission they are never updated and stay at their last values,
     * which start as false.
     */
    public volatile boolean isRinging = false;
    public volatile boolean isOffHook = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!PreferenceHelper.isLockScreenEnable(context)) {
            WeatherUtils.stopLockScreen(context);
        } else {
            String action = intent.getAction();

            if (PermissionHelper.getInstance().hasPhoneStatePermission(context)) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                switch (telephonyManager.getCallState()) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        DebugLog.loge("CALL_STATE_IDLE");
                        isRinging = false;
                        isOffHook = false;
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        DebugLog.loge("CALL_STATE_OFFHOOK");
                        isOffHook = true;
                        isRinging = false;
                        break;

                    case TelephonyManager.CALL_STATE_RINGING:
                        DebugLog.loge("CALL_STATE_RINGING");
                        // A ringing state leaves isOffHook as it was. Either flag being true is
                        // enough to block the restart below.
                        isRinging = true;
                        break;
                }
            }
            Intent i = new Intent(context, LockScreen.class);
            // The service is stopped before the checks. A matching broadcast therefore restarts it
            // fresh, and any other broadcast leaves it stopped.
            context.stopService(i);
            // For example, a SCREEN_OFF broadcast fails the action test and goes to the else
            // branch, which calls stopLockScreen.
            if (WeatherUtils.isNetworkConnected(context) && (action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_BOOT_COMPLETED)) && !isOffHook && !isRinging && PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                try {
                    // With an empty address list the service stays stopped. An exception from the
                    // address lookup is logged, and the service also stays stopped.
                    if (!ApplicationModules.getAddressList(context).isEmpty())
                        context.startService(i);
                } catch (Exception e) {
                    DebugLog.loge(e);
                }
            } else {
                WeatherUtils.stopLockScreen(context);
            }
        }
    }

}
