/*
 * Chooses a widget background drawable from a weather icon name such as "rain" or
 * "partly-cloudy-night". A null name, or any name without its own case, gets the default
 * background.
 */
package com.zentara.todays.weather.forecast.radar.util;

import com.zentara.todays.weather.forecast.radar.R;

public class WeatherIconMapper {

    public static int getBackgroundResource(String icon) {
        // The starting value of 0 is never returned, because every path through the switch assigns
        // a drawable.
        int widgetBg = 0;
        if (icon == null) {
            return R.drawable.default_bg_widget;
        }
        // The null check above must come first, because a switch on a null String throws a
        // NullPointerException. Matching is exact and case-sensitive, so "Rain" gets the default
        // background.
        switch (icon) {
            case "clear-day":
                widgetBg =  R.drawable.clear_day_widget_bg;
                break;
            case "clear-night":
                widgetBg = R.drawable.clear_night_widget_bg;
                break;
            case "rain":
                widgetBg = R.drawable.rain_widget_bg;
                break;
            case "snow":
                widgetBg = R.drawable.snow_widget_bg;
                break;
            case "sleet":
                widgetBg = R.drawable.sleet_widget_bg;
                break;
            case "wind":
                widgetBg = R.drawable.wind_widget_bg;
                break;
            case "fog":
                widgetBg = R.drawable.fog_widget_bg;
                break;
            case "cloudy":
                widgetBg = R.drawable.cloudy_widget_bg;
                break;
            case "partly-cloudy-day":
                widgetBg = R.drawable.partly_cloudy_day_widget_bg;
                break;
            case "partly-cloudy-night":
                widgetBg = R.drawable.partly_cloudy_night_widget_bg;
                break;
            case "night":
                widgetBg =  R.drawable.night_widget_bg;
                break;
            default:
                widgetBg =  R.drawable.default_bg_widget;
        }
        return widgetBg;
    }

}
