/*
 * Shared behaviour for the app's home-screen widget providers. Subclasses supply the row count,
 * the provider class and the update and refresh steps, and this class handles resizing, button
 * broadcasts, unit preferences and address lookup. On resize, the widget's maximum height is
 * stored in preferences under a key for its row count, and the height checks later compare that
 * stored value with fixed thresholds. Button taps come back as broadcasts built by
 * createActionIntent and are dispatched in onReceive to the navigator, a service refresh, or the
 * hourly and daily page-request sets in WidgetStore. onUpdate loads the address count and unit
 * preferences before it calls updateWidget for each widget id.
 */
package com.selvovan.liveweatherradar.forecast.accurate.widgets.base;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.DateFormatter;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.database.ApplicationModules;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;
import com.selvovan.liveweatherradar.forecast.accurate.models.WindSpeed;
import com.selvovan.liveweatherradar.forecast.accurate.service.WidgetService;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.WidgetNavigator;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.WidgetStore;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.hourly.WidgetDailyService;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.hourly.WidgetHourlyService;

import java.util.List;

/**
 * Base class for the app's widget providers.
 */
public abstract class BaseWidgetProvider extends AppWidgetProvider {

    /**
     * Either "C" or "F", set by loadUnitPreferences; it stays at Celsius until that method runs on
     * this instance.
     */
    protected String temperatureUnit = "C";
    /**
     * Either "12h" or "24h", set by loadUnitPreferences alongside temperatureUnit.
     */
    protected String timeFormat = "12h";
    /**
     * Size of the saved address list, filled at the start of onUpdate and otherwise left at 0.
     */
    protected int addressCount = 0;

    /**
     * Created on first use in onReceive, and only when a broadcast carries a widget action.
     */
    protected WidgetNavigator navigator;

