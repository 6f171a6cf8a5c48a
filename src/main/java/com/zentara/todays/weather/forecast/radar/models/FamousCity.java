/*
 * Serializable city record with address, search, city and country names, a latitude and longitude
 * pair and a selected flag, defaulting to empty, zero and false.
 */
package com.zentara.todays.weather.forecast.radar.models;

import java.io.Serializable;

public class FamousCity implements Serializable{
    public String address_name = "";
    public String search_name = "";
    public String city_name = "";
    public String country_name = "";
    public double latitude = 0;
    public double longitude = 0;
    public boolean selected = false;
    public FamousCity() {}
}
