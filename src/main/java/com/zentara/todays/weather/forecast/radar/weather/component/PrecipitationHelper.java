package com.zentara.todays.weather.forecast.radar.weather.component;

import com.zentara.todays.weather.forecast.radar.weather.listener.PrecipitationUnitListener;

/**
 * Passes a precipitation unit change on to the registered screens.
 */
public class PrecipitationHelper extends ListenerHelper<PrecipitationUnitListener> {
    /**
     * Calls each listener once per registration, in the order they were added.
     */
    public void refreshPrecipitation() {
        for (PrecipitationUnitListener listener : listeners) {
            listener.refreshPrecipitation();
        }
    }
}
