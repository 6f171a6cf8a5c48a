/*
 * Enum of precipitation units, each holding its name as its value string. getList passes every
 * constant, in declaration order, through WeatherUtils.getPrecipitationUnitText, so list index i
 * matches values()[i]: index 0 is mm and index 1 is in.
 */
package com.zentara.todays.weather.forecast.radar.models;

import android.content.Context;

import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Precipitation {
    mm("mm"),
    in("in");
    protected String value;

    public String getValue() {
        return value;
    }

    Precipitation(String value) {
        this.value = value;
    }

    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for (Precipitation value : Precipitation.values()) {
            list.add(WeatherUtils.getPrecipitationUnitText(context, value));
        }
        return list;
    }
}
