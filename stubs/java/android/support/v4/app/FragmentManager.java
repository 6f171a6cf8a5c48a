// Stand-in for the Android support library's FragmentManager (android.support.v4.app): a view of
// the platform android.app.FragmentManager that holds the support fragments' Hosts.
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    public static final int POP_BACK_STACK_INCLUSIVE = android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE;

    final android.app.FragmentManager fm;

    FragmentManager(android.app.FragmentManager fm) {
        this.fm = fm;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(fm.beginTransaction());
    }

    public Fragment findFragmentById(int id) {
        return Fragment.of(fm.findFragmentById(id));
    }

    public Fragment findFragmentByTag(String tag) {
        return Fragment.of(fm.findFragmentByTag(tag));
    }

    public List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<>();
        for (android.app.Fragment f : fm.getFragments()) {
            if (f instanceof Fragment.Host) fragments.add(Fragment.of(f));
        }
        return fragments;
    }

    public int getBackStackEntryCount() {
        return fm.getBackStackEntryCount();
    }

    public void popBackStack() {
        fm.popBackStack();
    }

    public void popBackStack(String name, int flags) {
        fm.popBackStack(name, flags);
    }

    // One platform manager, one support manager (Glide keys its pending work by it).
    @Override
    public boolean equals(Object o) {
        return o instanceof FragmentManager && ((FragmentManager) o).fm == fm;
    }

    @Override
    public int hashCode() {
        return fm.hashCode();
    }
}
