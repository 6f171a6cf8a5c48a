// Stand-in for MPAndroidChart 3's ILineDataSet (com.github.mikephil.charting.interfaces.datasets):
// what the stand-in LineChart draws a data set from.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;

public interface ILineDataSet {

    int getEntryCount();

    Entry getEntryForIndex(int index);

    int getColor();

    float getLineWidth();

    boolean isDrawCirclesEnabled();

    boolean isDrawFilledEnabled();

    Drawable getFillDrawable();

    int getFillColor();

    IValueFormatter getValueFormatter();

    int getValueTextColor();

    float getValueTextSize();
}
