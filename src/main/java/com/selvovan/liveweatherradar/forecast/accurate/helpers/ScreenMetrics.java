/*
 * Reads screen facts for layout. It gives width and height in pixels from the default display, and
 * a full height that on newer platforms includes system decorations. It also reports whether the
 * system config shows a navigation bar and the status bar height from the framework's dimension
 * resource. Every method that takes a Context returns 0 for null.
 */
package com.selvovan.liveweatherradar.forecast.accurate.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class ScreenMetrics {
    public static int getScreenWidth(Context context) {
        if (context == null) {
            return 0;
        }
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // getMetrics reports the size available to the app, which can leave out areas such as a
        // navigation bar, and it follows the current rotation.
        d.getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * getScreenHeight
     *
     * @param context
     * @return height of screen in pixels
     */
    public static int getScreenHeight(Context context) {
        if (context == null) {
            return 0;
        }
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * getRealScreenHeight
     *
     * @param context
     * @return full height of the screen in pixels, on API 17+ taken from the real display metrics
     */
    public static int getRealScreenHeight(Context context) {
        if (context == null) {
            return 0;
        }
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Display d = w.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();

        d.getMetrics(metrics);

        // From API 17, getRealMetrics overwrites the same object with the full display size; older
        // versions keep the getMetrics value.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            d.getRealMetrics(metrics);
        }

        return metrics.heightPixels;
    }

    public static boolean hasNavigationBar(Resources resources) {
        // Looks up a framework boolean by name. An id of 0 means the resource does not exist on
        // this device, which is treated as no bar.
        final int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            return resources.getBoolean(id);
        } else {
            return false;
        }
    }


    public static int getStatusBarHeight(Context context) {
        if (context == null) {
            return 0;
        }
        int result = 0;
        // Uses the same name lookup for the status bar dimension; a missing resource leaves the
        // result at 0.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
