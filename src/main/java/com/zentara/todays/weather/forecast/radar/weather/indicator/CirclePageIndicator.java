/*
 * Sizes its circles from the screen density and keeps the filled one in step with the pager it is
 * given. setViewPager registers the view as a page-change listener and copies the pager's current
 * item. After that, onPageSelected moves the filled circle and redraws, and every pager callback
 * is forwarded to the optional second listener. The page count is read from the pager's adapter on
 * each draw, so nothing is drawn until setViewPager has been called on a pager that has an
 * adapter.
 */
package com.zentara.todays.weather.forecast.radar.weather.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One circle per page of a ViewPager, in a centred row: the current page filled, the others
 * outlined. It follows the pager's page changes and passes them on to its own listener.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private ViewPager viewPager;
    /**
     * Optional: each of the three callbacks checks it for null before forwarding.
     */
    private ViewPager.OnPageChangeListener listener;
    /**
     * Index of the filled circle. It is taken from the pager in setViewPager and on each
     * selection.
     */
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Defaults are a 3dp radius and a 1dp outline: at a density of 2 these are 6px and 2px.
        radius = 3 * density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(density);
        strokePaint.setColor(Color.WHITE);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setRadius(float radius) {
        this.radius = radius;
        // A new radius changes the measured height, so layout must run again, not only a redraw.
        requestLayout();
        invalidate();
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    private int getPageCount() {
        // Zero when there is no pager or no adapter, which makes onDraw return before drawing.
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    /**
     * Takes the width it is offered, so the row stays centred when the page count changes, and the
     * height of one circle.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The outline is centred on the circle's edge, so it reaches half a stroke past it on each
        // side. With radius 6 and stroke 2 the height is 14px plus padding.
        int height = (int) Math.ceil(2 * radius + strokePaint.getStrokeWidth()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        // Circles are one radius apart: n circles take (3n - 1) radii.
        float step = 3 * radius;
        // Centres the row in the padded width. For 5 pages at radius 6 the row is 14 radii, or
        // 84px, so on a 300px content width the row starts 108px in from the left padding.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - (3 * count - 1) * radius) / 2f;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            // The first centre is one radius in from the row's left edge. Each later centre is one
            // step further on: a diameter plus a one-radius gap.
            float x = left + radius + i * step;
            // currentPage is not clamped: if it lies outside 0..count-1, every circle is outlined.
            canvas.drawCircle(x, y, radius, i == currentPage ? fillPaint : strokePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
