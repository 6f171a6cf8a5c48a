package com.zentara.todays.weather.forecast.radar.models.weather;

/**
 * One hour of a forecast, in the units of Currently.
 */
public class DataHour extends Currently {
    /**
     * Adds ozone. Every other field and getter comes from Currently.
     */
    private double ozone;

    public double getOzone() {
        return ozone;
    }
}
