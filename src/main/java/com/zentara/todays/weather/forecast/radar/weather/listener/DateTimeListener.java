package com.zentara.todays.weather.forecast.radar.weather.listener;

/**
 * A screen that shows times and dates; told by WeatherGlobals.dayHelper when the time format or the
 * date format changes, and on every minute tick.
 */
public interface DateTimeListener {
    void refreshSunTimes();

    void refreshDate();

    /**
     * Also called on every minute tick, so keep it quick.
     */
    void updateTimeText();
}
