/*
 * Holds app-wide mutable static state shared across screens: ad view slots, one fade animation, a
 * counter, one instance of each weather display helper, fragment tag names, a pending message, a
 * feedback contact and a refresh flag.
 */
package com.zentara.todays.weather.forecast.radar.weather;

import android.view.animation.AlphaAnimation;

import com.zentara.todays.weather.forecast.radar.weather.component.BackgroundHelper;
import com.zentara.todays.weather.forecast.radar.weather.component.DayHelper;
import com.zentara.todays.weather.forecast.radar.weather.component.PrecipitationHelper;
import com.zentara.todays.weather.forecast.radar.weather.component.PressureHelper;
import com.zentara.todays.weather.forecast.radar.weather.component.TemperatureHelper;
import com.zentara.todays.weather.forecast.radar.weather.component.WindSpeedHelper;

public class WeatherGlobals {

    /**
     * These ad view slots start as null, and nothing in this class assigns them.
     */
    public static com.google.android.gms.ads.AdView pageBanner;
    public static com.google.android.gms.ads.AdView dialogBanner;
    public static com.google.android.gms.ads.AdView defaultBanner;
    public static com.google.android.gms.ads.AdView interstitialAdFourth;

    /**
     * A single animation instance fading alpha from 1.0 to 0.2. Changing its settings affects
     * every view that uses it.
     */
    public static final AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.2f);

    public static int counter = 0;

    /**
     * Each helper is created once when the class loads and is shared by all callers, never
     * recreated.
     */
    public static DayHelper dayHelper = new DayHelper();
    public static TemperatureHelper temperatureHelper = new TemperatureHelper();
    public static WindSpeedHelper windSpeedHelper = new WindSpeedHelper();
    public static PressureHelper pressureHelper = new PressureHelper();
    public static BackgroundHelper backgroundHelper = new BackgroundHelper();
    public static PrecipitationHelper precipitationHelper = new PrecipitationHelper();

    public static String dayFragmentTag = "WeatherListDayFragment";
    public static String hourFragmentTag = "WeatherListHourFragment";

    public static String pendingMessage = "";
    public static String feedbackEmail = "contact@weatherapp.example";

    /**
     * A plain static flag, not volatile and without locking.
     */
    public static boolean isRefreshing = false;

    public WeatherGlobals() {
    }
}
