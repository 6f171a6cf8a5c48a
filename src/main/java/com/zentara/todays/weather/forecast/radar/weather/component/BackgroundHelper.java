package com.zentara.todays.weather.forecast.radar.weather.component;

import com.zentara.todays.weather.forecast.radar.weather.listener.BackgroundListener;

/**
 * Passes a change of the hide-background setting on to the registered screens.
 */
public class BackgroundHelper extends ListenerHelper<BackgroundListener> {
    /**
     * Calls each listener in registration order; one that adds or removes a listener mid-loop can
     * make the iterator throw.
     */
    public void refreshBackground() {
        for (BackgroundListener listener : listeners) {
            listener.refreshBackground();
        }
    }
}
