package com.zentara.todays.weather.forecast.radar.weather.component;

import com.zentara.todays.weather.forecast.radar.weather.listener.base.WeatherBaseView;

/**
 * Passes a wind speed unit change on to the registered screens.
 */
public class WindSpeedHelper extends ListenerHelper<WeatherBaseView> {
    public void refreshWindSpeed() {
        for (WeatherBaseView listener : listeners) {
            listener.refreshWindSpeed();
        }
    }
}
