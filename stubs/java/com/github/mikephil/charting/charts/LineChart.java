/*
 * Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting.charts.LineChart), written from
 * HeartRateActivity and TimeMarkerView. It draws its data sets' entries as lines between the left axis'
 * minimum and maximum and, when the user touches it, shows the marker view it was given at the nearest entry.
 * t() = notifyDataSetChanged; g() and B() are no-argument calls whose real names are unknown: here they redraw.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.List;

public class LineChart extends ViewGroup {

    private final com.github.mikephil.charting.components.YAxis axisLeft = new com.github.mikephil.charting.components.YAxis();
    private final com.github.mikephil.charting.components.YAxis axisRight = new com.github.mikephil.charting.components.YAxis();
    private final com.github.mikephil.charting.components.AxisBase xAxis = new com.github.mikephil.charting.components.AxisBase();
    private final com.github.mikephil.charting.components.ComponentBase description = new com.github.mikephil.charting.components.ComponentBase();
    private final com.github.mikephil.charting.components.ComponentBase legend = new com.github.mikephil.charting.components.ComponentBase();
    private com.github.mikephil.charting.data.LineData data;
    private com.github.mikephil.charting.components.MarkerView marker;
    private com.github.mikephil.charting.data.Entry highlighted;
    private final Matrix toPixels = new Matrix();
    private final RectF area = new RectF();

    public LineChart(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public com.github.mikephil.charting.components.YAxis getAxisLeft() {
        return axisLeft;
    }

    public com.github.mikephil.charting.components.YAxis getAxisRight() {
        return axisRight;
    }

    public com.github.mikephil.charting.components.AxisBase getXAxis() {
        return xAxis;
    }

    public com.github.mikephil.charting.components.ComponentBase getDescription() {
        return description;
    }

    public com.github.mikephil.charting.components.ComponentBase getLegend() {
        return legend;
    }

    /** Los datos, o null si aún no se dieron. */
    public com.github.mikephil.charting.data.LineData getData() {
        return data;
    }

    public void setData(com.github.mikephil.charting.data.LineData data) {
        this.data = data;
        highlighted = null;
        invalidate();
    }

    public void setMarker(com.github.mikephil.charting.components.MarkerView marker) {
        this.marker = marker;
    }

    /** notifyDataSetChanged */
    public void t() {
        invalidate();
    }

    /** Llamada sin argumentos (nombre real desconocido): vuelve a dibujar. */
    public void g() {
        invalidate();
    }

    /** Llamada sin argumentos (nombre real desconocido): vuelve a dibujar. */
    public void B() {
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    /** Calcula el paso de valores a píxeles; false si no hay valores. */
    private boolean computeTransform() {
        if (data == null) return false;
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (int n = 0; n < data.e(); n++) {
            for (com.github.mikephil.charting.data.Entry entry : data.d(n).v0()) {
                xMin = Math.min(xMin, entry.f());
                xMax = Math.max(xMax, entry.f());
                yMin = Math.min(yMin, entry.c());
                yMax = Math.max(yMax, entry.c());
            }
        }
        if (xMin > xMax) return false;
        yMin = axisLeft.minimumOr(yMin);
        yMax = axisLeft.maximumOr(yMax);
        if (xMax == xMin) xMax = xMin + 1;
        if (yMax == yMin) yMax = yMin + 1;
        area.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        toPixels.setTranslate(-xMin, -yMin);
        toPixels.postScale(area.width() / (xMax - xMin), -area.height() / (yMax - yMin));
        toPixels.postTranslate(area.left, area.bottom);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!computeTransform()) return;
        float density = getResources().getDisplayMetrics().density;
        int save = canvas.save();
        canvas.clipRect(area);
        for (int n = 0; n < data.e(); n++) data.d(n).draw(canvas, toPixels, area, density);
        canvas.restoreToCount(save);
        if (marker != null && highlighted != null) {
            float[] point = {highlighted.f(), highlighted.c()};
            toPixels.mapPoints(point);
            marker.a(highlighted, new com.github.mikephil.charting.highlight.Highlight());
            marker.b(canvas, point[0], point[1]);
        }
    }

    /** Al tocar se resalta la entrada más cercana en x, donde se dibuja el marcador. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) performClick();
        if (!computeTransform()) return super.onTouchEvent(event);
        float best = Float.MAX_VALUE;
        com.github.mikephil.charting.data.Entry nearest = null;
        for (int n = 0; n < data.e(); n++) {
            List<com.github.mikephil.charting.data.Entry> values = data.d(n).v0();
            for (com.github.mikephil.charting.data.Entry entry : values) {
                float[] point = {entry.f(), entry.c()};
                toPixels.mapPoints(point);
                float distance = Math.abs(point[0] - event.getX());
                if (distance < best) {
                    best = distance;
                    nearest = entry;
                }
            }
        }
        highlighted = nearest;
        invalidate();
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