    /**
     * Called once per id from onUpdate after the unit fields and addressCount are set; an
     * exception here is caught there, so one failing widget does not stop the rest.
     */
    public abstract void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId);

    /**
     * Called from onReceive on a refresh action, after the address is marked as loading and the
     * service refresh has been started.
     */
    public abstract void refreshWidget(Context context, int widgetId);

    /**
     * Handed to the navigator so that it redraws widgets of this provider type.
     */
    public abstract Class getProviderClass();

    /**
     * Picks the preference key and thresholds used by the resize handler and the height checks;
     * any value other than 1 to 4 stores nothing, and all three checks then return false.
     */
    public abstract int getRowCount();

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int widgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, widgetId, newOptions);

        // The bundle values come back as Object and are unboxed to int by the cast.
        int maxWidth = (int) newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int maxHeight = (int) newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        // Each row count has its own key and "large" threshold; for example, a two-row widget
        // resized to 230 stores 230, and 230 >= 224 sets large resolution to true. The flag takes
        // no widget id, so the latest resize of any widget decides it.
        if (getRowCount() == 1) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", maxHeight);
            if (maxHeight >= 100) {
                WidgetStore.setLargeResolution(context, true);
            } else {
                WidgetStore.setLargeResolution(context, false);
            }
        } else if (getRowCount() == 2) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", maxHeight);
            if (maxHeight >= 224) {
                WidgetStore.setLargeResolution(context, true);
            } else {
                WidgetStore.setLargeResolution(context, false);
            }
        } else if (getRowCount() == 3) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", maxHeight);
            if (maxHeight >= 345) {
                WidgetStore.setLargeResolution(context, true);
            } else {
                WidgetStore.setLargeResolution(context, false);
            }
        } else if (getRowCount() == 4) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", maxHeight);
            if (maxHeight >= 468) {
                WidgetStore.setLargeResolution(context, true);
            } else {
                WidgetStore.setLargeResolution(context, false);
            }
        }

        // Every widget is redrawn so that the layouts pick up the newly stored height and flag.
        WeatherUtils.updateAllWidgets(context);

        DebugLog.loge("---------------");
        DebugLog.loge("appWidgetId: " + widgetId);
        DebugLog.loge("maxWidth: " + maxWidth);
        DebugLog.loge("maxHeight: " + maxHeight);
        DebugLog.loge("---------------");
    }

    /**
     * Uses the lowest thresholds of the three checks (89, 198, 308, 417); with no stored height
     * the default of 1 gives false, unless the device-model rule applies. A three-row widget
     * stored at 320 passes here but fails fitsMinHeight, which needs 345.
     */
    protected boolean isTallEnough(Context context) {
        boolean tallEnough = false;
        String model = Build.MODEL;

        // The one- and two-row checks always pass on SM-G950F devices
        if (getRowCount() == 1) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 89
                    || model.startsWith("SM-G950F")) {
                tallEnough = true;
            } else {
                tallEnough = false;
            }
        } else if (getRowCount() == 2) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 198
                    || model.startsWith("SM-G950F")) {
                tallEnough = true;
            } else {
                tallEnough = false;
            }
        } else if (getRowCount() == 3) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 308) {
                tallEnough = true;
            } else {
                tallEnough = false;
            }
        } else if (getRowCount() == 4) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 417) {
                tallEnough = true;
            } else {
                tallEnough = false;
            }
        }

        return tallEnough;
    }

    /**
     * Uses the same thresholds as the large-resolution flag in onAppWidgetOptionsChanged, so for a
     * given row count it agrees with the flag set at the last resize of that row count.
     */
    protected boolean fitsMinHeight(Context context) {
        boolean fits = true;

        if (getRowCount() == 1) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 100) {
                fits = true;
            } else {
                fits = false;
            }
        } else if (getRowCount() == 2) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 224) {
                fits = true;
            } else {
                fits = false;
            }
        } else if (getRowCount() == 3) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 345) {
                fits = true;
            } else {
                fits = false;
            }
        } else if (getRowCount() == 4) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 468) {
                fits = true;
            } else {
                fits = false;
            }
        } else {
            fits = false;
        }

        return fits;
    }

    /**
     * Uses the highest thresholds (125, 270, 415, 560); a four-row widget stored at 500 passes
     * fitsMinHeight (468) but fails here.
     */
    protected boolean fitsExpandedHeight(Context context) {
        boolean fits = true;

        if (getRowCount() == 1) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1) >= 125) {
                fits = true;
            } else {
                fits = false;
            }
        } else if (getRowCount() == 2) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1) >= 270) {
                fits = true;
            } else {
                fits = false;
            }
        } else if (getRowCount() == 3) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1) >= 415) {
                fits = true;
            } else {
                fits = false;
            }
        } else if (getRowCount() == 4) {
            if (SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1) >= 560) {
                fits = true;
            } else {
                fits = false;
            }
        } else {
            fits = false;
        }

        return fits;
    }

    /**
     * Builds both strings from the current time. The "EEE" form gives the short weekday name,
     * which is put in front with a comma only when the formatted date does not already start with
     * it. If the date text begins with "Mon", it is returned unchanged; otherwise the result is
     * "Mon, " followed by the date text.
     */
    protected String formatDateHeader(Context context, String pattern) {
        StringBuilder date = new StringBuilder();

        String currentDay = WeatherUtils.formatTimestampInZone(System.currentTimeMillis(), pattern, "EEE");
        String formattedDate = DateFormatter.formatDateInTimeZone(context, System.currentTimeMillis(), pattern);

        if (!formattedDate.startsWith(currentDay)) {
            date.append(currentDay);
            date.append(", ");
        }

        date.append(formattedDate);

        return date.toString().trim();
    }

    /**
     * The speed passes through the mph-based converters, so it must come in mph. The stored unit
     * defaults to km/h and is read again for each branch. The converted value is rounded to a
     * whole number, and any unmatched unit falls through to the raw value with the miles label.
     * For example, if the km/h conversion returns 16.09, the text is "16" and the km label.
     */
    protected String formatWindSpeed(Context context, double windSpeed) {
        StringBuilder spdFormattedBuilder = new StringBuilder();

        if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {

            spdFormattedBuilder.append(String.valueOf(Math.round(WeatherUtils.mphToKmh(windSpeed))));
            spdFormattedBuilder.append(" ").append(context.getString(R.string.distance_km));

        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {

            spdFormattedBuilder.append(String.valueOf(Math.round(WeatherUtils.mphToMs(windSpeed))));
            spdFormattedBuilder.append(" ").append(context.getString(R.string.distance_ms));

        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {

            spdFormattedBuilder.append(String.valueOf(Math.round(WeatherUtils.mphToKnots(windSpeed))));
            spdFormattedBuilder.append(" ").append(context.getString(R.string.distance_knot));

        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {

            spdFormattedBuilder.append(String.valueOf(Math.round(WeatherUtils.mphToFts(windSpeed))));
            spdFormattedBuilder.append(" ").append(context.getString(R.string.distance_fts));

        } else {
            spdFormattedBuilder.append(String.valueOf(Math.round(windSpeed)));
            spdFormattedBuilder.append(" ").append(context.getString(R.string.distance_mi));
        }

        return spdFormattedBuilder.toString().trim();
    }

    /**
     * A summary containing "Humid" (case-sensitive substring) replaces the condition icon with the
     * humidity drawable, whatever the icon code is.
     */
    protected int getIconResource(String currentSummary, String icon) {
        int iconResId = WeatherUtils.getConditionIconMaxRes(icon);

        if (currentSummary.contains("Humid")) {
            iconResId = R.drawable.humidity;
        }

        return iconResId;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The count and unit fields are set before the loop so that every updateWidget call in
        // this pass sees the same values.
        this.addressCount = ApplicationModules.getAddressList(context).size();

        loadUnitPreferences(context);

        for (int appWidgetId : appWidgetIds) {

            DebugLog.logd("appWidgetId: " + appWidgetId);

            try {
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class first dispatches the standard widget broadcasts (update, options changed
        // and others) to their callbacks; the custom actions below are handled afterwards.
        super.onReceive(context, intent);

        // Broadcasts without extras carry no widget action, so there is nothing further to do.
        if (intent == null || intent.getExtras() == null)
            return;

        Bundle extras = intent.getExtras();
        String widgetAction = "";
        // The id stays -1 when the extra is absent, and the handlers below receive that value as
        // is.
        int appWidgetId = -1;

        if (extras.containsKey("com.selvovan.liveweatherradarWIDGET_ACTION"))
            widgetAction = String.valueOf(extras.getString("com.selvovan.liveweatherradarWIDGET_ACTION", ""));

        if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID))
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

        if (!widgetAction.isEmpty()) {

            DebugLog.loge("[" + appWidgetId + "]: " + widgetAction);

            if (navigator == null)
                navigator = new WidgetNavigator();

            // The checks are separate ifs rather than else-ifs, but each compares against a
            // distinct exact string, so at most one branch runs per broadcast.
            if (widgetAction.equals("com.selvovan.liveweatherradarWIDGET_NEXT")) {
                navigator.showNextAddress(context, appWidgetId, getProviderClass());
            }

            if (widgetAction.equals("com.selvovan.liveweatherradarWIDGET_PREVIOUS")) {
                navigator.showPreviousAddress(context, appWidgetId, getProviderClass());
            }

            if (widgetAction.equals("com.selvovan.liveweatherradarWIDGET_REFRESH")) {

                // Without a connection the user gets a toast and the refresh stops before any
                // state is changed.
                if (!UtilsLib.isNetworkConnect(context)) {
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                    return;
                }

                String addressId = WidgetStore.getWidgetAddressId(context, appWidgetId);

                // The address is removed from the pending set before the refresh is requested.
                if (WidgetStore.pendingAddressIds.contains(addressId))
                    WidgetStore.pendingAddressIds.remove(addressId);

                DebugLog.loge("address_id: " + addressId);

                // An id that matches neither the current location nor any saved address gives null
                // and ends the refresh here.
                Address address = findAddress(context, addressId);

                if (address == null) {
                    return;
                } else if (UtilsLib.isNetworkConnect(context)) {
                    // The loading mark is set before the service is started and the widget is
                    // redrawn, so refreshWidget can show the loading state.
                    WidgetStore.setLoadingAddress(appWidgetId, addressId);
                    refreshAddress(context, address);
                    refreshWidget(context, appWidgetId);
                }
            }

            // These two action strings must match exactly, including the dot before WIDGET. The
            // widget id is queued as a page request, and the widget's lists are then told to
            // reload.
            if (widgetAction.equals("com.selvovan.liveweatherradar.WIDGET_HOURLY_NEXT")) {
                WidgetStore.hourlyNextPageRequests.add(String.valueOf(appWidgetId));
                WeatherUtils.notifyWidgetListsChanged(context, appWidgetId);
            }

            if (widgetAction.equals("com.selvovan.liveweatherradar.WIDGET_DAILY_NEXT")) {
                WidgetStore.dailyNextPageRequests.add(String.valueOf(appWidgetId));
                WeatherUtils.notifyWidgetListsChanged(context, appWidgetId);
            }
        }

    }

    /**
     * Each intent's data URI is built from the intent itself, extras included, so intents for
     * different widget ids are not equal under Intent.filterEquals and each widget gets its own
     * list adapter. The empty layout is shown while a list has no items.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void setRemoteAdapters(Context ctx, RemoteViews remoteViews, int widgetId) {

        Intent dailyIntent = new Intent(ctx, WidgetDailyService.class);
        dailyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        dailyIntent.setData(Uri.parse(dailyIntent.toUri(Intent.URI_INTENT_SCHEME)));

        remoteViews.setRemoteAdapter(R.id.widget_daily_list, dailyIntent);
        remoteViews.setEmptyView(R.id.widget_daily_list, R.layout.view_widget_empty);

        Intent hourlyIntent = new Intent(ctx, WidgetHourlyService.class);
        hourlyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        hourlyIntent.setData(Uri.parse(hourlyIntent.toUri(Intent.URI_INTENT_SCHEME)));

        remoteViews.setRemoteAdapter(R.id.widget_hourly_list, hourlyIntent);
        remoteViews.setEmptyView(R.id.widget_hourly_list, R.layout.view_widget_empty);
    }

    /**
     * WeatherUtils decides each unit, and the fields cache the answers as short codes for the
     * subclasses.
     */
    protected void loadUnitPreferences(Context context) {
        if (WeatherUtils.is12HourFormat(context)) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        if (WeatherUtils.isFahrenheit(context)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    /**
     * The intent targets the concrete subclass, so the tap comes back to this provider's
     * onReceive. The action is suffixed with the widget id, for example NEXT for widget 7 becomes
     * "...WIDGET_NEXT7". With request code 0 and FLAG_UPDATE_CURRENT, identical intents would
     * otherwise share one PendingIntent and overwrite each other's extras. The extra keeps the
     * plain action, which is what onReceive compares.
     */
    protected PendingIntent createActionIntent(Context context, int appWidgetId, String action) {

        Intent actionIntent = new Intent(context, getClass());
        actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        actionIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        actionIntent.putExtra("com.selvovan.liveweatherradarWIDGET_ACTION", action);
        actionIntent.setAction(action + String.valueOf(appWidgetId));

        return PendingIntent.getBroadcast(context, 0,
                actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The service receives the refresh marker and the address id; any failure while starting it is
     * logged and swallowed, so the caller still goes on to redraw the widget.
     */
    protected void refreshAddress(Context context, Address address) {
        try {
            Intent refreshIntent = new Intent(context, WidgetService.class);
            refreshIntent.putExtra("com.selvovan.liveweatherradarWIDGET_REFRESH",
                    "com.selvovan.liveweatherradarWIDGET_REFRESH");
            refreshIntent.putExtra("ADDRESS_ID", ApplicationModules.getAddressId(address));
            WidgetService.startRefresh(context, refreshIntent);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * "CURRENT_ADDRESS" in any case returns the current location. Any other id is matched
     * case-insensitively against each saved address's formatted text, and the first match wins;
     * entries that throw are skipped. A null id throws in the outer try, which makes the method
     * return null, the same result as no match.
     */
    protected Address findAddress(Context context, String addressId) {
        Address address = null;

        try {
            List<Address> addressList = ApplicationModules.getAddressList(context);

            if (addressId.equalsIgnoreCase("CURRENT_ADDRESS")) {
                return ApplicationModules.getCurrentAddress(context);

            } else {

                for (int i = 0; i < addressList.size(); i++) {
                    try {
                        if (addressList.get(i).getFormatted_address().equalsIgnoreCase(addressId)) {
                            address = addressList.get(i);
                            break;
                        }
                    } catch (Exception ignored) {

                    }
                }

            }

        } catch (Exception e) {
            DebugLog.loge(e);
        }

        return address;
    }

}
