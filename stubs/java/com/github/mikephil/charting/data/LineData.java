/*
 * Stand-in for MPAndroidChart's LineData (com.github.mikephil.charting.data.LineData): LineData(dataSets),
 * e = getDataSetCount, d = getDataSetByIndex, q = notifyDataChanged.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class LineData {

    private final List<com.github.mikephil.charting.interfaces.datasets.ILineDataSet> dataSets;

    public LineData(List<com.github.mikephil.charting.interfaces.datasets.ILineDataSet> dataSets) {
        this.dataSets = dataSets != null ? dataSets : new ArrayList<com.github.mikephil.charting.interfaces.datasets.ILineDataSet>();
    }

    /** getDataSetCount */
    public int e() {
        return dataSets.size();
    }

    /** getDataSetByIndex */
    public com.github.mikephil.charting.interfaces.datasets.ILineDataSet d(int index) {
        return dataSets.get(index);
    }

    /** notifyDataChanged: nada que recalcular, el gráfico lee los valores al dibujar. */
    public void q() {
    }
}
