package com.zentara.todays.weather.forecast.radar.weather.listener.base;

/**
 * A screen that shows wind speeds; told by WeatherGlobals.windSpeedHelper when the wind speed unit changes.
 */
public interface WeatherBaseView {
    void refreshWindSpeed();
}
