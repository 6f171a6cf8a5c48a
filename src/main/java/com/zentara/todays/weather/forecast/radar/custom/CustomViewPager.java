/*
 * Adds a switch that turns user swiping on or off to a standard ViewPager, and wraps its page
 * changes and touch handling so that exceptions are logged or dropped rather than passed to the
 * caller. Both touch methods apply the same gate: the pager must be enabled, have children, and
 * have either no adapter or an adapter with at least one page.
 */
package com.zentara.todays.weather.forecast.radar.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.utility.DebugLog;

public class CustomViewPager extends ViewPager {

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Starts as true, so the pager swipes normally until setPagingEnabled(false) is called.
	 * Programmatic setCurrentItem calls do not read this flag.
	 */
	private boolean pagingEnabled = true;

    /**
     * Enable or disable paging
     *
     * @param enabled if true, paging will be enabled
     */
    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    @Override
    public void setCurrentItem(int item) {
        // Any exception from the superclass page change is logged and then dropped, so the pager
        // simply stays on its current page.
        try {
            super.setCurrentItem(item);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        try {
            super.setCurrentItem(item, smoothScroll);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // Passes the event to the superclass only when paging is on, there is at least one
            // child view, and any adapter has at least one page. In every other case, and when the
            // superclass throws, the method returns false, so the event is not consumed.
            if (this.pagingEnabled && getChildCount() != 0 && (getAdapter() == null || getAdapter().getCount() != 0)) {
                return super.onTouchEvent(event);
            }
        } catch (Exception e) {

        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            // Uses the same gate as onTouchEvent. Returning false here leaves the event to the
            // child views, so they still get taps while swiping is off.
            if (this.pagingEnabled && getChildCount() != 0 && (getAdapter() == null || getAdapter().getCount() != 0)) {
                return super.onInterceptTouchEvent(event);
            }
        } catch (Exception e) {

        }
        return false;
    }
}
