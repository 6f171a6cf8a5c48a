/*
 * Contract the presenter drives: show the address and unit settings, and receive chosen radar
 * types.
 */
package com.zentara.todays.weather.forecast.radar.radar;

import com.zentara.todays.weather.forecast.radar.base.MvpView;
import com.zentara.todays.weather.forecast.radar.models.AppSettings;

public interface RadarView extends MvpView, RadarTypeListener {
    void showAddress(String address);

    void showSettings(AppSettings settings);
}
