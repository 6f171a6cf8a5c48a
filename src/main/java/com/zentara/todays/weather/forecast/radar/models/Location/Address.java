/*
 * Serializable address record with an id, country and city text, a formatted address and a
 * Geometry, plus two flags: isAdView, which is private and set only by the two-argument
 * constructor or setAdView, and the public isCurrentAddress. The no-argument constructor leaves
 * the formatted address and geometry null.
 */
package com.zentara.todays.weather.forecast.radar.models.Location;

import java.io.Serializable;

public class Address implements Serializable {

    private int id;
    private boolean isAdView = false;
    public boolean isCurrentAddress = false;

    public String country = "";
    public String city = "";

    public Address() {}

    /**
     * Sets only the text and the ad-view flag, so geometry stays null and a chained
     * getGeometry().getLocation() on such an entry throws a NullPointerException.
     */
    public Address(String formatted_address, boolean isAdView) {
        this.formatted_address = formatted_address;
        this.isAdView = isAdView;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isAdView() {
        return isAdView;
    }

    public void setAdView(boolean adView) {
        isAdView = adView;
    }

    private String formatted_address;
    private Geometry geometry;

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

}
