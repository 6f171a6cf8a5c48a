/*
 * Wraps fragment transactions: a fragment is added to a container and then either pushed on the
 * back stack or shown after the back stack is cleared.
 */
package com.zentara.todays.weather.forecast.radar.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentHelper {
    public static void replaceFragment(Fragment fragment, boolean addToBackStack, String tag, FragmentManager fragmentManager, int containerViewId) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // add keeps any fragment already in the container, so the new one is layered on top of it
        // instead of taking its place.
        fragmentTransaction.add(containerViewId, fragment, tag);

        if (addToBackStack) {
            fragmentTransaction.addToBackStack(tag);
        } else {
            // The back-stack pops are requested before this transaction commits.
            clearBackStack(fragmentManager);
        }

        fragmentTransaction.commit();
    }

    public static void clearBackStack(FragmentManager fragmentManager) {
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }

        // When entries remain, an inclusive pop with a null name removes all of them.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
