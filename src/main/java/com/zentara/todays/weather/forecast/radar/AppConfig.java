package com.zentara.todays.weather.forecast.radar;

/**
 * Build flags.
 */
public class AppConfig {
    /**
     * Static and not final, so code can change these flags at run time and later reads see the new
     * value.
     */
    public static boolean DEBUG = false;
    public static boolean SHOW_ADS = true;
    public static boolean USE_TEST_ADS = false;
    /**
     * This build is the free app.
     */
    public static boolean isProVersion = false;
    /**
     * false: weather data lives in PreferenceHelper's own store, not in the default preferences.
     */
    public static boolean useSharedPref = false;
}
