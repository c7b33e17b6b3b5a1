package com.selvovan.liveweatherradar.forecast.accurate.weather.registry;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the activities that are created and not yet destroyed.
 */
public final class ActivityRegistry {

    private static final List<Activity> activities = new ArrayList<>();

    private ActivityRegistry() {
    }

    public static void register(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public static void unregister(Activity activity) {
        activities.remove(activity);
    }
}
