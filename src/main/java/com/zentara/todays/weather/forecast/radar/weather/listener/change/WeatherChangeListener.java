package com.zentara.todays.weather.forecast.radar.weather.listener.change;

/**
 * A screen that shows pressures; told by WeatherGlobals.pressureHelper when the pressure unit changes.
 */
public interface WeatherChangeListener {
    void refreshPressure();
}
