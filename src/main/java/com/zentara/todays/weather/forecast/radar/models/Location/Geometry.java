/*
 * Holds a place's point, as the geocoding answer nests it under geometry; getLocation returns null
 * when the answer lacks it.
 */
package com.zentara.todays.weather.forecast.radar.models.Location;

import java.io.Serializable;

public class Geometry implements Serializable {
    private Location location;

    public Geometry() {
    }

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
