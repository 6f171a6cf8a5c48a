/*
 * Builds the older set of eleven radar layer choices, each a RadarType holding a localized label,
 * a type key, and a plain and an "_active" drawable. Each key is the name of a LegacyRadarLayer
 * constant, so the list's order and keys follow the enum. RadarTypeRepository returns this list
 * only when its flag is switched off.
 */
package com.zentara.todays.weather.forecast.radar.helper.util;

import android.content.Context;

import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.models.radar.RadarType;

import java.util.ArrayList;
import java.util.List;

public class LegacyRadarTypes {
    /**
     * Only the constant names are used, through toString, as the type keys stored in each
     * RadarType. Of these, only TEMPERATURE also matches a RadarUtils.RadarCategory name, so
     * RadarUtils lookups treat the other keys as unknown types.
     */
    enum LegacyRadarLayer {
        /** The temperature. */
        TEMPERATURE,
        /** The apparent temperature. */
        APPARENT_TEMPERATURE,
        /** The radar. */
        RADAR,
        /** The precip rate. */
        PRECIPITATION_RATE,
        /** The wind speed. */
        WIND_SPEED,
        /** The wind gust. */
        WIND_GUST,
        /** The dewpoint. */
        DEW_POINT,
        /** The UV index. */
        UV_INDEX,
        /** The sea level pressure. */
        SEA_LEVEL_PRESSURE,
        /** The ozone. */
        OZONE,
        /** The emoji tile. */
        EMOJI
    }

    /**
     * Builds a new list on every call, in enum order. Each label is read from the given context,
     * so the context must not be null and the labels follow the current locale. Radar and
     * precipitation rate share the rain icons.
     */
    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> result = new ArrayList<>();
        result.add(new RadarType(context.getString(R.string.lbl_temperature), LegacyRadarLayer.TEMPERATURE.toString(), R.drawable.ic_temperature_radar, R.drawable.ic_temperature_radar_active));
        result.add(new RadarType(context.getString(R.string.lbl_fell_live), LegacyRadarLayer.APPARENT_TEMPERATURE.toString(), R.drawable.ic_fell_like, R.drawable.ic_fell_like_active));
        result.add(new RadarType(context.getString(R.string.lbl_radar), LegacyRadarLayer.RADAR.toString(), R.drawable.ic_rain, R.drawable.ic_rain_active));
        result.add(new RadarType(context.getString(R.string.lbl_forecast), LegacyRadarLayer.PRECIPITATION_RATE.toString(), R.drawable.ic_rain, R.drawable.ic_rain_active));
        result.add(new RadarType(context.getString(R.string.lbl_wind_speed), LegacyRadarLayer.WIND_SPEED.toString(), R.drawable.ic_wind, R.drawable.ic_wind_active));
        result.add(new RadarType(context.getString(R.string.lbl_wind_gust), LegacyRadarLayer.WIND_GUST.toString(), R.drawable.ic_wind_gusts, R.drawable.ic_wind_gusts_active));
        result.add(new RadarType(context.getString(R.string.lbl_dew_point), LegacyRadarLayer.DEW_POINT.toString(), R.drawable.ic_swell, R.drawable.ic_swell_active));
        result.add(new RadarType(context.getString(R.string.lbl_index_uv), LegacyRadarLayer.UV_INDEX.toString(), R.drawable.ic_uv_index, R.drawable.ic_uv_index_active));
        result.add(new RadarType(context.getString(R.string.lbl_msl_pressure), LegacyRadarLayer.SEA_LEVEL_PRESSURE.toString(), R.drawable.ic_perssure, R.drawable.ic_perssure_active));
        // Every colon is removed from the ozone label, so a label such as "Ozone:" shows as
        // "Ozone".
        result.add(new RadarType(context.getString(R.string.lbl_ozone).replaceAll("\\:", ""), LegacyRadarLayer.OZONE.toString(), R.drawable.ic_ozone, R.drawable.ic_ozone_active));
        result.add(new RadarType(context.getString(R.string.lbl_emoji), LegacyRadarLayer.EMOJI.toString(), R.drawable.ic_low_cloud, R.drawable.ic_low_cloud_active));
        return result;
    }
}
