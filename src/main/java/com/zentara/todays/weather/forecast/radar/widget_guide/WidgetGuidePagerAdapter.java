package com.zentara.todays.weather.forecast.radar.widget_guide;

import android.support.v4.app.i;
import android.support.v4.app.n;
import android.support.v4.app.s;

import java.util.List;

/**
 * Pager adapter with one page per widget guide item; the page count follows the list it was given.
 */
public class WidgetGuidePagerAdapter extends s {
    List<GuideStep> items;

    public WidgetGuidePagerAdapter(n fm, List<GuideStep> items) {
        super(fm);
        this.items = items;
    }

    @Override
    public i a(int position) {
        // Builds a fresh page fragment for the guide at this position; position must be within
        // items.
        return PagerWidgetGuideItem.newInstance(items.get(position));
    }

    @Override
    public int b() {
        return items.size();
    }

}
