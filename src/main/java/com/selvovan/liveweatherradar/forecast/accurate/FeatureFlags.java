/*
 * Static switches for ads, analytics and debug mode, each parsed once from a fixed string.
 */
package com.selvovan.liveweatherradar.forecast.accurate;


public final class FeatureFlags {

    //feature flags
    public static final boolean enableAds = Boolean.parseBoolean("true");
    public static final boolean enableAnalytics = Boolean.parseBoolean("true");
    public static final boolean enableDebugMode = Boolean.parseBoolean("false");
}
