package com.zentara.todays.weather.forecast.radar.weather.customview;

import android.support.v4.view.ViewPager;

import com.zentara.todays.weather.forecast.radar.adapters.WeatherPagerAdapter;
import com.zentara.todays.weather.forecast.radar.custom.CustomViewPager;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;

import java.util.ArrayList;

/**
 * Follows the home pager: the page that comes into view gets its address loaded, and once a swipe
 * settles on one of the two end pages (copies of the last and the first address, see
 * WeatherPagerAdapter) the pager jumps without animation to the page they copy, so swiping wraps
 * around.
 */
public class WeatherPageListener implements ViewPager.OnPageChangeListener {
    private CustomViewPager viewPager;
    private WeatherPagerAdapter pagerAdapter;
    private ArrayList<Address> addresses;

    public WeatherPageListener(CustomViewPager viewPager, WeatherPagerAdapter pagerAdapter, ArrayList<Address> addresses) {
        this.viewPager = viewPager;
        this.pagerAdapter = pagerAdapter;
        this.addresses = addresses;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // This also fires for the silent jumps below, so the copied page gets its address loaded.
        pagerAdapter.setFragmentAddress(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        int size = addresses.size();
        // With one address there are no end pages.
        if (state != ViewPager.SCROLL_STATE_IDLE || size < 2) {
            return;
        }
        // With 3 addresses the pages are 0 to 4: page 0 jumps to 3 and page 4 to 1. Waiting for
        // idle lets the swipe finish first.
        if (viewPager.getCurrentItem() == 0) {
            viewPager.setCurrentItem(size, false);
        } else if (viewPager.getCurrentItem() == size + 1) {
            viewPager.setCurrentItem(1, false);
        }
    }
}
