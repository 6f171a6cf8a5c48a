// Stand-in for MPAndroidChart 3's ViewPortHandler (com.github.mikephil.charting.utils): handed to a
// value formatter; the stand-in chart has no zoom or scroll to describe.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
