/*
 * Callback for a click on a view at a list position.
 */
package com.zentara.todays.weather.forecast.radar.weather.listener;

import android.view.View;

public interface ViewClickListener {
    void onViewClicked(View view, int position);
}
