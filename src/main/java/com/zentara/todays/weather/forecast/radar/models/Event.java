/*
 * Enum with one constant, WEATHER_NEWS_STATUS_CHANGED, usable as an event tag.
 */
package com.zentara.todays.weather.forecast.radar.models;

public enum Event {
    WEATHER_NEWS_STATUS_CHANGED
}
