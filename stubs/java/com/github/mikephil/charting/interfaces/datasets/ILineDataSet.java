/*
 * Stand-in for MPAndroidChart's ILineDataSet (com.github.mikephil.charting.interfaces.datasets.ILineDataSet),
 * the element type of LineData's list, written from its callers. It offers what the LineChart stand-in needs:
 * the values and drawing them.
 */
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface ILineDataSet {

    List<Entry> getValues();

    /** Dibuja los valores en el área del gráfico; toPixels pasa de valores a píxeles. */
    void draw(Canvas canvas, Matrix toPixels, RectF area, float density);
}
