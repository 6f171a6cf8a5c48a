/*
 * Holds one moment's weather and offers only getters, no setters, so values come from whatever
 * fills the fields by name. DataHour extends this class and adds ozone, so hourly rows share all
 * these fields.
 */
package com.zentara.todays.weather.forecast.radar.models.weather;

import java.io.Serializable;

/**
 * Current conditions: °F, mph, inches per hour, mbar; humidity and cloud cover as 0..1; time in
 * seconds.
 */
public class Currently implements Serializable {
    /**
     * Seconds; multiply by 1000 before passing it to Java APIs that take milliseconds, e.g.
     * 1500000000 becomes 1500000000000.
     */
    private long time;
    /**
     * summary and icon default to empty text; precipProbability and precipType have no default and
     * can be null.
     */
    private String summary = "";
    private String icon = "";
    private double precipIntensity;
    /**
     * Kept as text, unlike the other numbers, so callers must parse it and handle null or
     * non-numeric values.
     */
    private String precipProbability;
    private String precipType;
    private double temperature;
    private double apparentTemperature;
    private double dewPoint;
    /**
     * A fraction of 1: 0.65 means 65%, so multiply by 100 to show a percentage; cloudCover works
     * the same way.
     */
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
    private double uvIndex;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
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

    public double getTemperature() {
        return temperature;
    }

    public double getApparentTemperature() {
        return apparentTemperature;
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
}
