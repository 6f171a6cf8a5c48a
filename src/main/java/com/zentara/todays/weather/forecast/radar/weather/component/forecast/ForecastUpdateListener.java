package com.zentara.todays.weather.forecast.radar.weather.component.forecast;

import com.zentara.todays.weather.forecast.radar.weather.component.ListenerHelper;
import com.zentara.todays.weather.forecast.radar.weather.listener.refresh.WeatherRefreshListener;

/**
 * Passes a change of the hide-background setting on to the registered screens.
 */
public class ForecastUpdateListener extends ListenerHelper<WeatherRefreshListener> {
    public void refreshBackground() {
        for (WeatherRefreshListener listener : listeners) {
            listener.refreshBackground();
        }
    }
}
