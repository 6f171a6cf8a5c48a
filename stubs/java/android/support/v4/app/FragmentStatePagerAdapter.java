// Stand-in for the Android support library's FragmentStatePagerAdapter (android.support.v4.app):
// each page is the fragment getItem gives, added to the pager (its container) while it is shown.
package android.support.v4.app;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends PagerAdapter {
    private final FragmentManager fragmentManager;
    private final ArrayList<Fragment> fragments = new ArrayList<>();

    public FragmentStatePagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        while (fragments.size() <= position) fragments.add(null);
        Fragment fragment = fragments.get(position);
        if (fragment == null) {
            fragment = getItem(position);
            fragments.set(position, fragment);
            commit(fragmentManager.beginTransaction().add(container.getId(), fragment, null));
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (position < fragments.size()) fragments.set(position, null);
        // Saves no state of the removed fragment, unlike the support library, which restores it
        // when the page returns.
        commit(fragmentManager.beginTransaction().remove((Fragment) object));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).host.getView() == view;
    }

    // At once when it can; inside a running transaction (a pager filled in onViewCreated) it joins
    // that run's queue.
    private static void commit(FragmentTransaction transaction) {
        try {
            transaction.t.commitNowAllowingStateLoss();
        } catch (IllegalStateException e) {
            transaction.commitAllowingStateLoss();
        }
    }
}
