package com.zentara.todays.weather.forecast.radar.weather.component;

import com.zentara.todays.weather.forecast.radar.weather.listener.DateTimeListener;

/**
 * Passes time format and date format changes, and the minute tick, on to the registered screens.
 */
public class DayHelper extends ListenerHelper<DateTimeListener> {
    /**
     * Listeners run in registration order and must not add or remove listeners during the loop.
     */
    public void refreshSunTimes() {
        for (DateTimeListener listener : listeners) {
            listener.refreshSunTimes();
        }
    }

    public void refreshDate() {
        for (DateTimeListener listener : listeners) {
            listener.refreshDate();
        }
    }

    /**
     * Runs on every minute tick as well as on format changes.
     */
    public void updateTimeText() {
        for (DateTimeListener listener : listeners) {
            listener.updateTimeText();
        }
    }
}
