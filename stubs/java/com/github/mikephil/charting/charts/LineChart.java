// Stand-in for MPAndroidChart 3's LineChart (com.github.mikephil.charting.charts): a view that draws
// its data sets' lines (colour, line width, optional fill and circles) and, through each set's value
// formatter, their values as text. The y range is the left axis's minimum and maximum where set, else
// the data's. It draws no axes, grid, legend or description and has no touch gestures.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Each draw scans all entries for the x and y extents and maps them into the view, inset 15 dp on
 * every side. For each data set it fills under the line if asked, strokes the line, marks the
 * points and writes the formatted values.
 */
public class LineChart extends View {

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    // The stand-in has no touch gestures or grid background, so these settings change nothing.
    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setDragDecelerationEnabled(boolean enabled) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY());
                yMax = Math.max(yMax, e.getY());
            }
        }
        if (xMin > xMax) {
            return;
        }
        if (axisLeft.isAxisMinCustom()) yMin = axisLeft.getAxisMinimum();
        if (axisLeft.isAxisMaxCustom()) yMax = axisLeft.getAxisMaximum();
        float density = getResources().getDisplayMetrics().density;
        float offset = 15f * density;
        float left = getPaddingLeft() + offset, right = getWidth() - getPaddingRight() - offset;
        float top = getPaddingTop() + offset, bottom = getHeight() - getPaddingBottom() - offset;
        // Equal values give a scale of zero, which puts every point at the centre.
        float xScale = xMax > xMin ? (right - left) / (xMax - xMin) : 0f;
        float yScale = yMax > yMin ? (bottom - top) / (yMax - yMin) : 0f;

        for (int i = 0; i < data.getDataSetCount(); i++) {
            ILineDataSet set = data.getDataSetByIndex(i);
            int count = set.getEntryCount();
            if (count == 0) {
                continue;
            }
            float[] px = new float[count];
            float[] py = new float[count];
            Path line = new Path();
            for (int j = 0; j < count; j++) {
                Entry e = set.getEntryForIndex(j);
                px[j] = xScale == 0f ? (left + right) / 2f : left + (e.getX() - xMin) * xScale;
                py[j] = yScale == 0f ? (top + bottom) / 2f : bottom - (e.getY() - yMin) * yScale;
                if (j == 0) line.moveTo(px[j], py[j]);
                else line.lineTo(px[j], py[j]);
            }
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(px[count - 1], bottom);
                fill.lineTo(px[0], bottom);
                fill.close();
                Drawable drawable = set.getFillDrawable();
                if (drawable != null) {
                    canvas.save();
                    canvas.clipPath(fill);
                    drawable.setBounds((int) left, (int) top, (int) right, (int) bottom);
                    drawable.draw(canvas);
                    canvas.restore();
                } else {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(set.getFillColor());
                    // Fill alpha is fixed at 85 rather than taken from the data set.
                    paint.setAlpha(85);
                    canvas.drawPath(fill, paint);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(line, paint);

            float circleRadius = 4f * density;
            paint.setStyle(Paint.Style.FILL);
            // Circles take the line colour, since the paint colour is not changed after the
            // stroke; no circle colours or holes are drawn.
            if (set.isDrawCirclesEnabled()) {
                for (int j = 0; j < count; j++) {
                    canvas.drawCircle(px[j], py[j], circleRadius, paint);
                }
            }
            paint.setColor(set.getValueTextColor());
            paint.setTextSize(set.getValueTextSize() * density);
            float valueOffset = set.isDrawCirclesEnabled() ? circleRadius * 1.75f : circleRadius / 2f;
            // Values are written for every entry, with no check of a draw-values setting or a
            // visible-value limit as in the library.
            for (int j = 0; j < count; j++) {
                Entry e = set.getEntryForIndex(j);
                String text = set.getValueFormatter().getFormattedValue(e.getY(), e, i, viewPortHandler);
                canvas.drawText(text, px[j], py[j] - valueOffset, paint);
            }
        }
    }
}
