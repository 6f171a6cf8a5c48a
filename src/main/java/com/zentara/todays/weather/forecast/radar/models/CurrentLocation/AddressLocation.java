package com.zentara.todays.weather.forecast.radar.models.CurrentLocation;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One geocoding result: the formatted address and its components.
 */
public class AddressLocation implements Serializable {
    /**
     * Both fields start empty, so a field missing from the JSON reads as empty and not as null.
     */
    public ArrayList<Components> address_components = new ArrayList<>();
    private String formatted_address = "";

    public String getFormatted_address() {
        return formatted_address;
    }
}
