/*
 * Callback for a view being toggled to an on or off status.
 */
package com.zentara.todays.weather.forecast.radar.weather.listener;

import android.view.View;

public interface ViewToggleListener {
    void onViewToggled(View view, boolean status);
}
