/*
 * The strings start empty, so getCity and getCountry return "" rather than null when the answer
 * omits them, and missing coordinates stay 0.
 */
package com.zentara.todays.weather.forecast.radar.models;

/**
 * The IP location answer: city, country name and code, coordinates.
 */
public class LocationNetwork {
    public String city = "";
    public String country = "";
    /**
     * country_code has no getter, so callers read the public field directly.
     */
    public String country_code = "";
    public double latitude;
    public double longitude;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
