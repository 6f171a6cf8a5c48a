/*
 * Enum of wind speed units, each holding its name as its value string, so toString and getValue
 * agree, as AppSettings relies on for Kmh. getList passes every constant, in declaration order,
 * through WeatherUtils.getWindSpeedUnitText, so list index 1 is Kmh.
 */
package com.zentara.todays.weather.forecast.radar.models;

import android.content.Context;

import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum WindSpeed {
    Mph("Mph"),
    Kmh("Kmh"),
    Ms("Ms"),
    Knot("Knot"),
    Fts("Fts");

    protected String value;

    public String getValue() {
        return value;
    }

    WindSpeed(String value) {
        this.value = value;
    }

    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for (WindSpeed value : WindSpeed.values()) {
            list.add(WeatherUtils.getWindSpeedUnitText(context, value));
        }
        return list;
    }
}
