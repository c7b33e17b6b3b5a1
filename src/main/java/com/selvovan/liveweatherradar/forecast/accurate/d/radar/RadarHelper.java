/*
 * Maps radar layer names to map overlay codes, unit labels and display titles, and builds the HTML
 * page and script that show a Windy map. A layer travels as the string form of a RadarLayer
 * constant: toOverlayCode turns it into the overlay code, getUnitLabel picks the metric from
 * stored unit preferences, and both feed buildWindyHtml for the first page load or
 * buildOverlayScript to switch overlays on a page already loaded. getRadarTypes and getRadarTitle
 * give the localized labels and icons for the same layers.
 */
package com.selvovan.liveweatherradar.forecast.accurate.d.radar;

import android.content.Context;

import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.selvovan.liveweatherradar.R;
import com.selvovan.liveweatherradar.forecast.accurate.helpers.WeatherUtils;
import com.selvovan.liveweatherradar.forecast.accurate.models.Pressure;
import com.selvovan.liveweatherradar.forecast.accurate.models.WindSpeed;
import com.selvovan.liveweatherradar.forecast.accurate.models.radar.RadarType;

import java.util.ArrayList;
import java.util.List;

public class RadarHelper {

    /**
     * Pixel size of the map container written into the page CSS; these fields are public and
     * mutable and are read each time buildWindyHtml runs, so they must be set before the page is
     * built.
     */
    public static int mapWidth = 360;
    public static int mapHeight = 560;

    /**
     * WIND is matched case-sensitively while the other layers ignore case, and any unknown name
     * falls back to "temp". For example "clouds" gives "clouds" and "HUMIDITY" gives "rh".
     */
    public static String toOverlayCode(String radarType){

        return radarType.equals(RadarLayer.WIND.toString())?  "wind" :
                radarType.equalsIgnoreCase(RadarLayer.RAIN_SNOW.toString())? "rain" :
                        radarType.equalsIgnoreCase(RadarLayer.TEMPERATURE.toString())? "temp" :
                                radarType.equalsIgnoreCase(RadarLayer.CLOUDS.toString())? "clouds" :
                                        radarType.equalsIgnoreCase(RadarLayer.HUMIDITY.toString())? "rh" :
                                                radarType.equalsIgnoreCase(RadarLayer.PRESSURE.toString())? "pressure" :
                                                        radarType.equalsIgnoreCase(RadarLayer.WAVES.toString())? "waves" :
                                                                radarType.equalsIgnoreCase(RadarLayer.CURRENTS.toString())? "currents" : "temp";
    }

    /**
     * Types not handled below (rain, humidity, currents, wind with an unknown name) end at the
     * "hPa" fallback. For example PRESSURE with the stored unit "inHg" gives "inHg", and
     * TEMPERATURE gives "°F" only when WeatherUtils reports Fahrenheit.
     */
    public static String getUnitLabel(Context context, String radarType) {

        if(radarType.equalsIgnoreCase(RadarLayer.TEMPERATURE.toString())){
            return WeatherUtils.isFahrenheit(context) ? "°F" : "°C";
        }
        else if (radarType.equalsIgnoreCase(RadarLayer.WIND.toString())) {
            // Any stored value other than the Mph name, including a missing preference, gives
            // "km/h".
            String unit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());

            return unit.equalsIgnoreCase(WindSpeed.Mph.toString())?  "mph" : "km/h";
        }

        else if (radarType.equalsIgnoreCase(RadarLayer.PRESSURE.toString())) {
            String unit = SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString());

