/*
 * Stand-in for MPAndroidChart's LineChart (com.github.mikephil.charting.charts.LineChart), written from
 * HeartRateActivity and TimeMarkerView. It draws its data sets' entries as lines between the left axis'
 * minimum and maximum and, when the user touches it, shows the marker view it was given at the nearest entry.
 * It has no zoom: fitScreen and notifyDataSetChanged only redraw.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

public class LineChart extends ViewGroup {

    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final AxisBase xAxis = new AxisBase();
    private final ComponentBase description = new ComponentBase();
    private final ComponentBase legend = new ComponentBase();
    private LineData data;
    private MarkerView marker;
    private Entry highlighted;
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

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public AxisBase getXAxis() {
        return xAxis;
    }

    public ComponentBase getDescription() {
        return description;
    }

    public ComponentBase getLegend() {
        return legend;
    }

    /** Los datos, o null si aún no se dieron. */
    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        highlighted = null;
        invalidate();
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    /** Deja que la vista contenedora intercepte los toques. */
    public void enableScroll() {
        ViewParent parent = getParent();
        if (parent != null) parent.requestDisallowInterceptTouchEvent(false);
    }

    public void fitScreen() {
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    /** Calcula el paso de valores a píxeles; false si no hay valores. */
    private boolean computeTransform() {
        if (data == null) return false;
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (int n = 0; n < data.getDataSetCount(); n++) {
            for (Entry entry : data.getDataSetByIndex(n).getValues()) {
                xMin = Math.min(xMin, entry.getX());
                xMax = Math.max(xMax, entry.getX());
                yMin = Math.min(yMin, entry.getY());
                yMax = Math.max(yMax, entry.getY());
            }
        }
        if (xMin > xMax) return false;
        // Unset limits give the data's exact range; the library pads it 10% top and bottom by
        // default.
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
        // With no data nothing is drawn; the library draws its no-data text.
        if (!computeTransform()) return;
        float density = getResources().getDisplayMetrics().density;
        int save = canvas.save();
        canvas.clipRect(area);
        for (int n = 0; n < data.getDataSetCount(); n++) data.getDataSetByIndex(n).draw(canvas, toPixels, area, density);
        canvas.restoreToCount(save);
        if (marker != null && highlighted != null) {
            float[] point = {highlighted.getX(), highlighted.getY()};
            toPixels.mapPoints(point);
            marker.refreshContent(highlighted, new Highlight());
            marker.draw(canvas, point[0], point[1]);
        }
    }

    /** Al tocar se resalta la entrada más cercana en x, donde se dibuja el marcador. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) performClick();
        if (!computeTransform()) return super.onTouchEvent(event);
        float best = Float.MAX_VALUE;
        Entry nearest = null;
        for (int n = 0; n < data.getDataSetCount(); n++) {
            List<Entry> values = data.getDataSetByIndex(n).getValues();
            for (Entry entry : values) {
                float[] point = {entry.getX(), entry.getY()};
                toPixels.mapPoints(point);
                float distance = Math.abs(point[0] - event.getX());
                if (distance < best) {
                    best = distance;
                    nearest = entry;
                }
            }
        }
        // Any touch action re-highlights and none clears it; in the library a tap highlights, and
        // tapping the same entry again clears it.
        highlighted = nearest;
        invalidate();
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
