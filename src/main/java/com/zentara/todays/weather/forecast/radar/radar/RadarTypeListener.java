/*
 * Callback through which a chosen RadarType reaches its receiver.
 */
package com.zentara.todays.weather.forecast.radar.radar;

import com.zentara.todays.weather.forecast.radar.models.radar.RadarType;

public interface RadarTypeListener {
    void onTypeSelected(RadarType type);
}
