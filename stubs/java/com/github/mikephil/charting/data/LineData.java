/*
 * Stand-in for MPAndroidChart 2.x's LineData: the x labels and the one data set of a line chart.
 */
package com.github.mikephil.charting.data;

import java.util.List;

public class LineData {

    private final List<String> xVals;
    private final LineDataSet dataSet;
    private float valueTextSize;
    private boolean drawValues;

    /**
     * @throws IllegalArgumentException when the set has more entries than there are x labels
     */
    public LineData(List<String> xVals, LineDataSet dataSet) {
        if (dataSet.getEntryCount() > xVals.size()) {
            throw new IllegalArgumentException("One or more of the DataSet Entry arrays are longer than the x-values array of this ChartData object.");
        }
        this.xVals = xVals;
        this.dataSet = dataSet;
    }

    public int getXValCount() {
        return xVals.size();
    }

    public LineDataSet getDataSetByIndex(int index) {
        return index == 0 ? dataSet : null;
    }

    public void setValueTextSize(float size) {
        valueTextSize = size;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }
}
