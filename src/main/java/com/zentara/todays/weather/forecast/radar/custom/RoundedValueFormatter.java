/*
 * Formats chart point values for the charting library as whole numbers, with a superscript mark
 * appended on Lollipop and later.
 */
package com.zentara.todays.weather.forecast.radar.custom;

import android.content.Context;
import android.os.Build;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * A custom value formatter that shows chart values as rounded integers.
 */
public class RoundedValueFormatter implements IValueFormatter {
    private Context context;

    public RoundedValueFormatter(Context context) {
        this.context = context;
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        StringBuilder output = new StringBuilder();
        // Math.round on a float gives an int with half-up rounding, so 21.5 becomes "22" and -3.5
        // becomes "-3".
        output.append(Math.round(value));
        // The suffix is appended only when SDK_INT is at least LOLLIPOP. On older releases the
        // label is the bare number, such as "22".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            output.append("ᵒ");
        return output.toString().trim();
    }
}
