/*
 * Hands each list-widget request a WidgetTransparentListFactory built from this service and the
 * request intent.
 */
package com.selvovan.liveweatherradar.forecast.accurate.widgets.transparent;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WidgetTransparentDailyService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetTransparentListFactory(this, intent);
    }
}
