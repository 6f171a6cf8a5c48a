package com.zentara.todays.weather.forecast.radar.weather.component.event;

import com.zentara.todays.weather.forecast.radar.weather.component.ListenerHelper;

/**
 * Passes a temperature unit change on to the registered screens.
 */
public class WeatherEventView extends ListenerHelper<com.zentara.todays.weather.forecast.radar.weather.listener.event.WeatherEventView> {
    public void refreshUnits() {
        for (com.zentara.todays.weather.forecast.radar.weather.listener.event.WeatherEventView listener : listeners) {
            listener.refreshUnits();
        }
    }
}
