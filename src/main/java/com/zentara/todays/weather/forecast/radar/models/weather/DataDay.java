/*
 * One day of a forecast, as listed in WeatherEntity.Daily. Unlike DataHour it does not extend
 * Currently, so the shared fields are repeated here, and code that handles both hours and days
 * needs a separate path for each type.
 */
package com.zentara.todays.weather.forecast.radar.models.weather;

import java.io.Serializable;

/**
 * One day of a forecast, in the units of Currently; sun times in seconds, moon phase 0..1 as text.
 */
public class DataDay implements Serializable {
    /**
     * Seconds, like Currently.time; multiply by 1000 for millisecond APIs.
     */
    private long time;
    private String summary = "";
    private String icon = "";
    /**
     * Both sun times are in seconds, so sunsetTime minus sunriseTime gives the day's length, e.g.
     * 43200 is 12 hours.
     */
    private long sunriseTime;
    private long sunsetTime;
    /**
     * Defaults to "0" so that parsing works when the input omits it, e.g. "0.5" parses to 0.5,
     * halfway through the 0..1 range; a null that the input sets explicitly would still throw on
     * parsing.
     */
    private String moonPhase = "0";
    private double precipIntensity;
    /**
     * Text that can be null, as in Currently; parse it before use.
     */
    private String precipProbability;
    private String precipType;
    /**
     * A day has no single temperature, only a minimum, a maximum and an apparent maximum.
     */
    private double temperatureMin;
    private double temperatureMax;
    private double apparentTemperatureMax;
    private double dewPoint;
    /**
     * A fraction of 1, as are cloudCover and humidity in Currently: 0.4 shows as 40%.
     */
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
    private double uvIndex;
    private double ozone;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public String getMoonPhase() {
        return moonPhase;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public String getPrecipProbability() {
        return precipProbability;
    }

    public String getPrecipType() {
        return precipType;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getApparentTemperatureMax() {
        return apparentTemperatureMax;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getWindBearing() {
        return windBearing;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public double getUvIndex() {
        return uvIndex;
    }

    public double getOzone() {
        return ozone;
    }
}
