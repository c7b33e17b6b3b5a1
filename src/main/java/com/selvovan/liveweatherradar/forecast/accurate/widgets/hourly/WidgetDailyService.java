/*
 * Supplies a widget's daily forecast list by handing each request intent to a new
 * DailyWidgetFactory bound to this service.
 */
package com.selvovan.liveweatherradar.forecast.accurate.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetDailyService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new DailyWidgetFactory(this, intent);
    }
}
