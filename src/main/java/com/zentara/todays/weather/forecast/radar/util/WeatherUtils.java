package com.zentara.todays.weather.forecast.radar.util;

import android.content.Context;
import android.util.Base64;

import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.models.Precipitation;
import com.zentara.todays.weather.forecast.radar.models.Pressure;
import com.zentara.todays.weather.forecast.radar.models.WindSpeed;
import com.zentara.todays.weather.forecast.radar.models.weather.WeatherEntity;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Locale;

/**
 * Shared helpers: cache keys, the proxy codec, text, bundled data, parsing and unit conversions.
 * Weather data come in °F, mph, inches and mbar.
 */
public class WeatherUtils {

    /**
     * The weather cache key of a place, e.g. "48.85,2.35".
     */
    public static String buildLocationKey(double lat, double lng) {
        return lat + "," + lng;
    }

    public static String encodeRequest(String query) {
        return Base64.encodeToString(query.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Returns null when the body is not in the proxy's encoding.
     */
    public static String decodeResponse(String body) {
        try {
            return new String(Base64.decode(body, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            DebugLog.loge(e);
            return null;
        }
    }

    public static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * Lower case without accents, the form place names are searched in.
     */
    public static String normalizeText(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.US).trim();
    }

    public static WeatherEntity parseWeatherEntity(String json) {
        return JsonHelper.fromJson(json, WeatherEntity.class);
    }

    /**
     * The text of a bundled asset, or "" when it cannot be read.
     */
    public static String readStoredJson(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } catch (Exception e) {
            DebugLog.loge(e);
            return "";
        }
    }

    public static String readCityData(Context context, String countryCode) {
        return readStoredJson(context, "Local_Cities_" + countryCode.toUpperCase(Locale.US));
    }

    public static String formatTime(long millis, String pattern) {
        return UtilsLib.getDateTime(millis, pattern);
    }

    public static boolean isNetworkConnected(Context context) {
        return UtilsLib.isNetworkConnect(context);
    }

    public static double fahrenheitToCelsius(double fahrenheit) {
        return (fahrenheit - 32) * 5 / 9;
    }

    public static double mphToKmh(double mph) {
        return mph * 1.609344;
    }

    public static double mphToMs(double mph) {
        return mph * 0.44704;
    }

    public static double mphToKnot(double mph) {
        return mph * 0.868976;
    }

    public static double mphToFts(double mph) {
        return mph * 5280 / 3600;
    }

    public static double mbarToMmHg(double mbar) {
        return mbar * 0.750062;
    }

    public static double mbarToInHg(double mbar) {
        return mbar * 0.0295300;
    }

    public static double inchesToMillimeters(double inches) {
        return inches * 25.4;
    }

    /**
     * A wind speed in the unit chosen in WIND_SPEED_UNIT (default km/h), rounded, with its label.
     */
    public static String formatWindSpeed(Context context, double mph) {
        WindSpeed unit = WindSpeed.valueOf(SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()));
        double value = unit == WindSpeed.Kmh ? mphToKmh(mph) : unit == WindSpeed.Ms ? mphToMs(mph)
                : unit == WindSpeed.Knot ? mphToKnot(mph) : unit == WindSpeed.Fts ? mphToFts(mph) : mph;
        return Math.round(value) + " " + getWindSpeedUnitText(context, unit);
    }

    public static String getWindSpeedUnitText(Context context, WindSpeed windSpeed) {
        switch (windSpeed) {
            case Kmh:
                return context.getString(R.string.distance_km);
            case Ms:
                return context.getString(R.string.distance_ms);
            case Knot:
                return context.getString(R.string.distance_knot);
            case Fts:
                return context.getString(R.string.distance_fts);
            default:
                return context.getString(R.string.distance_mi);
        }
    }

    public static String getPressureUnitText(Context context, Pressure pressure) {
        switch (pressure) {
            case mmHg:
                return context.getString(R.string.unit_mmHg);
            case inHg:
                return context.getString(R.string.unit_inHg);
            case hPa:
                return context.getString(R.string.unit_hPa);
            default:
                return context.getString(R.string.unit_mbar);
        }
    }

    public static String getPrecipitationUnitText(Context context, Precipitation precipitation) {
        return context.getString(precipitation == Precipitation.in ? R.string.unit_in : R.string.unit_mm);
    }
}
