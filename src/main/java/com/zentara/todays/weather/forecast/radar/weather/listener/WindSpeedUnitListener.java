package com.zentara.todays.weather.forecast.radar.weather.listener;

/**
 * A screen that shows wind speeds; told by WeatherGlobals.windSpeedHelper when the wind speed unit changes.
 */
public interface WindSpeedUnitListener {
    /**
     * Called on each wind speed unit change, once per registration.
     */
    void refreshWindSpeed();
}
