/*
 * Picks the radar type list: RadarUtils' eight categories while the public static flag
 * useRadarUtils is true (its initial value), otherwise the eleven legacy layers.
 */
package com.zentara.todays.weather.forecast.radar.helper.util;

import android.content.Context;

import com.zentara.todays.weather.forecast.radar.models.radar.RadarType;

import java.util.List;

public class RadarTypeRepository {
    public static boolean useRadarUtils = true;

    public static List<RadarType> getRadarTypes(Context context) {
        return useRadarUtils ? RadarUtils.getRadarTypes(context) : LegacyRadarTypes.getRadarTypes(context);
    }
}
