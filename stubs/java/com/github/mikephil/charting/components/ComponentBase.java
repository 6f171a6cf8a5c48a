// Stand-in for MPAndroidChart 3's ComponentBase (com.github.mikephil.charting.components): a chart
// part that can be turned off.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    protected boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
