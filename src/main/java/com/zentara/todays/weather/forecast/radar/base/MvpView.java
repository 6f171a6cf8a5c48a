package com.zentara.todays.weather.forecast.radar.base;

/**
 * MvpView interface is a marker, used to identify MvpViews.
 *
 */
public interface MvpView {

}
