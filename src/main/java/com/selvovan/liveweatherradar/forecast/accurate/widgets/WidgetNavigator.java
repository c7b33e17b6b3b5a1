/*
 * Tracks which saved address each home-screen widget shows, and moves that choice forward or back.
 * Positions are stored per widget id through WidgetStore. resolveAddress clamps a stored position
 * into the current address list. showNextAddress and showPreviousAddress wrap around the list's
 * ends, then broadcast an update so every widget of the given provider class redraws from the new
 * position.
 */
package com.selvovan.liveweatherradar.forecast.accurate.widgets;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.utility.DebugLog;
import com.selvovan.liveweatherradar.forecast.accurate.database.ApplicationModules;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.WeatherEntity;

import java.util.List;

public class WidgetNavigator {
    /**
     * Looks up the cached weather by the address's id; callers treat a null result as no data yet.
     */
    public WeatherEntity getWeather(Context context, Address address) {
        String addrId = ApplicationModules.getAddressId(address);
        return ApplicationModules.getInstance().getWeatherData(context, addrId);
    }

    /**
     * Clamps the position into the list and writes the chosen address back, so the stored id
     * follows changes to the list. With three addresses, a stored 5 becomes 2, and the -1 that
     * WidgetStore returns for an unknown widget becomes 0. With no addresses it stores an empty id
     * at position 0 and returns null.
     */
    public Address resolveAddress(Context context, int position, int appWidgetId) {
        Address address;
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (addressList.isEmpty()) {
            address = null;
            WidgetStore.saveWidgetAddress(context, appWidgetId, "", 0);
        } else {
            if (position < 0) {
                position = 0;
            }
            if (position >= addressList.size()) {
                position = addressList.size() - 1;
            }
            address = addressList.get(position);
            WidgetStore.saveWidgetAddress(context, appWidgetId, ApplicationModules.getAddressId(address), position);
        }
        return address;
    }

    public void showNextAddress(Context context, int appWidgetId, Class cls) {
        List<Address> addressList = ApplicationModules.getAddressList(context);
        int position = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        DebugLog.loge("[" + appWidgetId + "]: " + position);
        if (!addressList.isEmpty()) {
            // Wraps to the first address from the last index or beyond: with three addresses, 2
            // goes to 0, and -1 also reaches 0 through the else branch.
            if (position >= addressList.size() - 1) {
                WidgetStore.saveWidgetAddress(context, appWidgetId, ApplicationModules.getAddressId(addressList.get(0)), 0);
            } else {
                WidgetStore.saveWidgetAddress(context, appWidgetId, ApplicationModules.getAddressId(addressList.get(position + 1)), position + 1);
            }
        }
        // The broadcast goes out even when the list is empty, so widgets still redraw.
        sendUpdateBroadcast(context, cls);
        DebugLog.loge("-> [" + appWidgetId + "]: " + WidgetStore.getWidgetAddressPosition(context, appWidgetId));
    }

    public void showPreviousAddress(Context context, int appWidgetId, Class cls) {
        List<Address> addressList = ApplicationModules.getAddressList(context);
        int position = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        DebugLog.loge("[" + appWidgetId + "]: " + position);
        if (!addressList.isEmpty()) {
            // Wraps to the last address from 0, from -1 and from any index past the end; with
            // three addresses, 0 goes to 2.
            if (position <= 0 || position > addressList.size() - 1) {
                WidgetStore.saveWidgetAddress(context, appWidgetId, ApplicationModules.getAddressId(addressList.get(addressList.size() - 1)), addressList.size() - 1);
            } else {
                WidgetStore.saveWidgetAddress(context, appWidgetId, ApplicationModules.getAddressId(addressList.get(position - 1)), position - 1);
            }
        }
        sendUpdateBroadcast(context, cls);
        DebugLog.loge("-> [" + appWidgetId + "]: " + WidgetStore.getWidgetAddressPosition(context, appWidgetId));
    }

    public void sendUpdateBroadcast(Context context, Class cls) {
        Intent intentSend = new Intent(context, cls);
        intentSend.setAction("android.appwidget.action.APPWIDGET_UPDATE");
        // Nothing is sent when no widget of this provider class is placed. Otherwise the explicit
        // intent carries all their ids under the standard appWidgetIds extra, so each one is
        // updated.
        int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, cls));
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            intentSend.putExtra("appWidgetIds", appWidgetIds);
            context.sendBroadcast(intentSend);
        }
    }
}
