package com.selvovan.liveweatherradar.forecast.accurate.weather;

import com.google.android.gms.ads.AdView;
import com.selvovan.liveweatherradar.forecast.accurate.weather.callbacks.state.StateListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * App-wide static state: shared ad views, feedback and exit settings, list types, and the
 * registries that pass settings changes on to the registered screens (StateListener).
 */
public final class FeedbackConfig {

    public static final String FEEDBACK_EMAIL = "feedback@example.com";
    /**
     * Starts as FEEDBACK_EMAIL and can be reassigned, since it is a public non-final field.
     */
    public static String feedbackEmail = FEEDBACK_EMAIL;
    public static String appName = "Live Weather Radar";
    public static String exitAdUnitId = "ca-app-pub-3940256099942544/6300978111";

    /** Row type of WeatherDetailsAdapter; TYPE_* are the same values as VIEW_TYPE_*. */
    public static final String VIEW_TYPE_DAILY = "TYPE_DAILY";
    public static final String VIEW_TYPE_HOURLY = "TYPE_HOURLY";
    public static final String TYPE_DAILY = VIEW_TYPE_DAILY;
    public static final String TYPE_HOURLY = VIEW_TYPE_HOURLY;

    public static int viewCount;
    public static boolean lockPromptShown;

    /** Shared banners; null until created, and AdHelper.attachAdView hides its container for null. */
    public static AdView topBannerView;
    public static AdView middleBannerView;
    public static AdView bottomBannerView;
    public static AdView bannerAdView;
    public static AdView bannerAd;
    public static AdView BANNER_BOTTOM;
    public static AdView ADS_PLACEMENT_MAIN;
    public static AdView NATIVE_PLACEMENT_HOME;

    /** A unit or format setting was saved. */
    public interface SettingListener {
        void onSettingChanged();

        default void onTimeFormatChanged() {
        }
    }

    /**
     * A temperature change goes through EventBusRegistry, not ThemeListener, so
     * onDisplaySettingsChanged is not called for it.
     */
    public static SettingListener temperatureListener = () -> EventBusRegistry.notifyChanged();

    /**
     * A date format change calls refreshDate and then onDisplaySettingsChanged. A time format
     * change calls onTimeFormatChanged and then updateTime on the clock listeners.
     */
    public static SettingListener dateTimeListener = new SettingListener() {
        @Override
        public void onSettingChanged() {
            ThemeListener.notifyDisplayChanged(StateListener::refreshDate);
        }

        @Override
        public void onTimeFormatChanged() {
            IconCache.notifyChanged();
        }
    };

    public static SettingListener windSpeedListener =
            () -> ThemeListener.notifyDisplayChanged(StateListener::refreshWind);

    public static SettingListener pressureListener =
            () -> ThemeListener.notifyDisplayChanged(StateListener::refreshPressure);

    public static SettingListener precipitationListener =
            () -> ThemeListener.notifyDisplayChanged(StateListener::refreshPrecipitation);

    private FeedbackConfig() {
    }

    private interface Action {
        void run(StateListener listener);
    }

    /** Registered objects, held weakly; only StateListener members receive calls. */
    private static final class ListenerSet {
        /**
         * Held weakly. A screen that never unregisters is dropped only once collected, and keeps
         * receiving calls until then. Registering the same object twice keeps one entry.
         */
        private final Set<Object> members = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());

        void add(Object member) {
            members.add(member);
        }

        void remove(Object member) {
            members.remove(member);
        }

        /**
         * Objects that do not implement StateListener can be registered but are never called.
         */
        void forEach(Action action) {
            // A copy, so a listener may register or unregister while being called.
            for (Object member : new ArrayList<>(members)) {
                if (member instanceof StateListener) {
                    action.run((StateListener) member);
                }
            }
        }
    }

    /** Temperature-unit listeners. */
    public static final class EventBusRegistry {
        private static final ListenerSet listeners = new ListenerSet();

        private EventBusRegistry() {
        }

        public static void register(Object subscriber) {
            listeners.add(subscriber);
        }

        public static void unregister(Object subscriber) {
            listeners.remove(subscriber);
        }

        /** The temperature unit changed. */
        public static void notifyChanged() {
            listeners.forEach(StateListener::onTemperatureUnitChanged);
        }

        /** The units were set again (first-run settings): same as a unit change. */
        public static void reset() {
            notifyChanged();
        }
    }

    /** Listeners told to redraw the forecast with the saved display units when the cache is cleared. */
    public static final class ForecastCache {
        private static final ListenerSet listeners = new ListenerSet();

        private ForecastCache() {
        }

        public static void register(Object listener) {
            listeners.add(listener);
        }

        public static void unregister(Object listener) {
            listeners.remove(listener);
        }

        /**
         * Each listener gets the four refreshes and then exactly one onDisplaySettingsChanged.
         */
        public static void clear() {
            listeners.forEach(l -> {
                l.refreshDate();
                l.refreshWind();
                l.refreshPressure();
                l.refreshPrecipitation();
                l.onDisplaySettingsChanged();
            });
        }
    }

    /** Clock listeners: clear() on every minute tick, notifyChanged() when the time format changes. */
    public static final class IconCache {
        private static final ListenerSet listeners = new ListenerSet();

        private IconCache() {
        }

        public static void register(Object listener) {
            listeners.add(listener);
        }

        public static void unregister(Object listener) {
            listeners.remove(listener);
        }

        /**
         * Calls only updateTime. Nothing is removed from the registry.
         */
        public static void clear() {
            listeners.forEach(StateListener::updateTime);
        }

        public static void notifyChanged() {
            listeners.forEach(l -> {
                l.onTimeFormatChanged();
                l.updateTime();
            });
        }
    }

    /** Network state listeners. */
    public static final class ConnectivityMonitor {
        /**
         * This class offers no way to notify these listeners. Registered members are only added
         * and removed here.
         */
        private static final ListenerSet listeners = new ListenerSet();

        private ConnectivityMonitor() {
        }

        public static void register(Object listener) {
            listeners.add(listener);
        }

        public static void unregister(Object listener) {
            listeners.remove(listener);
        }
    }

    /** Background image listeners. */
    public static final class ForecastScheduler {
        private static final ListenerSet listeners = new ListenerSet();

        private ForecastScheduler() {
        }

        public static void register(Object listener) {
            listeners.add(listener);
        }

        public static void unregister(Object listener) {
            listeners.remove(listener);
        }

        /** The background image setting changed. */
        public static void notifyChanged() {
            listeners.forEach(StateListener::onBackgroundChanged);
        }
    }

    /** Display-setting listeners (date format, wind, pressure and precipitation units). */
    public static final class ThemeListener {
        private static final ListenerSet listeners = new ListenerSet();

        private ThemeListener() {
        }

        public static void register(Object listener) {
            listeners.add(listener);
        }

        public static void unregister(Object listener) {
            listeners.remove(listener);
        }

        /**
         * For each listener, action runs first and onDisplaySettingsChanged second.
         * Package-private, so only the listeners in this file call it.
         */
        static void notifyDisplayChanged(Action action) {
            listeners.forEach(l -> {
                action.run(l);
                l.onDisplaySettingsChanged();
            });
        }
    }
}
