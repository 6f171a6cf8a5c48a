/*
 * Enum of pressure units, each holding its name as its value string. getList passes every
 * constant, in declaration order, through WeatherUtils.getPressureUnitText, so list index i
 * matches values()[i]: for example, index 2 is hPa and index 3 is mbar.
 */
package com.zentara.todays.weather.forecast.radar.models;

import android.content.Context;

import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Pressure {
    mmHg("mmHg"),
    inHg("inHg"),
    hPa("hPa"),
    mbar("mbar");
    protected String value;

    public String getValue() {
        return value;
    }

    Pressure(String value) {
        this.value = value;
    }

    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for (Pressure value : Pressure.values()) {
            list.add(WeatherUtils.getPressureUnitText(context, value));
        }
        return list;
    }
}
