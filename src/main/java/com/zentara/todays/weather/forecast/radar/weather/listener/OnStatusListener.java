/*
 * Callback reporting a boolean status change with a text description.
 */
package com.zentara.todays.weather.forecast.radar.weather.listener;

public interface OnStatusListener {

    void onStatusChanged(boolean status, String description);
}
