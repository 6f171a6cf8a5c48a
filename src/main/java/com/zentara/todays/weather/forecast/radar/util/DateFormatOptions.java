package com.zentara.todays.weather.forecast.radar.util;

/**
 * Date patterns offered in the settings, patterns tried against the system date format, and the
 * countries whose local cities are bundled.
 */
public class DateFormatOptions {
    /**
     * Each code names a bundled asset "Local_Cities_" + code, which readCityData reads.
     */
    public static final String[] COUNTRY_CODES = {"US", "GB"};

    public static final String[] PATTERNS = {
            "M/d/yy", "d/M/yy", "yy/M/d", "MM/dd/yyyy", "dd/MM/yyyy", "yyyy/MM/dd",
            "MM-dd-yyyy", "dd-MM-yyyy", "yyyy-MM-dd", "dd.MM.yyyy", "d.M.yyyy",
            "MMM d, yyyy", "d MMM yyyy"
    };

    /**
     * Unlike PATTERNS, this list includes "EEE, MMM dd", a form with no year.
     */
    public static final String[] optionsValue = {
            "MM/dd/yyyy", "dd/MM/yyyy", "yyyy/MM/dd", "dd-MM-yyyy", "yyyy-MM-dd",
            "dd.MM.yyyy", "MMM dd, yyyy", "dd MMM yyyy", "EEE, MMM dd"
    };
}
