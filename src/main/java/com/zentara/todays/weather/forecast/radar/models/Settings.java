/*
 * Serializable set of five toggles, all false by default: 12-hour time, Fahrenheit, lock screen,
 * daily notification and ongoing notification.
 */
package com.zentara.todays.weather.forecast.radar.models;

import java.io.Serializable;

public class Settings implements Serializable {
    public boolean isTimeFormat12 = false;
    public boolean isTemperatureF = false;
    public boolean isLockScreen = false;
    public boolean isDailyNotification = false;
    public boolean isOngoingNotification = false;
    public Settings() {
    }
}
