/*
 * Implements the older radar path. It lists the eleven selectable radar fields with their labels
 * and two icons each. It turns a field key into the map's field code and into a unit suffix taken
 * from stored user settings, then joins code, coordinates and suffix into an embed map address.
 * The RadarField constant names are the shared keys: getRadarTypes stores them in each RadarType,
 * and the other methods compare incoming fields against them. Building a map takes three calls in
 * order: field code, then unit suffix, then buildMapUrl.
 */
package com.selvovan.liveweatherradar.forecast.accurate.d.radar;

import android.content.Context;

import com.utility.SharedPreference;
import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.models.Precipitation;
import com.selvovan.liveweatherradar.forecast.accurate.models.WindSpeed;
import com.selvovan.liveweatherradar.forecast.accurate.models.radar.RadarType;

import java.util.ArrayList;
import java.util.List;

public class RadarUtils {

    /**
     * Maps an enum name to the lowercase code used in the map address; for example "WIND_GUST" or
     * "wind_gust" gives "wind_gust". TEMPERATURE is compared case-sensitively and all the others
     * ignore case. Any unmatched value falls back to "temperature", and a null field throws
     * NullPointerException on the first comparison.
     */
    public static String getFieldName(String field) {
        return field.equals(RadarField.TEMPERATURE.toString()) ? "temperature" :
                field.equalsIgnoreCase(RadarField.APPARENT_TEMPERATURE.toString()) ? "apparent_temperature" :
                        field.equalsIgnoreCase(RadarField.RADAR.toString()) ? "radar" :
                                field.equalsIgnoreCase(RadarField.PRECIPITATION_RATE.toString()) ? "precipitation_rate" :
                                        field.equalsIgnoreCase(RadarField.WIND_SPEED.toString()) ? "wind_speed" :
                                                field.equalsIgnoreCase(RadarField.WIND_GUST.toString()) ? "wind_gust" :
                                                        field.equalsIgnoreCase(RadarField.DEW_POINT.toString()) ? "dew_point" :
                                                                field.equalsIgnoreCase(RadarField.UV_INDEX.toString()) ? "uv_index" :
                                                                        field.equalsIgnoreCase(RadarField.SEA_LEVEL_PRESSURE.toString()) ? "sea_level_pressure" :
                                                                                field.equalsIgnoreCase(RadarField.OZONE.toString()) ? "ozone" :
                                                                                        field.equalsIgnoreCase(RadarField.EMOJI.toString()) ? "emoji" :
                                                                                                "temperature";
    }

    /**
     * Get extra info about radar.
     *
     * @param ctx The application context.
     * @return the radar info list.
     */
    public static List<RadarType> getRadarTypes(Context ctx) {
        // Each entry pairs a localized label with the enum name as its key, plus an inactive and
        // an active icon. The key is the string that getFieldName and getUnitSuffix compare
        // against.
        List<RadarType> radarTypes = new ArrayList<>();
        radarTypes.add(new RadarType(ctx.getString(R.string.lbl_temperature), RadarField.TEMPERATURE.toString(), R.drawable.ic_temperature_radar, R.drawable.ic_temperature_radar_active));
        radarTypes.add(new RadarType(ctx.getString(R.string.lbl_fell_live), RadarField.APPARENT_TEMPERATURE.toString(), R.drawable.ic_fell_like, R.drawable.ic_fell_like_active));
        radarTypes.add(new RadarType(ctx.getString(R.string.lbl_radar), RadarField.RADAR.toString(), R.drawable.ic_rain, R.drawable.ic_rain_active));
        // RADAR and PRECIPITATION_RATE share the rain icons and differ only in label and key.
        radarTypes.add(new RadarType(ctx.getString(R.string.lbl_forecast), RadarField.PRECIPITATION_RATE.toString(), R.drawable.ic_rain, R.drawable.ic_rain_active));
        radarTypes.add(new RadarType(ctx.getString(R.string.lbl_wind_speed), RadarField.WIND_SPEED.toString(), R.drawable.ic_wind, R.drawable.ic_wind_active));
        radarTypes.add(new RadarType(ctx.getString(R.string.lbl_wind_gust), RadarField.WIND_GUST.toString(), R.drawable.ic_wind_gusts, R.drawable.ic_wind_gusts_active));
        radarTypes.add(new RadarType(ctx.getString(R.string.lbl_dew_point), RadarField.DEW_POINT.toString(), R.drawable.ic_swell, R.drawable.ic_swell_active));
        radarTypes.add(new RadarType(ctx.getString(R.string.lbl_index_uv), RadarField.UV_INDEX.toString(), R.drawable.ic_uv_index, R.drawable.ic_uv_index_active));
        radarTypes.add(new RadarType(ctx.getString(R.string.lbl_msl_pressure), RadarField.SEA_LEVEL_PRESSURE.toString(), R.drawable.ic_perssure, R.drawable.ic_perssure_active));
        // replaceAll takes a regex, and the escaped colon matches a literal ':', so every colon is
        // removed from the ozone label.
        radarTypes.add(new RadarType(ctx.getString(R.string.lbl_ozone).replaceAll("\\:", ""), RadarField.OZONE.toString(), R.drawable.ic_ozone, R.drawable.ic_ozone_active));
        radarTypes.add(new RadarType(ctx.getString(R.string.lbl_emoji), RadarField.EMOJI.toString(), R.drawable.ic_low_cloud, R.drawable.ic_low_cloud_active));

        return radarTypes;
    }

