package com.zentara.todays.weather.forecast.radar.weather.listener.data;

/**
 * A screen that shows precipitation amounts; told by WeatherGlobals.precipitationHelper when the
 * precipitation unit changes.
 */
public interface WeatherDataListener {
    void refreshPrecipitation();
}
