package com.zentara.todays.weather.forecast.radar.weather.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Slide to unlock: the thumb is dragged along the bar, and letting it go at the end unlocks.
 * Let go anywhere else, it goes back to the start.
 */
public class UnlockBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
    private OnUnlockListener listener;

    public UnlockBar(Context context) {
        this(context, null);
    }

    public UnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(100);
        // The bar listens to itself, so a later setOnSeekBarChangeListener call would stop
        // unlocking.
        setOnSeekBarChangeListener(this);
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
        this.listener = listener;
    }

    public void reset() {
        setProgress(0);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Only a release at full progress (100) unlocks; 99 snaps back to 0. After unlocking, the
        // thumb stays at the end until reset is called.
        if (getProgress() < getMax()) {
            reset();
        } else if (listener != null) {
            listener.onUnlock();
        }
    }

    public interface OnUnlockListener {
        void onUnlock();
    }
}
