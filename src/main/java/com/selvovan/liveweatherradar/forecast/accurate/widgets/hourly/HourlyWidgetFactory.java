/*
 * Supplies the rows of an hourly forecast widget list, five hour slots at a time, from weather
 * data cached for the widget's address. The constructor and onDataSetChanged read the 12h/24h and
 * Fahrenheit settings. Before calling loadHours, onDataSetChanged advances pageIndex once for each
 * next-page request queued in WidgetStore for this widget id. loadHours rebuilds the shared hours
 * list and utcOffset, and getViewAt reads both to fill each row. When no address or no weather is
 * found, the list holds null placeholders that render as dashes.
 */
package com.selvovan.liveweatherradar.forecast.accurate.widgets.hourly;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.database.ApplicationModules;
import com.selvovan.liveweatherradar.forecast.accurate.database.PreferenceHelper;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.DateFormatter;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.models.Location.Address;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.DataHour;
import com.selvovan.liveweatherradar.forecast.accurate.models.weather.WeatherEntity;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.WidgetNavigator;
import com.selvovan.liveweatherradar.forecast.accurate.widgets.WidgetStore;

import java.util.ArrayList;
import java.util.List;

public class HourlyWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    private Context context;
    /**
     * Rows read by getViewAt, where a null entry is a placeholder row. loadHours clears and
     * refills this list in place, and it may hold six entries while getCount reports five.
     */
    private volatile List<DailyItem> hours = new ArrayList<>();
    private volatile String addressId = "", addressName = "";
    /**
     * utcOffset is the address offset in milliseconds, added when formatting each row's time. It
     * keeps its last value if the offset string fails to parse.
     */
    private volatile int appWidgetId, utcOffset = 0;
    /**
     * Zero-based page of five hours. Next-page requests raise it, and it resets to 0 on an address
     * change, on running past the data, or when placeholders are filled.
     */
    private int pageIndex;
    private volatile String tempUnit = "C", timeFormat = "12h";
    private RemoteViews itemView;
    private WidgetNavigator navigator;

    public HourlyWidgetFactory(Context context, Intent intent) {
        this.context = context;
        this.pageIndex = 0;
        appWidgetId = intent.getIntExtra(
                AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID
        );
        addressId = WidgetStore.getWidgetAddressId(this.context, appWidgetId);
        // The preference is stored as a string, and only a value that parses as true selects
        // 12-hour time. Anything else, including null, gives 24h.
        timeFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey(
                "KEY_FORMAT_TIME_12H", this.context
        )) ? "12h" : "24h";
        tempUnit = Boolean.parseBoolean(PreferenceHelper.getStringKey(
                "KEY_TEMPERATURE", context)
        ) ? "F" : "C";
        navigator = new WidgetNavigator();
    }

    @Override
    public void onCreate() {
        loadHours();
    }

    @Override
    public void onDataSetChanged() {
        timeFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey(
                "KEY_FORMAT_TIME_12H", context)
        ) ? "12h" : "24h";
        tempUnit = Boolean.parseBoolean(PreferenceHelper.getStringKey(
                "KEY_TEMPERATURE", context)
        ) ? "F" : "C";
        // Move to the next page of hours when this widget asked for it
        if(WidgetStore.hourlyNextPageRequests.contains(String.valueOf(appWidgetId))) {
            // Removing the request consumes it, so one request moves exactly one page even if the
            // factory is refreshed again.
            WidgetStore.hourlyNextPageRequests.remove(String.valueOf(appWidgetId));
            this.pageIndex += 1;
        }
        loadHours();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        // Fixed at five rows however many hours loaded. Positions past the end of hours keep the
        // layout's default content.
        return 5;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        itemView = new RemoteViews(context.getPackageName(), R.layout.widget_hourly_item);
        if(WidgetStore.isLargeResolution(context)) itemView = new RemoteViews(context.getPackageName(), R.layout.widget_hourly_item_s8);

        if(position <= hours.size() - 1) {
            final DailyItem hourItem = hours.get(position);
            if (hourItem != null) {
                // Add the hourly summary image
                itemView.setImageViewResource(R.id.iv_summary_item_widget_hourly, WeatherUtils.getConditionIconMaxRes(hourItem.icon));
                if (tempUnit.equals("C")) {
                    // Hourly temperatures are treated as Fahrenheit, so only the Celsius setting
                    // converts, and the result is rounded to a whole degree.
                    itemView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hourItem.maxTemp))));

                } else {
                    itemView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, String.valueOf(Math.round(hourItem.maxTemp)));
                }
                if (timeFormat.equals("12h")) {
                    // Times are epoch milliseconds shifted by the address utcOffset, so the row
                    // shows the address's local hour rather than the device's.
                    itemView.setTextViewText(R.id.tv_day_item_widget_hourly, DateFormatter.formatMillis(hourItem.time, utcOffset, "hh:mm a"));
                } else {
                    itemView.setTextViewText(R.id.tv_day_item_widget_hourly, DateFormatter.formatMillis(hourItem.time, utcOffset, "HH:mm"));
                }
            } else {
                itemView.setTextViewText(R.id.tv_day_item_widget_hourly, "--");
                itemView.setImageViewBitmap(R.id.iv_summary_item_widget_hourly, null);
                itemView.setTextViewText(R.id.tv_temp_max_item_widget_hourly, "--");
            }
        }
        // Every row, placeholder or not, gets a fill-in intent carrying the address name and id,
        // which is merged into the list's click template when tapped.
        Intent i = new Intent();
        i.putExtra("ADDRESS_NAME", addressName);
        i.putExtra("ADDRESS_ID", addressId);
        itemView.setOnClickFillInIntent(R.id.ll_item_widget_hourly, i);
        return itemView;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returns the last row built by getViewAt, which is null before the first row is built.
        return itemView;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position)  {
        // Ids are plain positions, which hasStableIds declares stable.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private DailyItem convertHour(DataHour dataHour) {
        DailyItem result = new DailyItem();
        result.icon = dataHour.getIcon();
        // Data times are in seconds, and multiplying by 1000L yields milliseconds as a long.
        result.time = dataHour.getTime() * 1000L;
        // An hour has a single temperature, so it fills both min and max. getViewAt shows only
        // maxTemp.
        result.minTemp = dataHour.getTemperature();
        result.maxTemp = dataHour.getTemperature();

        return result;
    }

    private void loadHours() {
        int addressPosition = WidgetStore.getWidgetAddressPosition(context, appWidgetId);
        Address address = navigator.resolveAddress(context, addressPosition, appWidgetId);

        // Cleared first, so a failed lookup never leaves rows from the previous address.
        hours.clear();
        List<DailyItem> hoursTemp = new ArrayList<>();
        if (address != null) {
            String addressId = ApplicationModules.getAddressId(address);
            // Switching to a different address starts again from the first page.
            if (!this.addressId.equals(addressId)) {
                this.pageIndex = 0;
            }
            this.addressId = addressId;
            WeatherEntity weatherData = ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(address));
            if(weatherData != null) {
                try {
                    // The offset is text in hours, e.g. "-5.5" gives -5.5 × 3600000 = -19800000
                    // ms. A bad value leaves the previous utcOffset.
                    this.utcOffset = (int) (Float.parseFloat(weatherData.getOffset()) * 60 * 60 * 1000f);
                } catch (NumberFormatException ex) {
                }
                addressName = address.getFormatted_address();

                // Add hours
                if((pageIndex-1)*5 >= weatherData.getHourly().getData().size()
                        || pageIndex*5 >= weatherData.getHourly().getData().size()) this.pageIndex = 0;

                // With n hours, a page starting at or past index n sends paging back to 0, so
                // repeated next-page taps wrap around to the first hours.
                int start = pageIndex*5;
                int end = (pageIndex+1)*5;
                // Near the end the window slides back so it still reaches the tail. Example: n =
                // 48 and page 9 give start 45 and end 50, so start becomes 45 - (50 - 47) = 42.
                if(end >= weatherData.getHourly().getData().size()) start = Math.max(0, start - (end - (weatherData.getHourly().getData().size() - 1)));
                // The loop includes end and keeps only indices below n - 1. So page 0 of 48 adds
                // indices 0 to 5 (six rows, five shown), and page 9 adds 42 to 46.
                for(int i = start; i <= end; i++) {
                    if(i < weatherData.getHourly().getData().size() - 1) {
                        hoursTemp.add(convertHour(weatherData.getHourly().getData().get(i)));
                    }
                }
            } else {
                fillPlaceholders();
            }
        } else {
            fillPlaceholders();
        }
        // hoursTemp stays empty on the placeholder paths, so this adds nothing there.
        hours.addAll(hoursTemp);
    }

    public void fillPlaceholders() {
        // Adds six nulls, which getViewAt draws as dashes. pageIndex goes back to 0 so paging
        // restarts once data appears.
        this.pageIndex = 0;
        for (int i = 0; i <= 5; i++) {
            hours.add(null);
        }
    }
}
