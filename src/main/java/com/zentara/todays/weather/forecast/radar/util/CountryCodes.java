package com.zentara.todays.weather.forecast.radar.util;

/**
 * Lists of two-letter ISO country codes; US, BS, BZ and KY appear in both lists.
 */
public interface CountryCodes {
    String[] COUNTRY_CODES_A = {
            "BS", // Bahamas
            "BZ", // Belize
            "KY", // Cayman Islands
            "PW", // Palau
            "US", // United States
    };
    String[] COUNTRY_CODES_B = {
            "GB", // United Kingdom
            "US", // America
            "WS", // Samoa
            "BS", // Bahamas
            "BZ", // Belize
            "VG", // British Virgin Islands
            "VI", // U.S. Virgin Islands
            "KY", // Cayman Islands
            "DM", // Commonwealth of Dominica
            "DO", // Dominican Republic
            "GD", // Grenada
            "MM", // Myanmar (previously Burma)
    };

}
