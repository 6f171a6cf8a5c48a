// Stand-in for the Android support library's FragmentTransaction (android.support.v4.app): a
// platform android.app.FragmentTransaction of the support fragments' Hosts.
package android.support.v4.app;

public class FragmentTransaction {
    /**
     * Every call goes to this platform transaction with the fragment's Host. Commits and the back
     * stack therefore follow the platform FragmentManager, not the support library's own manager.
     */
    final android.app.FragmentTransaction t;

    FragmentTransaction(android.app.FragmentTransaction t) {
        this.t = t;
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        t.add(fragment.host, tag);
        return this;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        t.add(containerViewId, fragment.host, tag);
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        t.replace(containerViewId, fragment.host);
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        t.remove(fragment.host);
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        t.addToBackStack(name);
        return this;
    }

    public int commit() {
        return t.commit();
    }

    public int commitAllowingStateLoss() {
        return t.commitAllowingStateLoss();
    }
}
