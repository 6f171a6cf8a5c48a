package com.zentara.todays.weather.forecast.radar.weather.listener;

/**
 * A screen that shows precipitation amounts; told by WeatherGlobals.precipitationHelper when the
 * precipitation unit changes.
 */
public interface PrecipitationUnitListener {
    /**
     * Called on each precipitation unit change, once per registration.
     */
    void refreshPrecipitation();
}
