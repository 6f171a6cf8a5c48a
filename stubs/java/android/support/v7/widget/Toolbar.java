// Stand-in for the Android support library's Toolbar (android.support.v7.widget): the platform
// Toolbar, so AppCompatActivity.setSupportActionBar can hand it to the platform action bar.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Toolbar extends android.widget.Toolbar {

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
