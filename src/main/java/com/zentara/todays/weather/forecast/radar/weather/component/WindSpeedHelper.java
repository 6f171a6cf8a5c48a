package com.zentara.todays.weather.forecast.radar.weather.component;

import com.zentara.todays.weather.forecast.radar.weather.listener.WindSpeedUnitListener;

/**
 * Passes a wind speed unit change on to the registered screens.
 */
public class WindSpeedHelper extends ListenerHelper<WindSpeedUnitListener> {
    /**
     * This iterates the live list, so a listener removing itself here can make the iterator throw.
     */
    public void refreshWindSpeed() {
        for (WindSpeedUnitListener listener : listeners) {
            listener.refreshWindSpeed();
        }
    }
}
