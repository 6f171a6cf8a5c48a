package com.zentara.todays.weather.forecast.radar.weather.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * Drops clicks that come within 600 ms of the previous click. Uptime is used so changes to the
 * wall clock do not matter.
 */
public abstract class ThrottledClickListener implements View.OnClickListener {

    private long lastClickTime;

    @Override
    public final void onClick(View view) {
        // Uptime of the current click
        long eventTime = SystemClock.uptimeMillis();
        // The time between the last click event received and the current one
        long timeBetweenClicks = eventTime - lastClickTime;
        // Every click updates the timestamp, including dropped ones, so rapid repeated taps keep
        // being suppressed until a 600 ms gap occurs.
        lastClickTime = eventTime;
        // If the time between clicks is greater than 600ms perform the action
        if (timeBetweenClicks > 600) {
            onThrottledClick(view);
        }
    }
    /**
     * This will be called when the click action is not throttled
     * @param view The view that have been clicked
     */
    public abstract void onThrottledClick(View view);

}
