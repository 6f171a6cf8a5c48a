package com.zentara.todays.weather.forecast.radar.weather.component;

import com.zentara.todays.weather.forecast.radar.weather.listener.event.WeatherEventView;

/**
 * Passes a temperature unit change on to the registered screens.
 */
public class TemperatureHelper extends ListenerHelper<WeatherEventView> {
    public void refreshUnits() {
        for (WeatherEventView listener : listeners) {
            listener.refreshUnits();
        }
    }
}
