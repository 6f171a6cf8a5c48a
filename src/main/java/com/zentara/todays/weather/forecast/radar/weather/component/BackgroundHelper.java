package com.zentara.todays.weather.forecast.radar.weather.component;

import com.zentara.todays.weather.forecast.radar.weather.listener.refresh.WeatherRefreshListener;

/**
 * Passes a change of the hide-background setting on to the registered screens.
 */
public class BackgroundHelper extends ListenerHelper<WeatherRefreshListener> {
    public void refreshBackground() {
        for (WeatherRefreshListener listener : listeners) {
            listener.refreshBackground();
        }
    }
}
