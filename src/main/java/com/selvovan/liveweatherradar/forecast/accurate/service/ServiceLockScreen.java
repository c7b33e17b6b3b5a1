package com.selvovan.liveweatherradar.forecast.accurate.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.selvovan.liveweatherradar.forecast.accurate.database.PreferenceHelper;
import com.selvovan.liveweatherradar.forecast.accurate.receiver.LockScreenReceiver;

/**
 * Runs while the lock-screen feature is on. Screen on/off broadcasts reach only receivers
 * registered at runtime, so this service keeps LockScreenReceiver registered; the receiver then
 * starts the LockScreen overlay. It draws nothing itself.
 */
public class ServiceLockScreen extends Service {

    private LockScreenReceiver lockScreenReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The literal must equal PreferenceHelper's KEY_LOCK_SCREEN. When the feature is off, the
        // service stops before any receiver is registered.
        if (!PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this)) {
            stopSelf();
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        lockScreenReceiver = new LockScreenReceiver();
        // Registered only when the feature is on. A null field in onDestroy means there is nothing
        // to unregister.
        registerReceiver(lockScreenReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After the system kills the service it is recreated. onCreate then runs again and
        // re-checks the setting.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (lockScreenReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which is only logged here.
                unregisterReceiver(lockScreenReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            lockScreenReceiver = null;
        }
        super.onDestroy();
    }
}
