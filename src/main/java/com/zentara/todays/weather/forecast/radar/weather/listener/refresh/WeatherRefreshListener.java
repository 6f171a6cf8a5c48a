package com.zentara.todays.weather.forecast.radar.weather.listener.refresh;

/**
 * A screen that shows a weather background; told by WeatherGlobals.backgroundHelper when the
 * hide-background setting changes.
 */
public interface WeatherRefreshListener {
    void refreshBackground();
}
