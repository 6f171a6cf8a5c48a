package com.zentara.todays.weather.forecast.radar.weather.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in a thin, light face, as the large temperature of the news screens shows it.
 */
public class TextViewIos extends TextView {

    public TextViewIos(Context context) {
        this(context, null);
    }

    public TextViewIos(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set after super, so it overrides any typeface from the XML attributes.
        setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
    }
}
