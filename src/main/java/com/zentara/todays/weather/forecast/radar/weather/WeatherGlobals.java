package com.zentara.todays.weather.forecast.radar.weather;

import android.view.animation.AlphaAnimation;

import com.zentara.todays.weather.forecast.radar.weather.component.base.WeatherBaseView;
import com.zentara.todays.weather.forecast.radar.weather.component.day.DayUpdateListener;
import com.zentara.todays.weather.forecast.radar.weather.component.event.WeatherEventView;
import com.zentara.todays.weather.forecast.radar.weather.component.forecast.ForecastUpdateListener;
import com.zentara.todays.weather.forecast.radar.weather.component.radar.RadarUpdateListener;
import com.zentara.todays.weather.forecast.radar.weather.component.summary.SummaryUpdateListener;

/**
 * App-wide mutable state shared through static fields. It is not synchronized, so it should be
 * touched only from the main thread.
 */
public class WeatherGlobals {

    public static com.google.android.gms.ads.AdView interstitialAdMain;
    public static com.google.android.gms.ads.AdView interstitialAdSecondary;
    public static com.google.android.gms.ads.AdView interstitialAdThird;
    public static com.google.android.gms.ads.AdView interstitialAdFourth;

    /**
     * A single shared animation that fades from full opacity to 20%.
     */
    public static final AlphaAnimation fadeAnimation = new AlphaAnimation(1.0f, 0.2f);

    /**
     * A global counter with no reset shown.
     */
    public static int counter = 0;

    public static DayUpdateListener dayHelper = new DayUpdateListener();
    public static WeatherEventView temperatureHelper = new WeatherEventView();
    public static WeatherBaseView windSpeedHelper = new WeatherBaseView();
    public static RadarUpdateListener pressureHelper = new RadarUpdateListener();
    public static ForecastUpdateListener backgroundHelper = new ForecastUpdateListener();
    public static SummaryUpdateListener precipitationHelper = new SummaryUpdateListener();

    public static String dayFragmentTag = "WeatherListDayFragment";
    public static String hourFragmentTag = "WeatherListHourFragment";

    public static String pendingMessage = "";
    public static String feedbackEmail = "contact@weatherapp.example";

    /**
     * A shared flag meant to show that a refresh is in progress; nothing shown here resets it.
     */
    public static boolean isRefreshing = false;

    public WeatherGlobals() {
    }
}
