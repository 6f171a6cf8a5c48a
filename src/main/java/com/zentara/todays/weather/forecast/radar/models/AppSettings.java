/*
 * Holds a temperature unit and a wind speed unit as strings; the constructor replaces the defaults
 * "C" and "Kmh".
 */
package com.zentara.todays.weather.forecast.radar.models;

public class AppSettings {
    public String temperature = "C";
    public String windSpeed = WindSpeed.Kmh.toString();

    public AppSettings(String temperature, String windSpeed) {
        this.temperature = temperature;
        this.windSpeed = windSpeed;
    }

}
