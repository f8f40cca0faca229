/*
 * Stand-in for MPAndroidChart's MarkerView (com.github.mikephil.charting.components.MarkerView), the superclass
 * of TimeMarkerView: it inflates its layout into itself; a = refreshContent (measures and lays itself out),
 * b = draw(canvas, x, y) at a point, c = getOffsetForDrawingAtPoint, getOffset(). LineChart draws it at the
 * entry the user touches.
 */
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.LineChart;

public class MarkerView extends RelativeLayout {

    private LineChart chartView;

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
        setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        measureAndLayout();
    }

    public void setChartView(LineChart chart) {
        chartView = chart;
    }

    public LineChart getChartView() {
        return chartView;
    }

    /** refreshContent: las subclases rellenan sus vistas y llaman a super, que mide y coloca el marcador. */
    public void a(com.github.mikephil.charting.data.Entry e, com.github.mikephil.charting.highlight.Highlight highlight) {
        measureAndLayout();
    }

    /** draw: dibuja el marcador en el punto, desplazado según c(x, y). */
    public void b(Canvas canvas, float posX, float posY) {
        com.github.mikephil.charting.utils.MPPointF offset = c(posX, posY);
        int save = canvas.save();
        canvas.translate(posX + offset.c_4, posY + offset.d);
        draw(canvas);
        canvas.restoreToCount(save);
    }

    /** getOffsetForDrawingAtPoint */
    public com.github.mikephil.charting.utils.MPPointF c(float posX, float posY) {
        return getOffset();
    }

    public com.github.mikephil.charting.utils.MPPointF getOffset() {
        return new com.github.mikephil.charting.utils.MPPointF(0f, 0f);
    }

    private void measureAndLayout() {
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }
}
