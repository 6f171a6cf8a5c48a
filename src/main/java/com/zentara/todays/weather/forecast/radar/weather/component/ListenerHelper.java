package com.zentara.todays.weather.forecast.radar.weather.component;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens registered with one of the WeatherGlobals helpers, in the order they registered. A
 * screen stays here until it removes itself.
 */
public class ListenerHelper<T> {
    protected final List<T> listeners = new ArrayList<>();

    /**
     * There is no duplicate check, so a listener added twice is called twice.
     */
    public void addListener(T listener) {
        listeners.add(listener);
    }

    /**
     * Removes one occurrence matched by equals; an absent listener is ignored.
     */
    public void removeListener(T listener) {
        listeners.remove(listener);
    }
}
