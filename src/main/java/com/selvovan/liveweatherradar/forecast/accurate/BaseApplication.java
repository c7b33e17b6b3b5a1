/*
 * Application subclass that stores itself as the static instance in onCreate and lazily builds one
 * Volley request queue from the application context. Requests get a tag before they are queued. On
 * creation it unregisters and then registers the screen and clock receivers, unless resources are
 * missing, in which case it kills its own process instead. A separate static flag tracks
 * initialization and changes only through markInitialized and markUninitialized.
 */
package com.selvovan.liveweatherradar.forecast.accurate;

import android.os.Process;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.utility.DebugLog;
import com.selvovan.liveweatherradar.forecast.accurate.news.WeatherNewsHelper;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.WidgetStore;

public class BaseApplication extends MultiDexApplication {

    public static final String TAG = BaseApplication.class.getSimpleName();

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

    private RequestQueue requestQueue;


    /**
     * Normally returns the object assigned in onCreate. Synchronized so concurrent first calls do
     * not both see null and both construct.
     */
    public static synchronized BaseApplication getInstance() {
        if (instance == null) {
            instance = new BaseApplication();
        }
        return instance;
    }

    /**
     * Built on first call and reused afterwards, so all requests share one queue, created from the
     * application context.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    /**
     * A null or empty tag falls back to TAG, so every request carries a tag; for example, a tag of
     * "" becomes "BaseApplication".
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before the receiver setup, so getInstance returns this object from here on.
        instance = this;


        // Receiver setup runs only when killIfReplacing found resources present.
        if (!killIfReplacing()) {
            //register news receiver
            WeatherNewsHelper.unregisterScreenReceiver(this);
            WeatherNewsHelper.registerScreenReceiver(this);

            //register clock receiver
            WidgetStore.unregisterClockReceiver(this);
            WidgetStore.registerClockReceiver(this);
        }
    }


    // kills the process if the app is being replaced (no resources available)
    private boolean killIfReplacing() {
        boolean res = false;
        // Null resources are taken to mean the app is being replaced, and the process is killed
        // rather than continuing setup.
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
