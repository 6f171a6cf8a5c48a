// Stand-in for MPAndroidChart 3's Description (com.github.mikephil.charting.components): the
// stand-in chart draws no description.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
