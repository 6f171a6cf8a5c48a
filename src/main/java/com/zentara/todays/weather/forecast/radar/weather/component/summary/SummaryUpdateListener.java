package com.zentara.todays.weather.forecast.radar.weather.component.summary;

import com.zentara.todays.weather.forecast.radar.weather.component.ListenerHelper;
import com.zentara.todays.weather.forecast.radar.weather.listener.data.WeatherDataListener;

/**
 * Passes a precipitation unit change on to the registered screens.
 */
public class SummaryUpdateListener extends ListenerHelper<WeatherDataListener> {
    public void refreshPrecipitation() {
        for (WeatherDataListener listener : listeners) {
            listener.refreshPrecipitation();
        }
    }
}
