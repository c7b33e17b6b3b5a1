// Stand-in for the private app-rating helper: init() only counts app launches in the default
// SharedPreferences; it shows no prompt and no ads (rating is offered through RateDialogActivity).
package com.tohsoft.lib;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;

public class AppRate {

    private static final String KEY_LAUNCH_COUNT = "com.tohsoft.lib.APP_RATE_LAUNCH_COUNT";

    public static void init(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit().putInt(KEY_LAUNCH_COUNT, prefs.getInt(KEY_LAUNCH_COUNT, 0) + 1).apply();
    }
}
