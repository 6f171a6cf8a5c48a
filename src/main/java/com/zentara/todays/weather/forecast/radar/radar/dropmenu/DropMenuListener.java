/*
 * Callback through which the drop menu's list reports a tapped RadarType.
 */
package com.zentara.todays.weather.forecast.radar.radar.dropmenu;

import com.zentara.todays.weather.forecast.radar.models.radar.RadarType;

public interface DropMenuListener {
    void onTypeSelected(RadarType type);
}
