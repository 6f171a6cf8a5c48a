/*
 * Serializable search response: a key string and a list of result entities, which stays null until
 * assigned.
 */
package com.zentara.todays.weather.forecast.radar.models.search;

import java.io.Serializable;
import java.util.List;

public class SearchAddress implements Serializable{
    public String key = "";
    public List<SearchAddressEntity> results;
}
