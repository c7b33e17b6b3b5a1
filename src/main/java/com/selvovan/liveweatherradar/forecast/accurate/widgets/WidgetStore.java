/*
 * Holds widget state shared across the app. In-memory static maps and lists track which widget is
 * loading which address id (an empty id means idle) and which address ids or list pages have
 * requests pending; they last only as long as the process. Each widget's chosen address id and
 * position persist as one JSON object in shared preferences, keyed by widget id. It also registers
 * and unregisters a receiver for clock ticks and locale changes.
 */
package com.selvovan.liveweatherradar.forecast.accurate.widgets;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.selvovan.liveweatherradar.forecast.accurate.receiver.ClockReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WidgetStore {
    private static Map<String, Bitmap> bitmapCache = new HashMap();
    public static List<String> pendingAddressIds = new ArrayList();
    public static List<String> hourlyNextPageRequests = new ArrayList();
    public static List<String> dailyNextPageRequests = new ArrayList();
    private static Map<Integer, String> widgetStates = new HashMap();
    private static ClockReceiver clockReceiver;

    public static boolean isLoading(int appWidgetId) {
        // A widget counts as loading only while a non-empty address id is recorded for it; an
        // unknown id is idle.
        if (widgetStates.containsKey(Integer.valueOf(appWidgetId)) && !widgetStates.get(Integer.valueOf(appWidgetId)).isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Every widget found loading this address is reset.
     */
    public static void clearLoadingState(String addrId) {
        // Entries are set to an empty id instead of removed. Replacing the value of an existing
        // key does not change the map's structure, so iterating keySet meanwhile does not throw.
        for (Integer id : widgetStates.keySet()) {
            if (widgetStates.get(id).equals(addrId)) {
                widgetStates.put(id, "");
            }
        }
    }

    public static void setLoadingAddress(int appWidgetId, String addrId) {
        widgetStates.put(appWidgetId, addrId);
    }

    public static void saveWidgetAddress(Context context, int appWidgetId, String addrId, int position) {
        JSONObject obj;
        try {
            // The whole object is read, one entry is replaced and the whole object is written
            // back, for example {"7":{"address_id":"abc","address_position":1}}. Any exception is
            // swallowed, so a failed save is silent.
            String json = SharedPreference.getString(context, "com.selvovan.liveweatherradar.WIDGET_APP_IDS", "");
            if (json.isEmpty()) {
                json = "{}";
            }
            obj = new JSONObject(json);
            JSONObject item = new JSONObject();
            item.put("address_id", addrId);
            item.put("address_position", position);
            obj.put(String.valueOf(appWidgetId), item);
            SharedPreference.setString(context, "com.selvovan.liveweatherradar.WIDGET_APP_IDS", obj.toString());
        } catch (Exception e) {
        }
    }

    public static String getWidgetAddressId(Context context, int appWidgetId) {
        JSONObject obj;
        try {
            String json = SharedPreference.getString(context, "com.selvovan.liveweatherradar.WIDGET_APP_IDS", "");
            if (json.isEmpty()) {
                json = "{}";
            }
            obj = new JSONObject(json);
            JSONObject item = obj.getJSONObject(String.valueOf(appWidgetId));
            // An absent entry or unreadable JSON yields an empty id.
            return item.getString("address_id");
        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
    }

    public static int getWidgetAddressPosition(Context context, int appWidgetId) {
        JSONObject obj;
        try {
            String json = SharedPreference.getString(context, "com.selvovan.liveweatherradar.WIDGET_APP_IDS", "");
            if (json.isEmpty()) {
                json = "{}";
            }
            obj = new JSONObject(json);
            JSONObject item = obj.getJSONObject(String.valueOf(appWidgetId));
            // -1 means no saved position; resolveAddress clamps it to 0, and showNextAddress moves
            // from it to index 0.
            return item.getInt("address_position");
        } catch (Exception e) {
            return -1;
        }
    }

    public static void setLargeResolution(Context context, boolean isLargeResolution) {
        SharedPreference.setBoolean(context, "com.selvovan.liveweatherradarLARGE_RESOLUTION", isLargeResolution);
    }

    public static boolean isLargeResolution(Context context) {
        return SharedPreference.getBoolean(context, "com.selvovan.liveweatherradarLARGE_RESOLUTION", false);
    }

    public static void registerClockReceiver(Context context) {
        try {
            IntentFilter filter = new IntentFilter();
            // TIME_TICK arrives once a minute and is delivered only to receivers registered in
            // code.
            filter.addAction("android.intent.action.TIME_TICK");
            filter.addAction("android.intent.action.LOCALE_CHANGED");
            // Only the newest receiver is kept, so each registration must be undone before
            // registering again, or the older one can no longer be unregistered.
            clockReceiver = new ClockReceiver();
            context.registerReceiver(clockReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void unregisterClockReceiver(Context context) {
        try {
            // Only the instance that was registered can be unregistered
            if (clockReceiver != null) {
                context.unregisterReceiver(clockReceiver);
                clockReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
