package com.zentara.todays.weather.forecast.radar.widgets.hourly;

/**
 * One row of a widget list: an hour (temperature) or a day (min and max). Temperatures are in
 * Fahrenheit as the forecast gives them; time is in milliseconds.
 */
public class HourlyItem {
    public String icon;
    public long time;
    public double temperature;
    public double temperatureValue;
    /**
     * minTemp and maxTemp apply to day rows; hour rows use temperature.
     */
    public double minTemp;
    public double maxTemp;
}
