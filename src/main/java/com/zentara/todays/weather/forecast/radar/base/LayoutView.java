/*
 * Marker interface for layout-based views, adding nothing to BaseView.
 */
package com.zentara.todays.weather.forecast.radar.base;

public interface LayoutView extends BaseView {

}
