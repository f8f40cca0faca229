/*
 * Stand-in for MPAndroidChart's LineData (com.github.mikephil.charting.data.LineData): LineData(dataSets),
 * getDataSetCount, getDataSetByIndex and notifyDataChanged, written from its callers.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineData {

    private final List<ILineDataSet> dataSets;

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets != null ? dataSets : new ArrayList<ILineDataSet>();
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public ILineDataSet getDataSetByIndex(int index) {
        // A bad index throws here; the library returns null.
        return dataSets.get(index);
    }

    /** Nada que recalcular: el gráfico lee los valores al dibujar. */
    public void notifyDataChanged() {
    }
}
