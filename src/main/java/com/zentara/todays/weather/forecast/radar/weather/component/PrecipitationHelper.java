package com.zentara.todays.weather.forecast.radar.weather.component;

import com.zentara.todays.weather.forecast.radar.weather.listener.data.WeatherDataListener;

/**
 * Passes a precipitation unit change on to the registered screens.
 */
public class PrecipitationHelper extends ListenerHelper<WeatherDataListener> {
    public void refreshPrecipitation() {
        for (WeatherDataListener listener : listeners) {
            listener.refreshPrecipitation();
        }
    }
}
