package com.zentara.todays.weather.forecast.radar.weather.component;

import com.zentara.todays.weather.forecast.radar.weather.listener.PressureUnitListener;

/**
 * Passes a pressure unit change on to the registered screens.
 */
public class PressureHelper extends ListenerHelper<PressureUnitListener> {
    /**
     * Each listener is called in turn, so one that throws stops the rest.
     */
    public void refreshPressure() {
        for (PressureUnitListener listener : listeners) {
            listener.refreshPressure();
        }
    }
}
