package com.zentara.todays.weather.forecast.radar.weather.listener;

/**
 * A screen that shows temperatures; told by WeatherGlobals.temperatureHelper when the temperature unit changes.
 */
public interface TemperatureUnitListener {
    /**
     * Called on each temperature unit change, once per registration.
     */
    void refreshUnits();
}
