/*
 * Serializable search result with an address name, a country name and a latitude and longitude
 * pair defaulting to zero.
 */
package com.zentara.todays.weather.forecast.radar.models.search;

import java.io.Serializable;

public class SearchAddressEntity implements Serializable{
    public String address_name = "";
    public String country_name = "";
    public double latitude = 0;
    public double longitude = 0;
}
