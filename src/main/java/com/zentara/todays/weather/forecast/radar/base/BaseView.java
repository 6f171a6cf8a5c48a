/*
 * Marker interface for activity views, adding nothing to MvpView.
 */
package com.zentara.todays.weather.forecast.radar.base;

public interface BaseView extends MvpView {

}
