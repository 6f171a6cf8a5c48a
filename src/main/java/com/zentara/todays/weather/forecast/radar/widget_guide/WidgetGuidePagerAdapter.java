/*
 * Supplies a ViewPager with one PagerWidgetGuideItem fragment per GuideStep, creating each page
 * from its position on demand; it keeps the caller's list itself, so the page count follows that
 * list's current size.
 */
package com.zentara.todays.weather.forecast.radar.widget_guide;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class WidgetGuidePagerAdapter extends FragmentStatePagerAdapter {
    List<GuideStep> items;

    public WidgetGuidePagerAdapter(FragmentManager fm, List<GuideStep> items) {
        super(fm);
        this.items = items;
    }

    @Override
    public Fragment getItem(int position) {
        return PagerWidgetGuideItem.newInstance(items.get(position));
    }

    @Override
    public int getCount() {
        return items.size();
    }

}
