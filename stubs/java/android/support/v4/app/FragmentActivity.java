// Stand-in for the Android support library's FragmentActivity (android.support.v4.app): its support
// FragmentManager is a view of the platform one; a <fragment> layout tag naming a support Fragment
// becomes a container with the tag's id that the fragment is added to.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class FragmentActivity extends Activity {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Hosts cannot be rebuilt from saved state: a recreated activity adds its fragments anew.
        if (savedInstanceState != null) savedInstanceState.remove("android:fragments");
        super.onCreate(savedInstanceState);
    }

    public FragmentManager getSupportFragmentManager() {
        // A new wrapper on every call, unlike the support library, which keeps one manager;
        // compare managers with equals, not ==.
        return new FragmentManager(getFragmentManager());
    }

    @Override
    public void onBackPressed() {
        android.app.FragmentManager fm = getFragmentManager();
        if (fm.isStateSaved() || !fm.popBackStackImmediate()) super.onBackPressed();
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if (!"fragment".equals(name)) return super.onCreateView(parent, name, context, attrs);
        String className = attrs.getAttributeValue(null, "class");
        if (className == null) className = attrs.getAttributeValue(ANDROID, "name");
        Fragment fragment;
        try {
            fragment = (Fragment) context.getClassLoader().loadClass(className).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Unable to instantiate fragment " + className, e);
        }
        FrameLayout container = new FrameLayout(context);
        container.setId(attrs.getAttributeResourceValue(ANDROID, "id", View.NO_ID));
        getFragmentManager().beginTransaction()
                .add(container.getId(), fragment.host, attrs.getAttributeValue(ANDROID, "tag")).commitNow();
        return container;
    }
}
