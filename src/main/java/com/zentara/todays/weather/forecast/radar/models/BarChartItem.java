/*
 * Carries a bar's progress value and its min and max; progressMax is not set by the constructor,
 * so it stays 0 unless assigned directly.
 */
package com.zentara.todays.weather.forecast.radar.models;

public class BarChartItem {

    public int progress = 0;
    public int progressMax = 0;
    public int min = 0;
    public int max = 0;

    public BarChartItem(int progress, int min, int max) {
        this.progress = progress;
        this.min = min;
        this.max = max;
    }
}
