package com.zentara.todays.weather.forecast.radar.weather.component.base;

import com.zentara.todays.weather.forecast.radar.weather.component.ListenerHelper;

/**
 * Passes a wind speed unit change on to the registered screens.
 */
public class WeatherBaseView extends ListenerHelper<com.zentara.todays.weather.forecast.radar.weather.listener.base.WeatherBaseView> {
    public void refreshWindSpeed() {
        for (com.zentara.todays.weather.forecast.radar.weather.listener.base.WeatherBaseView listener : listeners) {
            listener.refreshWindSpeed();
        }
    }
}
