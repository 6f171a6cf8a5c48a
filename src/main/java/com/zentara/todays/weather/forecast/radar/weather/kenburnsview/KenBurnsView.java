package com.zentara.todays.weather.forecast.radar.weather.kenburnsview;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView that slowly zooms into its image while panning across it, then back, for as long
 * as it is on screen. The parent clips what grows past its bounds.
 */
public class KenBurnsView extends ImageView {
    /**
     * This is one leg in milliseconds; with REVERSE, a full zoom in and back takes 40 seconds.
     */
    private static final long PAN_DURATION = 20000L;
    private ObjectAnimator animator;

    public KenBurnsView(Context context) {
        this(context, null);
    }

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The pan stays inside what the zoom adds on each side (10% of the width at 1.2), so no edge shows.
        float pan = 0.08f * getResources().getDisplayMetrics().widthPixels;
        animator = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, 1.2f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, 1.2f),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f, pan));
        animator.setDuration(PAN_DURATION);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            // Cancel leaves the current scale and shift; the next attach builds a new animator
            // that starts again at 1.0.
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }
}
