/*
 * Holder for a minimum and a maximum temperature, both public and set through the constructor.
 */
package com.zentara.todays.weather.forecast.radar.models.radar;

public class RadarModel {
    public int minTemperature;
    public int maxTemperature;

    public RadarModel(int minTemperature, int maxTemperature) {
        this.minTemperature = minTemperature;
        this.maxTemperature = maxTemperature;
    }
}
