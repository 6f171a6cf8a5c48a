package com.zentara.todays.weather.forecast.radar.weather.component;

import com.zentara.todays.weather.forecast.radar.weather.listener.update.WeatherUpdateListener;

/**
 * Passes time format and date format changes, and the minute tick, on to the registered screens.
 */
public class DayHelper extends ListenerHelper<WeatherUpdateListener> {
    public void refreshSunTimes() {
        for (WeatherUpdateListener listener : listeners) {
            listener.refreshSunTimes();
        }
    }

    public void refreshDate() {
        for (WeatherUpdateListener listener : listeners) {
            listener.refreshDate();
        }
    }

    public void updateTimeText() {
        for (WeatherUpdateListener listener : listeners) {
            listener.updateTimeText();
        }
    }
}
