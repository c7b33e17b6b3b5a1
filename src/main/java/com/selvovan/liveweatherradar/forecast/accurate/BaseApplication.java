package com.selvovan.liveweatherradar.forecast.accurate;

import android.os.Process;
import android.support.d.b_2;
import android.text.TextUtils;

import com.a.a.a.m;
import com.a.a.n;
import com.a.a.o;
import com.utility.DebugLog;
import com.selvovan.liveweatherradar.forecast.accurate.news.NewsReceiverHelper;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.ClockReceiverHelper;

/**
 * The application object that sets up the shared request queue and the news and clock receivers
 * when the process starts.
 */
public class BaseApplication extends b_2 {

    public static final String TAG = BaseApplication.class.getSimpleName();

    /**
     * A process-wide flag that starts false in every new process. Only markInitialized and
     * markUninitialized change it.
     */
    private static  boolean initialized = false;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void markInitialized() {
        BaseApplication.initialized = true;
    }

    public static void markUninitialized() {
        BaseApplication.initialized = false;
    }

    private static BaseApplication instance;

    private o requestQueue;


    public static synchronized BaseApplication getInstance() {
        if (instance == null) {
            instance = new BaseApplication();
        }
        return instance;
    }

    public o getRequestQueue() {
        if (requestQueue == null) {
            // Created from the application context on first use, then reused for every later
            // request.
            requestQueue = m.a(getApplicationContext());
        }

        return requestQueue;
    }

    public <T> void addToRequestQueue(n<T> req, String tag) {
        // A null or empty tag falls back to TAG, so every queued request carries a tag.
        req.a(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().a(req);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Set here so that getInstance returns this running application rather than constructing
        // its own.
        instance = this;


        // Receivers are registered only if the process was not just killed. Each one is
        // unregistered before it is registered again.
        if (!killIfReplacing()) {
            //register news receiver
            NewsReceiverHelper.unregisterScreenReceiver(this);
            NewsReceiverHelper.registerScreenReceiver(this);

            //register clock receiver
            ClockReceiverHelper.unregisterClockReceiver(this);
            ClockReceiverHelper.registerClockReceiver(this);
        }
    }


    // kills the process if the app is being replaced (no resources available)
    private boolean killIfReplacing() {
        boolean res = false;
        // Missing resources are taken to mean the app is being replaced. The process is killed,
        // and returning true skips receiver registration.
        if (getResources() == null) {
            DebugLog.loge("app is replacing...kill");
            Process.killProcess(Process.myPid());
            res = true;
        }
        return res;
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();

        Runtime.getRuntime().gc();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
