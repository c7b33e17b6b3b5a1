/*
 * Supplies the rows of a home-screen widget's daily forecast list, one row per day, five rows in
 * all. The constructor reads the widget id from the launching intent, the stored address id and
 * the temperature unit. onCreate and onDataSetChanged both run loadItems, which resolves the
 * widget's address, fetches its cached WeatherEntity and copies a window of daily entries into
 * items. getViewAt then binds the entry at each position, converts temperatures when Celsius is
 * chosen and attaches the address as click fill-in data. Paging is driven from outside: a widget
 * id placed in WidgetStore.dailyNextPageRequests advances page by one on the next data-set change,
 * and the window wraps back to the start once it runs past the data.
 */
package com.selvovan.liveweatherradar.forecast.accurate.widgets.hourly;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.database.ApplicationModules;
import com.selvovan.liveweatherradar.forecast.accurate.database.PreferenceHelper;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.DataDay;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.WeatherEntity;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.WidgetNavigator;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.WidgetStore;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class DailyWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
    /**
     * Daily rows for the current page; a null entry stands for a day without data and is drawn as
     * dashes.
     */
    private volatile List<DailyItem> items = new ArrayList<>();

    private Context context;

    private volatile String addressId = "";
    private RemoteViews itemView;
    private volatile int widgetId;
    private volatile String addressName = "";
    /**
     * Replaced by the forecast's own timezone in loadItems once weather data is found; used to
     * format each row's weekday.
     */
    private volatile String timezone = TimeZone.getDefault().getDisplayName();
    /**
     * Either "C" or "F"; re-read from preferences on every data-set change, so a unit switch shows
     * after the next refresh.
     */
    private volatile String unit = "C";
    private WidgetNavigator navigator;
    /**
     * Zero-based page index into the daily data, five days per page; reset to 0 when the address
     * changes, when the data runs out or when no data is available.
     */
    private int page = 0;

    public DailyWidgetFactory(Context context, Intent intent) {
        this.context = context;
        widgetId = intent.getIntExtra("appWidgetId", 0);
        addressId = WidgetStore.getWidgetAddressId(this.context, widgetId);
        // The preference is stored as a string; only a value that parses as true selects
        // Fahrenheit, and a missing or different value falls back to Celsius.
        unit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", context)) ? "F" : "C";
        navigator = new WidgetNavigator();
    }

    @Override
    public void onCreate() {
        loadItems();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        // A fresh RemoteViews is made for each row, and the larger-screen layout replaces the
        // default when WidgetStore reports a large resolution; the last row built stays in
        // itemView for getLoadingView.
        itemView = new RemoteViews(context.getPackageName(), R.layout.widget_daily_item);
        if (WidgetStore.isLargeResolution(context)) {
            itemView = new RemoteViews(context.getPackageName(), R.layout.widget_daily_item_s8);
        }

        // Positions past the end of items, for example when fewer than five days were loaded, get
        // only the layout and click data, with no text filled in.
        if (position <= items.size() - 1) {
            DailyItem item = items.get(position);
            if (item != null) {
                itemView.setTextViewText(R.id.tv_day_item_widget_hourly, WeatherUtils.formatTimestampInZone(item.time, timezone, "EEE"));
                itemView.setImageViewResource(R.id.iv_summary_item_widget_hourly, WeatherUtils.getConditionIconMaxRes(item.icon));
                if (unit.equals("C")) {
                    // Values are kept as loaded and go through WeatherUtils.fahrenheitToCelsius
                    // only for the Celsius unit, then are rounded to whole numbers.
                    itemView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.maxTemp))));
                    itemView.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(item.minTemp))));
                } else {
                    itemView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(item.maxTemp)));
                    itemView.setTextViewText(R.id.tv_temp_min_item_widget_hourly, String.valueOf(Math.round(item.minTemp)));
                }
            } else {
                itemView.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
                itemView.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
                itemView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
                itemView.setTextViewText(R.id.tv_temp_min_item_widget_hourly, "--");
            }
        }
        // Every row carries the address name and id as fill-in extras, which are merged into the
        // pending intent template that the widget provider sets on the daily list.
        Intent intent = new Intent();
        intent.putExtra("ADDRESS_NAME", addressName);
        intent.putExtra("ADDRESS_ID", addressId);
        itemView.setOnClickFillInIntent(R.id.ll_item_widget_hourly, intent);
        return itemView;
    }

    private DailyItem createItem(DataDay dataDay) {
        DailyItem item = new DailyItem();
        item.icon = dataDay.getIcon();
        // Daily times arrive in seconds and are scaled to milliseconds for formatting, e.g. 86,400
        // becomes 86,400,000.
        item.time = dataDay.getTime() * 1000L;
        item.minTemp = dataDay.getTemperatureMin();
        item.maxTemp = dataDay.getTemperatureMax();
        return item;
    }

    private void loadItems() {
        // Resolves the address from the widget's stored position with the same navigator call the
        // provider makes for the header.
        int addressPosition = WidgetStore.getWidgetAddressPosition(context, widgetId);
        Address address = navigator.resolveAddress(context, addressPosition, widgetId);
        // Cleared before reloading, then refilled either with placeholder nulls or, at the end,
        // with the new page's entries.
        items.clear();
        List<DailyItem> pagerListItems = new ArrayList<>();
        if (address != null) {
            String addressId = ApplicationModules.getAddressId(address);
            // A different address means the page index belongs to another list of days, so paging
            // restarts at the first page.
            if (!this.addressId.equals(addressId)) {
                page = 0;
            }
            this.addressId = addressId;
            WeatherEntity weatherEntity = ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(address));
            if (weatherEntity != null) {
                timezone = weatherEntity.getTimezone();
                addressName = address.getFormatted_address();
                // Wraps to the first page once the page start passes the data; e.g. with 8 daily
                // entries, page 2 would start at index 10, which is past the end, so page becomes
                // 0 again.
                if ((page - 1) * 5 >= weatherEntity.getDaily().getData().size() || page * 5 >= weatherEntity.getDaily().getData().size()) {
                    page = 0;
                }

                int start = page * 5;
                int end = (page + 1) * 5;
                // On the last page, shift the start back so the page is still filled
                if (end >= weatherEntity.getDaily().getData().size()) {
                    // With 8 entries on page 1, start 5 and end 10 give start = max(0, 5 - (10 -
                    // 7)) = 2, so indices 2 to 6 make up the page.
                    start = Math.max(0, start - (end - (weatherEntity.getDaily().getData().size() - 1)));
                }
                // The loop includes end but copies only indices below size - 1, so page 0 of 8
                // entries yields indices 0 to 5, six items, of which getCount shows five.
                for (int i = start; i <= end; i++) {
                    if (i < weatherEntity.getDaily().getData().size() - 1) {
                        pagerListItems.add(createItem(weatherEntity.getDaily().getData().get(i)));
                    }
                }
            } else {
                fillEmptyItems();
            }
        } else {
            fillEmptyItems();
        }
        items.addAll(pagerListItems);
    }

    public void fillEmptyItems() {
        // Resets paging and adds six null rows, which getViewAt shows as dashes; loadItems has
        // already cleared items.
        page = 0;
        for (int i = 0; i <= 5; i++) {
            items.add(null);
        }
    }

    @Override
    public void onDataSetChanged() {
        unit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", context)) ? "F" : "C";
        // A pending next-page request for this widget is removed as it is read, so each request
        // advances the page once before the items are reloaded.
        if (WidgetStore.dailyNextPageRequests.contains(String.valueOf(widgetId))) {
            WidgetStore.dailyNextPageRequests.remove(String.valueOf(widgetId));
            page++;
        }
        loadItems();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        // Fixed at five rows however many items loaded; getViewAt copes with positions that have
        // no entry.
        return 5;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returns the row built most recently by getViewAt, or null before the first one.
        return itemView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, which hasStableIds declares stable.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
