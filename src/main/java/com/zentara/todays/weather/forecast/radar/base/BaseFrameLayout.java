/*
 * Frame layout base that, when its context is a BaseActivity, keeps that activity and calls its
 * onInit hook from the constructor; with any other context getBaseActivity returns null.
 */
package com.zentara.todays.weather.forecast.radar.base;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseFrameLayout extends FrameLayout implements LayoutView {

    private BaseActivity activity;

    public BaseFrameLayout(Context context) {
        super(context);
        attachActivity(context);
    }

    private void attachActivity(Context context) {
        if (context instanceof BaseActivity) {
            activity = (BaseActivity) context;
            activity.onInit();
        }
    }

    public BaseActivity getBaseActivity() {
        return activity;
    }

    protected abstract void refresh();
}
