package com.zentara.todays.weather.forecast.radar.weather.indicator;

/**
 * What the lock screen pages ask of the lock screen that holds them.
 */
public interface PageIndicatorListener {
    /**
     * The unlock bar is touched: the swipe layout must leave the drag to the bar.
     */
    void disableSwipeIntercept();

    /**
     * A list inside a page is touched: the pager must leave the scroll to the list.
     */
    void disablePagerIntercept();

    /**
     * The holding lock screen does the closing; a page only asks for it.
     */
    void closeLockScreen();
}
