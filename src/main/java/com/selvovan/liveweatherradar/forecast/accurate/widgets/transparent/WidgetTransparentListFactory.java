/*
 * Shows a paged five-day forecast in the daily list of a transparent home-screen widget. The
 * constructor reads the widget id, the stored address id and the temperature unit. onCreate and
 * onDataSetChanged both call loadItems, which resolves the widget's address, loads its stored
 * weather and fills the shared items list with one page of days. getViewAt then turns each entry
 * into a row. A next-page marker in WidgetStore.dailyNextPageRequests makes the next
 * onDataSetChanged advance pageIndex before reloading. Each row carries a fill-in intent with the
 * address name and id.
 */
package com.selvovan.liveweatherradar.forecast.accurate.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.utility.DebugLog;
import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.database.ApplicationModules;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.DataDay;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.WeatherEntity;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.WidgetNavigator;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.WidgetStore;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.hourly.DailyItem;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class WidgetTransparentListFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context context;
    private RemoteViews itemView;
    private volatile int appWidgetId;
    /**
     * Cleared and refilled in place by loadItems. getViewAt reads it by position.
     */
    private volatile List<DailyItem> items = new ArrayList<>();
    /**
     * timezoneId stays the device zone until a loaded forecast replaces it. addressName stays
     * empty until then.
     */
    private volatile String addressId = "", addressName = "", timezoneId = TimeZone.getDefault().getID();
    private volatile String tempUnit = "C";
    private WidgetNavigator navigator;

    /**
     * Selects which group of five days loadItems shows. onDataSetChanged advances it, and
     * loadItems resets it to 0 when it runs past the data.
     */
    private int pageIndex = 0;

    public WidgetTransparentListFactory(Context context, Intent intent) {
        this.context = context;
        // If the intent has no widget id extra, INVALID_APPWIDGET_ID is used.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        addressId = WidgetStore.getWidgetAddressId(this.context, appWidgetId);
        // The unit is read again on every onDataSetChanged, so a unit change in settings shows up
        // on the next list refresh.
        tempUnit = WeatherUtils.isFahrenheit(context) ? "F" : "C";
        navigator = new WidgetNavigator();

    }

    @Override
    public void onCreate() {
        DebugLog.loge("appWidgetId: " + appWidgetId);
        loadItems();
    }

    @Override
    public void onDataSetChanged() {
        tempUnit = WeatherUtils.isFahrenheit(context) ? "F" : "C";

        // A marker in dailyNextPageRequests for this widget means "show the next page". The marker
        // is used once: it is removed, and the page advances.
        if (WidgetStore.dailyNextPageRequests.contains(String.valueOf(appWidgetId))) {
            WidgetStore.dailyNextPageRequests.remove(String.valueOf(appWidgetId));
            pageIndex++;
        }
        loadItems();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        // The count is five rows whatever items holds. A row at or past items.size() is left with
        // the layout's own defaults and gets only its click intent.
        return 5;
    }

    @Override
    public RemoteViews getViewAt(int position) {

        itemView = new RemoteViews(context.getPackageName(), R.layout.widget_transparent_daily_item);
        if (position <= items.size() - 1) {
            DailyItem item = items.get(position);
            if (item != null) {
                // The short weekday name is formatted in the forecast's time zone, not the
                // device's.
                itemView.setTextViewText(R.id.tv_day_item_widget_hourly, WeatherUtils.formatTimestampInZone(item.time, timezoneId, "EEE"));
                itemView.setImageViewResource(R.id.iv_summary_item_widget_hourly,WeatherUtils.getConditionIconMaxRes(item.icon));
                if(tempUnit.equals("C")){
                    // Item temperatures are treated as Fahrenheit and converted only for the
                    // Celsius setting, then rounded to whole degrees.
                    itemView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.maxTemp))));
                    itemView.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.minTemp))));
                }else {
                    itemView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(item.maxTemp)));
                    itemView.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(item.minTemp)));

                }
            } else {
                // Null entries come from the no-data path of loadItems and show dashes.
                itemView.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
                itemView.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
                itemView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
                itemView.setTextViewText(R.id.tv_temp_min_item_widget_hourly, "--");

            }

        }
        // This fill-in intent is merged with the template that the provider sets on the daily
        // list, so a click carries this address.
        Intent intent = new Intent();
        intent.putExtra("ADDRESS_NAME", addressName);
        intent.putExtra("ADDRESS_ID", addressId);
        itemView.setOnClickFillInIntent(R.id.ll_item_widget_hourly, intent);

        return itemView;

    }

    @Override
    public RemoteViews getLoadingView() {
        // This returns the last row built by getViewAt, which is null before the first call.
        return itemView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are the row positions, which matches hasStableIds returning true.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private DailyItem convertToItem(DataDay dataDay) {
        DailyItem item = new DailyItem();
        item.icon = dataDay.getIcon();
        // The forecast time is in seconds and is scaled to milliseconds for formatting, e.g.
        // 1,700,000,000 becomes 1,700,000,000,000.
        item.time = dataDay.getTime() * 1000L;
        item.minTemp = dataDay.getTemperatureMin();
        item.maxTemp = dataDay.getTemperatureMax();
        return item;
    }

    private void loadItems() {
        Address address = navigator.resolveAddress(context, WidgetStore.getWidgetAddressPosition(context, appWidgetId), appWidgetId);
        WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(address));
        items.clear();
        List<DailyItem> pageItems = new ArrayList<>();
        if (weather != null && address != null) {
            timezoneId = weather.getTimezone();
            addressName = address.getFormatted_address();


            // The second test covers the first, so the page resets whenever its start index
            // pageIndex*5 reaches the day count. With 8 days and pageIndex 2, 10 >= 8 resets it to
            // 0.
            if ((pageIndex - 1) * 5 >= weather.getDaily().getData().size()
                    || (pageIndex * 5 >= weather.getDaily().getData().size())) {
                pageIndex = 0;
            }

            // When the window's end reaches past the data, the start is pulled back to keep the
            // page full. With 8 days and pageIndex 1, position is 5 and end is 10. Since 10 >= 8,
            // position becomes max(0, 5 - (10 - 7)) = 2.
            int position = pageIndex * 5;
            int end = (pageIndex + 1) * 5;
            if (end >= weather.getDaily().getData().size()) {
                position = Math.max(0, position - (end - (weather.getDaily().getData().size() - 1)));
            }

            // The end is inclusive but the index test excludes the last day. With 8 days, page 1
            // adds days 2 to 6 (five items). Page 0 adds days 0 to 5 (six items), of which
            // getCount shows five.
            for (int i = position; i <= end; i++) {
                if (i < weather.getDaily().getData().size() - 1) {
                    pageItems.add(convertToItem(weather.getDaily().getData().get(i)));
                }
            }

        } else {
            // With no address or no weather, six null entries make every visible row show dashes.
            pageIndex = 0;
            for (int i = 0; i <= 5; i++) {
                pageItems.add(null);
            }
        }
        items.addAll(pageItems);
    }
}
