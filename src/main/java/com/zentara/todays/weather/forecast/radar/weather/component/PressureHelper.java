package com.zentara.todays.weather.forecast.radar.weather.component;

import com.zentara.todays.weather.forecast.radar.weather.listener.change.WeatherChangeListener;

/**
 * Passes a pressure unit change on to the registered screens.
 */
public class PressureHelper extends ListenerHelper<WeatherChangeListener> {
    public void refreshPressure() {
        for (WeatherChangeListener listener : listeners) {
            listener.refreshPressure();
        }
    }
}
