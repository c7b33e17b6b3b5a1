/*
 * Picks the widget background drawable for a weather icon name by matching the exact lowercase
 * strings in the switch.
 */
package com.selvovan.liveweatherradar.forecast.accurate.helpers;

import com.selvovan.liveweatherradar.R;

public class WidgetBackground {

    public static int getWidgetBackground(String icon) {

        // The default stays for a null icon and for any string no case matches, such as "Rain" or
        // "hail", because the switch is case-sensitive and has no default branch.
        int imgBackGround = R.drawable.default_bg_widget;

        // This check is needed because a switch on a null String throws NullPointerException.
        if (icon != null) {

            switch (icon) {

                case "clear-day":
                    imgBackGround = R.drawable.clear_day_widget_bg;
                    break;

                case "clear-night":
                    imgBackGround = R.drawable.clear_night_widget_bg;
                    break;

                case "rain":
                    imgBackGround = R.drawable.rain_widget_bg;
                    break;

                case "snow":
                    imgBackGround = R.drawable.snow_widget_bg;
                    break;

                case "sleet":
                    imgBackGround = R.drawable.sleet_widget_bg;
                    break;

                case "wind":
                    imgBackGround = R.drawable.wind_widget_bg;
                    break;

                case "fog":
                    imgBackGround = R.drawable.fog_widget_bg;
                    break;

                case "cloudy":
                    imgBackGround = R.drawable.cloudy_widget_bg;
                    break;

                case "partly-cloudy-day":
                    imgBackGround = R.drawable.partly_cloudy_day_widget_bg;
                    break;

                case "partly-cloudy-night":
                    imgBackGround = R.drawable.partly_cloudy_night_widget_bg;
                    break;

                // "night" is its own key, separate from "clear-night", with a different drawable.
                case "night":
                    imgBackGround = R.drawable.night_widget_bg;
                    break;
            }
        }
        return imgBackGround;
    }

}
