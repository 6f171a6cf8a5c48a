/*
 * Callback for a view at a position becoming selected or deselected.
 */
package com.zentara.todays.weather.forecast.radar.weather.listener;

import android.view.View;

public interface ViewSelectListener {
    void onViewSelected(View view, int position, boolean selected);
}
