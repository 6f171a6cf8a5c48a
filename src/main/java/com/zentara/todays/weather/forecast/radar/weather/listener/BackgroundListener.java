package com.zentara.todays.weather.forecast.radar.weather.listener;

/**
 * A screen that shows a weather background; told by WeatherGlobals.backgroundHelper when the
 * hide-background setting changes.
 */
public interface BackgroundListener {
    /**
     * Called on each hide-background change, once per registration.
     */
    void refreshBackground();
}
