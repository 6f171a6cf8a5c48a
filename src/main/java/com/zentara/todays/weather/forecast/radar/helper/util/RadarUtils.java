/*
 * Maps a radar category key, compared ignoring case, to the parts of a radar map page address and
 * to display text. getApiParam gives the overlay parameter, getUnitQuery gives the unit parameter
 * read from the user's stored unit preferences, and getRadarUrl joins both with the coordinates.
 * getUnitSymbol reads the same preferences to give the unit suffix for display. getRadarTypes and
 * getRadarTypeTitle use the same localized labels, so a title found from a key matches that
 * category's label in the list.
 */
package com.zentara.todays.weather.forecast.radar.helper.util;

import android.content.Context;

import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.models.Precipitation;
import com.zentara.todays.weather.forecast.radar.models.Pressure;
import com.zentara.todays.weather.forecast.radar.models.WindSpeed;
import com.zentara.todays.weather.forecast.radar.models.radar.RadarType;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.List;

public class RadarUtils {
    /**
     * Unknown radar types in getApiParam fall back to this type's parameter, "wind".
     */
    public static String DEFAULT_TYPE = RadarCategory.WIND.toString();

    /**
     * The constant names, as toString gives them (for example "WIND"), are the type keys stored in
     * RadarType and passed back into every lookup here.
     */
    public enum RadarCategory {
        WIND,
        RAIN,
        TEMPERATURE,
        CLOUDS,
        HUMIDITY,
        PRESSURE,
        WAVES,
        CURRENTS
    }
    /**
     * Every category ignores case; anything else gets DEFAULT_TYPE's parameter.
     */
    public static String getApiParam(String radarType) {
        // A null type yields an empty parameter rather than the default, so getRadarUrl then ends
        // with an empty overlay value and no unit query.
        if(radarType == null) { return ""; }
        if(radarType.equalsIgnoreCase(RadarCategory.WIND.toString())){
            return "wind";
        } else  if(radarType.equalsIgnoreCase(RadarCategory.RAIN.toString())){
            return "rain";
        }else if(radarType.equalsIgnoreCase(RadarCategory.TEMPERATURE.toString())){
            return "temp";
        }
        else if(radarType.equalsIgnoreCase(RadarCategory.CLOUDS.toString())){
            return "clouds";
        }
        else if(radarType.equalsIgnoreCase(RadarCategory.HUMIDITY.toString())){
            // Only temperature ("temp") and humidity ("rh") use parameters other than their
            // lowercased names.
            return "rh";
        }
        else if(radarType.equalsIgnoreCase(RadarCategory.PRESSURE.toString())){
            return "pressure";
        }
        else if(radarType.equalsIgnoreCase(RadarCategory.WAVES.toString())){
            return "waves";
        }
        else if(radarType.equalsIgnoreCase(RadarCategory.CURRENTS.toString())){
            return "currents";
        }
        // DEFAULT_TYPE is "WIND", so this recursive call stops at the first branch and returns
        // "wind". The field is public and not final, and setting it to a string that names no
        // category would make this call recurse until the stack overflows.
        return getApiParam(DEFAULT_TYPE);
    }
    /**
     * Gives the unit text to show beside a category's values, chosen from the same stored
     * preferences as getUnitQuery and falling back to each preference's default when nothing is
     * stored. Humidity, unknown types and null arguments give an empty string.
     */
    public static String getUnitSymbol(Context context, String radarType) {
        if (context == null || radarType == null) {
            return "";
        }
        if(radarType.equalsIgnoreCase(RadarCategory.TEMPERATURE.toString())) {
            return WeatherUtils.isFahrenheitUnit(context) ? "°F" : "°C";
        }
        else if(radarType.equalsIgnoreCase(RadarCategory.WIND.toString())  ||
                radarType.equalsIgnoreCase(RadarCategory.CURRENTS.toString())){
            // The stored wind speed unit, which defaults to Kmh, is read up to twice: Mph gives
            // "mph", Ms gives "m/s", and any other value gives "km/h". Currents share this unit
            // with wind.
            return SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equalsIgnoreCase(WindSpeed.Mph.toString()) ?
                    "mph" : SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equalsIgnoreCase(WindSpeed.Ms.toString()) ?
                    "m/s" : "km/h";
        }
        if(radarType.equalsIgnoreCase(RadarCategory.PRESSURE.toString())) {
            // An unset preference means mmHg, so "hPa" appears only when the stored value matches
            // none of inHg, mmHg and mbar. The mbar setting shows as "mBar".
            return SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mmHg.toString()).equalsIgnoreCase(Pressure.inHg.toString()) ? "inHg" :
                    SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mmHg.toString()).equalsIgnoreCase(Pressure.mmHg.toString()) ? "mmHg" :
                            SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mmHg.toString()).equalsIgnoreCase(Pressure.mbar.toString()) ? "mBar" : "hPa";
        }
        if(radarType.equalsIgnoreCase(RadarCategory.CLOUDS.toString())){
            return SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equalsIgnoreCase(WindSpeed.Mph.toString()) ? "in" : "mm";
        }
        if(radarType.equalsIgnoreCase(RadarCategory.RAIN.toString())){
            // Precipitation shows "in" only when the stored unit matches Precipitation.in; an
            // unset preference or any other value gives "mm".
            return SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equalsIgnoreCase(Precipitation.in.toString()) ? "in" : "mm";
        }
        if(radarType.equalsIgnoreCase(RadarCategory.WAVES.toString())){
            return SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equalsIgnoreCase(WindSpeed.Mph.toString()) ? "ft" : "m";
        }
        return "";
    }
    /**
     * Builds the unit part of the map address: a leading "&" followed by at most one key=value
     * pair, because the categories are distinct and each if tests a different one. Humidity and
     * unknown types have no unit parameter and return "&" alone, while null arguments return an
     * empty string. For example, PRESSURE with a stored inHg unit gives "&metricPressure=inHg".
     */
    public static String getUnitQuery(Context context, String radarType) {
        if(context == null || radarType == null) { return ""; }
        StringBuilder unitQuery = new StringBuilder();
        // The ampersand joins this fragment onto the overlay parameter that getRadarUrl places
        // directly before it.
        unitQuery.append("&");
        if(radarType.equalsIgnoreCase(RadarCategory.TEMPERATURE.toString())) {
            unitQuery.append("metric=");
            if(WeatherUtils.isFahrenheitUnit(context)){
                unitQuery.append("F");
            }else{
                unitQuery.append("C");
            }
        }
        if(radarType.equalsIgnoreCase(RadarCategory.WIND.toString())
            || radarType.equalsIgnoreCase(RadarCategory.CURRENTS.toString())) {
            // The query spells metres per second "ms", while getUnitSymbol shows "m/s" for the
            // same setting.
            unitQuery.append("metricWind=");
            if(SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
                    .equalsIgnoreCase(WindSpeed.Mph.toString())){
                unitQuery.append("mph");
            } else if(SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
                    .equalsIgnoreCase(WindSpeed.Ms.toString())){
                unitQuery.append("ms");
            }else{
                unitQuery.append("kmh");
            }
        }
        if(radarType.equalsIgnoreCase(RadarCategory.PRESSURE.toString())) {
            unitQuery.append("metricPressure=");
            if(SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mmHg.toString())
                    .equalsIgnoreCase(Pressure.inHg.toString())){
                unitQuery.append("inHg");
            }else if(SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mmHg.toString())
                    .equalsIgnoreCase(Pressure.mmHg.toString())){
                unitQuery.append("mmHg");
            }
            else if(SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mmHg.toString())
                    .equalsIgnoreCase(Pressure.mbar.toString())){
                unitQuery.append("mBar");
            }
            else{
                unitQuery.append("hPa");
            }
        }
        if(radarType.equalsIgnoreCase(RadarCategory.CLOUDS.toString())){
            unitQuery.append("metricClouds=");
            if(SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
                    .equalsIgnoreCase(WindSpeed.Mph.toString())){
                unitQuery.append("in");
            } else{
                unitQuery.append("mm");
            }
        }
        if(radarType.equalsIgnoreCase(RadarCategory.RAIN.toString())){
            unitQuery.append("metricRain=");
            if(SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString())
                    .equalsIgnoreCase(Precipitation.in.toString())){
                unitQuery.append("in");
            }else {
                unitQuery.append("mm");
            }
        }
        if(radarType.equalsIgnoreCase(RadarCategory.WAVES.toString())){
            unitQuery.append("metricWaves=");
            if(SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString())
                    .equalsIgnoreCase(WindSpeed.Mph.toString())){
                unitQuery.append("ft");
            } else{
                unitQuery.append("m");
            }
        }
        // trim leaves the text unchanged, because nothing appended here contains spaces.
        return unitQuery.toString().trim();
    }
    /**
     * Returns a new list of the eight categories in enum order, with localized labels; colons are
     * stripped from the wind and humidity labels. Unlike the lookups here, it calls the context
     * without a null check, so a null context throws.
     */
    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> result = new ArrayList<>();
        result.add(new RadarType(context.getString(R.string.wind).replaceAll("\\:", ""), RadarCategory.WIND.toString(), R.drawable.ic_wind, R.drawable.ic_wind_active));
        result.add(new RadarType(context.getString(R.string.lbl_rain_snow), RadarCategory.RAIN.toString(), R.drawable.ic_rain, R.drawable.ic_rain_active));
        result.add(new RadarType(context.getString(R.string.settings_temperature), RadarCategory.TEMPERATURE.toString(), R.drawable.ic_temperature_radar, R.drawable.ic_temperature_radar_active));
        result.add(new RadarType(context.getString(R.string.lbl_clouds), RadarCategory.CLOUDS.toString(), R.drawable.ic_clouds_radar, R.drawable.ic_clouds_radar_active));
        result.add(new RadarType(context.getString(R.string.details_weather_humidity).replaceAll("\\:", ""), RadarCategory.HUMIDITY.toString(), R.drawable.ic_humidity, R.drawable.ic_humidity_active));
        result.add(new RadarType(context.getString(R.string.lbl_pressure), RadarCategory.PRESSURE.toString(), R.drawable.ic_perssure, R.drawable.ic_perssure_active));
        result.add(new RadarType(context.getString(R.string.lbl_waves), RadarCategory.WAVES.toString(), R.drawable.ic_waves, R.drawable.ic_waves_active));
        result.add(new RadarType(context.getString(R.string.lbl_currents), RadarCategory.CURRENTS.toString(), R.drawable.ic_currents, R.drawable.ic_currents_active));
        return result;
    }
    /**
     * Uses the same string resources and colon stripping as getRadarTypes, so the title equals
     * that category's list label. Unknown keys and null arguments give an empty string.
     */
    public static String getRadarTypeTitle(Context context, String radarType) {
        if(context == null || radarType == null) {
            return ""; }
        if(radarType.equalsIgnoreCase(RadarCategory.WIND.toString())){
            return context.getString(R.string.wind).replaceAll("\\:", "");
         }else if(radarType.equalsIgnoreCase(RadarCategory.RAIN.toString())){
            return context.getString(R.string.lbl_rain_snow);
          }else if(radarType.equalsIgnoreCase(RadarCategory.TEMPERATURE.toString())){
            return context.getString(R.string.settings_temperature);
        }
        else if(radarType.equalsIgnoreCase(RadarCategory.CLOUDS.toString())){
            return context.getString(R.string.lbl_clouds);
        }
        else if(radarType.equalsIgnoreCase(RadarCategory.HUMIDITY.toString())){
            return context.getString(R.string.details_weather_humidity).replaceAll("\\:", "");
        }
        else if(radarType.equalsIgnoreCase(RadarCategory.PRESSURE.toString())){
            return context.getString(R.string.lbl_pressure);
        }
        else if(radarType.equalsIgnoreCase(RadarCategory.WAVES.toString())){
            return context.getString(R.string.lbl_waves);
        }
        else if(radarType.equalsIgnoreCase(RadarCategory.CURRENTS.toString())){
            return context.getString(R.string.lbl_currents);
        }
        return "";
    }

    /**
     * The radar map: the public weather-map embed page whose overlay and unit parameters
     * getApiParam and getUnitQuery give, centred on the place.
     */
    public static String getRadarUrl(Context context, double latitude, double longitude, String radarType) {
        // The coordinates are joined in Double's default text form at a fixed zoom of 5. For
        // example, latitude 48.85, longitude 2.35 and "rain" with inches stored add
        // lat=48.85&lon=2.35&zoom=5&overlay=rain&metricRain=in to the page address.
        return "https://embed.windy.com/embed2.html?lat=" + latitude + "&lon=" + longitude + "&zoom=5&overlay="
                + getApiParam(radarType) + getUnitQuery(context, radarType);
    }
}
