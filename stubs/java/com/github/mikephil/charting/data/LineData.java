// Stand-in for MPAndroidChart 3's LineData (com.github.mikephil.charting.data): the data sets of a
// LineChart. The stand-in chart reads the entries when it draws and has no highlighting.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {

    private final List<ILineDataSet> dataSets;

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public ILineDataSet getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    /**
     * Does nothing here; in MPAndroidChart this recomputes the data's y range from its entries.
     */
    public void notifyDataChanged() {
    }

    public void setHighlightEnabled(boolean enabled) {
    }
}