    /**
     * Get suffix of the current unit corresponding to the selecting field.
     * <p>
     * base on:<br/>
     * * the stored precipitation unit for the radar and precipitation rate fields<br/>
     * * the stored wind speed unit for the wind speed and wind gust fields<br/>
     * * the temperature unit for the temperature fields<br/>
     * * "_hpa" for every other field
     *
     * @param context The application context.
     * @param field   The radar field.
     * @return the unit suffix.
     */
    public static String getUnitSuffix(Context context, String field) {
        String option;
        if (field.equalsIgnoreCase(RadarField.TEMPERATURE.toString()) ||
                field.equalsIgnoreCase(RadarField.APPARENT_TEMPERATURE.toString())) {


            // Both temperature fields follow the same Fahrenheit setting; true gives "_f", false
            // gives "_c".
            option = WeatherUtils.isFahrenheit(context) ? "_f" : "_c";
        } else if (field.equalsIgnoreCase(RadarField.WIND_SPEED.toString()) ||
                field.equalsIgnoreCase(RadarField.WIND_GUST.toString())) {
            // A missing setting defaults to the km/h value. Only a stored value equal to the Mph
            // name, ignoring case, yields "_mph"; anything else yields "_kmph".
            String unit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
            option = unit.equalsIgnoreCase(WindSpeed.Mph.toString()) ? "_mph" : "_kmph";
        } else if (field.equalsIgnoreCase(RadarField.RADAR.toString()) ||
                field.equalsIgnoreCase(RadarField.PRECIPITATION_RATE.toString())) {
            // Here the test runs the other way: the mm default, or a stored value equal to it,
            // yields "_mmph", and every other stored value yields "_inph".
            String unit = SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());
            option = unit.equalsIgnoreCase(Precipitation.mm.toString()) ? "_mmph" : "_inph";
        } else {
            option = "_hpa";
        }

        return option;
    }

    /**
     * Package-private; the toString of each constant, which is its name, is the field key compared
     * throughout this class.
     */
    enum RadarField {
        TEMPERATURE, APPARENT_TEMPERATURE, RADAR, PRECIPITATION_RATE, WIND_SPEED, WIND_GUST, DEW_POINT, UV_INDEX, SEA_LEVEL_PRESSURE, OZONE, EMOJI
    }

    public static String buildMapUrl(String field, double latitude, double longitude, String unit) {
        StringBuilder builder = new StringBuilder();
        builder.append("https://maps.darksky.net/");
        try {

            builder.append("@")
                    .append(field);
            builder.append(",")
                    .append(latitude);
            builder.append(",")
                    .append(longitude);

            builder.append(",").append("7.js");
            // Embed mode with time and field controls hidden is fixed; only the field and units
            // vary between calls.
            builder.append("?embed=true&timeControl=false&fieldControl=false");

            builder.append("&defaultField=")
                    .append(field);


            builder.append("&defaultUnits=")
                    .append(unit);

        } catch (Exception e) {
        }


        return builder.toString().trim();
    }

}
