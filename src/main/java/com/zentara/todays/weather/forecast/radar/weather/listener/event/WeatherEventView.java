package com.zentara.todays.weather.forecast.radar.weather.listener.event;

/**
 * A screen that shows temperatures; told by WeatherGlobals.temperatureHelper when the temperature unit changes.
 */
public interface WeatherEventView {
    void refreshUnits();
}
