package com.selvovan.liveweatherradar.forecast.accurate.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Service chịu trách nhiệm cung cấp dữ liệu thời tiết theo giờ cho widget.
 */
public class WidgetHourlyService extends RemoteViewsService {

    /**
     * Called once per bound intent; each list gets its own factory built from that intent.
     */
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Khởi tạo một đối tượng factory để xây dựng dữ liệu cho widget dạng danh sách
        return new HourlyWidgetFactory(this, intent);
    }
}
