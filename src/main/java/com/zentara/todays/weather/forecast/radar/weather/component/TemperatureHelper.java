package com.zentara.todays.weather.forecast.radar.weather.component;

import com.zentara.todays.weather.forecast.radar.weather.listener.TemperatureUnitListener;

/**
 * Passes a temperature unit change on to the registered screens.
 */
public class TemperatureHelper extends ListenerHelper<TemperatureUnitListener> {
    /**
     * Call this after saving the new unit; MainActivityTest saves the setting first, then calls
     * this.
     */
    public void refreshUnits() {
        for (TemperatureUnitListener listener : listeners) {
            listener.refreshUnits();
        }
    }
}
