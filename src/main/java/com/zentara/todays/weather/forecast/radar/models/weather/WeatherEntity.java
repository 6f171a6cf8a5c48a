/*
 * The whole forecast for one place: timezone and offset fix the place's clock, and currently,
 * hourly and daily carry the data. updatedTime and addressFormatted are the only fields with
 * setters, filled in after the answer is read.
 */
package com.zentara.todays.weather.forecast.radar.models.weather;

import java.util.ArrayList;

/**
 * A forecast as the weather service sends it (timezone, offset in hours, current conditions, hourly
 * and daily blocks), plus the app's own save time and formatted address.
 */
public class WeatherEntity {
    private String timezone;
    /**
     * Hours as text, "0" by default; parse it before use, e.g. "-5" gives -5 hours, or -18000
     * seconds.
     */
    private String offset = "0";
    /**
     * These three stay null when the input lacks that block, so check them before reading their
     * data.
     */
    private Currently currently;
    private Hourly hourly;
    private Daily daily;
    /**
     * 0 until setUpdatedTime is called.
     */
    private long updatedTime;
    private String addressFormatted;

    public String getTimezone() {
        return timezone;
    }

    public String getOffset() {
        return offset;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public Daily getDaily() {
        return daily;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public String getAddressFormatted() {
        return addressFormatted;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }

    /**
     * Wraps the list found under hourly.data; the list starts empty, not null.
     */
    public static class Hourly {
        private ArrayList<DataHour> data = new ArrayList<>();

        public ArrayList<DataHour> getData() {
            return data;
        }
    }

    public static class Daily {
        private ArrayList<DataDay> data = new ArrayList<>();

        public ArrayList<DataDay> getData() {
            return data;
        }
    }
}
