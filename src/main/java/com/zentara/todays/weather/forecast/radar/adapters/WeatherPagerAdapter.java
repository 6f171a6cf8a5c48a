package com.zentara.todays.weather.forecast.radar.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;

import com.zentara.todays.weather.forecast.radar.fragments.WeatherHomeFragment;
import com.zentara.todays.weather.forecast.radar.models.Location.Address;

import java.util.ArrayList;

/**
 * With two or more addresses the pager has two extra end pages for wrap-around: 3 addresses give 5
 * pages in the order last, A, B, C, first.
 */
public class WeatherPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Address> addresses = new ArrayList<>();
    SparseArray<Fragment> fragments = new SparseArray<>();
    private boolean wrapAround = true;
    // Constructor initializes the adapter
    public WeatherPagerAdapter(FragmentManager fm, ArrayList<Address> addrs) {
        // pass the argument to the superclass
        super(fm);
        addresses = addrs;

        // just to init to empty data so that prevent exceptions
        if (addresses == null) {
            // A null list becomes empty, giving zero pages.
            addresses = new ArrayList<>();
        }
        initSlots();
    }

    // With more than one address, two extra pages at the ends mirror the last and first address
    private void initSlots() {
        fragments.clear();
        int size = addresses.size();
        int slots = size > 1 ? size + 2 : size;
        for (int i = 0; i < slots; i++)
            fragments.put(i, null);
    }

    // Creates the page fragment on first request
    @Override
    public Fragment getItem(int position) {
        int index = getDataPosition(position);

        // Fragments are cached per pager position, so the two end copies are separate fragments
        // from the ones they mirror.
        if(fragments.get(position)== null)
            fragments.put(position, WeatherHomeFragment.newInstance(addresses.get(index), position != 1));
        return fragments.get(position);
    }

    /**
     * Maps a pager page to an address index: with 3 addresses, 0 maps to 2, 4 to 0, and 1 to 3 map
     * to 0 to 2. With one address there are no end pages, and page 0 still maps to index 0.
     */
    public int getDataPosition(int position) {
        int size = addresses.size();
        if(position == 0)
            return (size - 1);
        else if(position == (size + 1))
            return 0;
        return (position - 1);
    }

    @Override
    public int getCount() {
        int size = addresses.size();
        return size > 1 ? (size + 2) : size;
    }

    public void refreshFragment(int pos) {
        int size  = addresses.size();
        // End pages are skipped so only real address pages show ads; a single page has none.
        boolean isRefresh = size == 1 || pos != 0 && pos != (size + 1);
        if (fragments.get(pos) != null && isRefresh) {
            // Locate the fragment
            WeatherHomeFragment fragment = (WeatherHomeFragment) fragments.get(pos);
            fragment.showAds();
        }
    }

    /**
     * Update info on specific fragment
     *
     * @param pos: View pager position
     */
    public void updateFragmentAt(int pos) {
        int size = addresses.size();
        boolean isRefresh = true;
        int dataPos;
        if(pos == 0) {
            dataPos = (size - 1);
            // With one address page 0 is that address, not a wrap copy.
            isRefresh = size == 1;
        }
        else if(pos == (size + 1)) {
            dataPos = 0;
            isRefresh = false;
        } else {
            dataPos = (pos - 1);
        }
        if (fragments.get(pos) != null && isRefresh) {
            // Locate the fragment
            WeatherHomeFragment  fragment = (WeatherHomeFragment) fragments.get(pos);
            // The end pages are never updated, so they can show stale data until rebuilt.
            fragment.updateAddress(addresses.get(dataPos), dataPos == 0);
            fragment.showAds();
        }
    }

    public void setFragmentAddress(int pos) {
        int dataPos;
        int size = addresses.size();
        if(pos == 0)
            dataPos = (size - 1);
        else if(pos == (size + 1))
            dataPos = 0;
        else
            dataPos = (pos - 1);
        if(fragments.get(pos) != null)
            ((WeatherHomeFragment)fragments.get(pos)).updateAddress(addresses.get(dataPos), dataPos == 0);
    }
    public int getAddressCount() {
        return addresses == null ? 0 : addresses.size();
    }

    /**
     * After the shared address list changed: the slots follow its new size, pages already made
     * keep their positions and positions past the end are dropped.
     */
    public void refreshAll() {
        SparseArray<Fragment> made = fragments.clone();
        initSlots();
        for (int i = 0; i < fragments.size(); i++)
            fragments.put(i, made.get(i));
        notifyDataSetChanged();
    }

}
