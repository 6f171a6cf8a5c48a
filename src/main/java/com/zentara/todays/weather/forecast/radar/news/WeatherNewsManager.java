package com.zentara.todays.weather.forecast.radar.news;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.zentara.todays.weather.forecast.radar.models.Event;
import com.utility.UtilsLib;

import org.greenrobot.eventbus.EventBus;

/**
 * The daily weather news switch and its bookkeeping, kept in one preference file: whether news is
 * on (on by default), the day it was last shown, the last time the app was opened, and how often
 * the turn-off link has been shown.
 */
public class WeatherNewsManager {
    private static final String PREFS_NAME = "WEATHER_NEWS_PREFS";
    private static final String KEY_ENABLED = "KEY_WEATHER_NEWS_ENABLED";
    private static final String KEY_SHOWN_DAY = "KEY_WEATHER_NEWS_SHOWN_DAY";
    private static final String KEY_LAST_CHECK_TIME = "KEY_WEATHER_NEWS_LAST_CHECK_TIME";
    private static final String KEY_TURN_OFF_COUNT = "KEY_WEATHER_NEWS_TURN_OFF_COUNT";
    /**
     * The turn-off link is offered on the first this-many showings.
     */
    private static final int TURN_OFF_COUNT_LIMIT = 3;
    /**
     * Null until the first startScreenService. After that one instance stays registered for the
     * life of the process.
     */
    private static ScreenStateReceiver screenStateReceiver;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String today() {
        // Eight digits (year, month, day). A new calendar day gives a different string, which is
        // what shouldShowWeatherNews compares against.
        return UtilsLib.getDateTime(System.currentTimeMillis(), "yyyyMMdd");
    }

    public static boolean isWeatherNewsEnabled(Context context) {
        return prefs(context).getBoolean(KEY_ENABLED, true);
    }

    /**
     * Turning news on also starts listening for screen-on; every change is posted so the drawer's
     * toggle follows it.
     */
    public static void setWeatherNewsEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
        // Turning news off leaves the receiver registered. Only the stored flag changes.
        if (enabled) {
            startScreenService(context);
        }
        // Posted for both on and off.
        EventBus.getDefault().post(Event.WEATHER_NEWS_STATUS_CHANGED);
    }

    public static void markShownToday(Context context) {
        prefs(context).edit().putString(KEY_SHOWN_DAY, today()).apply();
    }

    public static void saveLastCheckTime(Context context) {
        prefs(context).edit().putLong(KEY_LAST_CHECK_TIME, System.currentTimeMillis()).apply();
    }

    public static void incrementTurnOffCount(Context context) {
        // Reads and writes the stored value, starting from 0 when none is stored.
        prefs(context).edit().putInt(KEY_TURN_OFF_COUNT, prefs(context).getInt(KEY_TURN_OFF_COUNT, 0) + 1).apply();
    }

    public static boolean isTurnOffCountBelowLimit(Context context) {
        // Counts 0, 1 and 2 pass, so the link is offered three times.
        return prefs(context).getInt(KEY_TURN_OFF_COUNT, 0) < TURN_OFF_COUNT_LIMIT;
    }

    /**
     * News shows once a day while it is on.
     */
    public static boolean shouldShowWeatherNews(Context context) {
        // The shown-day default is "", which never equals today, so news shows on the first day it
        // is on.
        return isWeatherNewsEnabled(context) && !today().equals(prefs(context).getString(KEY_SHOWN_DAY, ""));
    }

    /**
     * Screen-on reaches only receivers registered at run time, so ScreenStateReceiver is
     * registered here, once per process, on the application context.
     */
    public static synchronized void startScreenService(Context context) {
        // synchronized together with the null check, so only the first call registers and
        // screen-on is never delivered twice.
        if (screenStateReceiver == null) {
            screenStateReceiver = new ScreenStateReceiver();
            // Registered on the application context, so the registration does not depend on the
            // caller's lifetime.
            context.getApplicationContext().registerReceiver(screenStateReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        }
    }
}
