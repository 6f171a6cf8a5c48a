package com.zentara.todays.weather.forecast.radar.weather.component.radar;

import com.zentara.todays.weather.forecast.radar.weather.component.ListenerHelper;
import com.zentara.todays.weather.forecast.radar.weather.listener.change.WeatherChangeListener;

/**
 * Passes a pressure unit change on to the registered screens.
 */
public class RadarUpdateListener extends ListenerHelper<WeatherChangeListener> {
    public void refreshPressure() {
        for (WeatherChangeListener listener : listeners) {
            listener.refreshPressure();
        }
    }
}
