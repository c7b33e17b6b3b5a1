/*
 * Routes radar requests to one of two implementations picked by the static flag useNewRadar:
 * RadarHelper when it is true, RadarUtils otherwise. The type list and the map builder both read
 * the same flag, so changing it switches both together.
 */
package com.selvovan.liveweatherradar.forecast.accurate.d.radar;

import android.content.Context;

import com.selvovan.liveweatherradar.forecast.accurate.models.radar.RadarType;

import java.util.List;

public class RadarFacade {
    /**
     * Mutable global switch read on every call. Keep it unchanged between fetching the type list
     * and building a map, so the field keys come from the same implementation that consumes them.
     */
    public static boolean useNewRadar = true;

    public static List<RadarType> getRadarTypes(Context ctx) {
        List<RadarType> result;
        if (useNewRadar) {
            result = RadarHelper.getRadarTypes(ctx);
        } else {
            result = RadarUtils.getRadarTypes(ctx);
        }

        return result;
    }

    public static String buildMapUrl(Context context, String field, double latitude, double longitude) {

        String code;
        String unit;
        if (useNewRadar) {
            code = RadarHelper.toOverlayCode(field);
            unit = RadarHelper.getUnitLabel(context, field);
            return RadarHelper.buildWindyHtml(code, latitude, longitude, unit);

        } else {
            code = RadarUtils.getFieldName(field);
            unit = RadarUtils.getUnitSuffix(context, field);
        }

        return RadarUtils.buildMapUrl(code, latitude, longitude, unit);
    }
}