            // The map has no mbar metric; mbar, the default, and hPa are the same size and give "hPa".
            return unit.equalsIgnoreCase(Pressure.mmHg.toString())?  "mmHg" :
                    unit.equalsIgnoreCase(Pressure.inHg.toString())?  "inHg" : "hPa";
        }

        else if (radarType.equalsIgnoreCase(RadarLayer.CLOUDS.toString())) {
            // The clouds and waves labels follow the wind speed preference: Mph picks the imperial
            // label and every other value picks the metric one.
            String unit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());

            return unit.equalsIgnoreCase(WindSpeed.Mph.toString())?  "in" : "mm";
        }

        else if (radarType.equalsIgnoreCase(RadarLayer.WAVES.toString())) {
            String unit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());

            return unit.equalsIgnoreCase(WindSpeed.Mph.toString())?  "ft" : "m";
        }

        return "hPa";
    }

    /**
     * The toString form of each constant is the radarType string that the methods above compare
     * against and that getRadarTypes stores in each RadarType.
     */
    public enum RadarLayer {
        WIND,
        RAIN_SNOW,
        TEMPERATURE,
        CLOUDS,
        HUMIDITY,
        PRESSURE,
        WAVES,
        CURRENTS
    }

    /**
     * The list is rebuilt on each call in a fixed order, with a normal and an active icon for each
     * layer. The wind and humidity labels have any colons removed so they read as titles.
     */
    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> radarTypes = new ArrayList<>();
        radarTypes.add(new RadarType(context.getString(R.string.wind).replaceAll("\\:",""), RadarLayer.WIND.toString(), R.drawable.ic_wind, R.drawable.ic_wind_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_rain_snow), RadarLayer.RAIN_SNOW.toString(), R.drawable.ic_rain, R.drawable.ic_rain_active));
        radarTypes.add(new RadarType(context.getString(R.string.settings_temperature), RadarLayer.TEMPERATURE.toString(), R.drawable.ic_temperature_radar, R.drawable.ic_temperature_radar_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_clouds), RadarLayer.CLOUDS.toString(), R.drawable.ic_clouds_radar, R.drawable.ic_clouds_radar_active));
        radarTypes.add(new RadarType(context.getString(R.string.details_weather_humidity).replaceAll("\\:",""), RadarLayer.HUMIDITY.toString(), R.drawable.ic_humidity, R.drawable.ic_humidity_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_pressure), RadarLayer.PRESSURE.toString(), R.drawable.ic_perssure, R.drawable.ic_perssure_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_waves), RadarLayer.WAVES.toString(), R.drawable.ic_waves, R.drawable.ic_waves_active));
        radarTypes.add(new RadarType(context.getString(R.string.lbl_currents), RadarLayer.CURRENTS.toString(), R.drawable.ic_currents, R.drawable.ic_currents_active));

        return radarTypes;
    }

    /**
     * Gives the same labels getRadarTypes uses, including the colon stripping, and returns an
     * empty string for a name that matches no layer.
     */
    public static String getRadarTitle(Context context, String radarType){

        return radarType.equals(RadarLayer.WIND.toString())?  context.getString(R.string.wind).replaceAll("\\:","") :
                radarType.equalsIgnoreCase(RadarLayer.RAIN_SNOW.toString())? context.getString(R.string.lbl_rain_snow) :
                        radarType.equalsIgnoreCase(RadarLayer.TEMPERATURE.toString())? context.getString(R.string.settings_temperature) :
                                radarType.equalsIgnoreCase(RadarLayer.CLOUDS.toString())? context.getString(R.string.lbl_clouds) :
                                        radarType.equalsIgnoreCase(RadarLayer.HUMIDITY.toString())? context.getString(R.string.details_weather_humidity).replaceAll("\\:","") :
                                                radarType.equalsIgnoreCase(RadarLayer.PRESSURE.toString())? context.getString(R.string.lbl_pressure) :
                                                        radarType.equalsIgnoreCase(RadarLayer.WAVES.toString())? context.getString(R.string.lbl_waves) :
                                                                radarType.equalsIgnoreCase(RadarLayer.CURRENTS.toString())? context.getString(R.string.lbl_currents) : "";

    }

    /**
     * overlayCode is an overlay code from toOverlayCode, not a RadarLayer name. It is spliced
     * unescaped into both a JavaScript string and a property path, so it must be a plain
     * identifier.
     */
    public static String buildWindyHtml(String overlayCode, double lat, double lon, String unit) {

        // Logs the overlay code on every build.
        DebugLog.loge("radar_type: " + overlayCode);

        // Humidity is shown at the "550h" level and every other overlay at the surface level.
        String level = overlayCode.equals("rh") ? "550h" : "surface";
        
        // The negative margins offset the browser's default body margin so the map fills the view.
        // The async boot script at the end reads windytyInit for the start position and zoom and
        // calls windytyMain, which selects the overlay, its metric and the level.
        return "<html>\n" +
                "  <head>\n" +
                "    <script src=\"https://cdnjs.cloudflare.com/ajax/libs/leaflet/0.7.7/leaflet.js\"></script>\n" +
                "    <style type=\"text/css\">\n" +
                "      #windyty {    height: " + mapHeight + "px; width: " + mapWidth + "px; \n" +
                "                    margin-left: -8px; margin-right: 8px;\n" +
                "                    position: relative;\n" +
                "                    margin-top: -8px; }\n" +
                "    </style>\n" +
                "  </head>\n" +
                "  <body>\n" +
                "    <div id=\"windyty\"></div>\n" +
                "    \n" +
                "    <script type=\"text/javascript\">\n" +
                "          \n" +
                "      var windytyInit = {\n" +
                "        key: 'YOUR_WINDY_API_KEY',\n" +
                "        lat: " + lat + ", lon: " + lon + ", zoom: 7,\n" +
                "      }  \n" +
                "\n" +
                "      function windytyMain(map) {\n" +
                "\t  \n" +
                "\t\tW.setOverlay('" + overlayCode + "');\n" +
                "\t\tW.overlays." + overlayCode + ".setMetric('" + unit + "');\n" +
                "\t\tW.setLevel('" + level + "');\n" +
                "        \n" +
                "      }\n" +
                "    </script>\n" +
                "    \n" +
                "\n" +
                "    <script async defer src=\"https://api.windytv.com/v2.3/boot.js\"></script> \n" +
                "  </body>\n" +
                "</html>";
    }

    /**
     * Sets only the overlay and its metric; the level is not set, so whatever level the page last
     * set stays in effect when switching overlays.
     */
    public static String buildOverlayScript(String overlayCode, String unit) {
        return "W.setOverlay('" + overlayCode + "');\n" +
        "W.overlays." + overlayCode + ".setMetric('" + unit + "');\n";
    }
}
