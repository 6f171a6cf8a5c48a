package com.zentara.todays.weather.forecast.radar.weather.listener;

/**
 * A screen that shows pressures; told by WeatherGlobals.pressureHelper when the pressure unit changes.
 */
public interface PressureUnitListener {
    /**
     * Called on each pressure unit change, once per registration.
     */
    void refreshPressure();
}
