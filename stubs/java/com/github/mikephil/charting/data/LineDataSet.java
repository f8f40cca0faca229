/*
 * Stand-in for MPAndroidChart's LineDataSet (com.github.mikephil.charting.data.LineDataSet), written from
 * HeartRateActivity: w0 = setValues, n0 = notifyDataSetChanged, p0 = setColor, G0 = setMode, E0 =
 * setCubicIntensity, F0 = setDrawCircles, q0 = setDrawValues, y0 = setDrawHighlightIndicators, D0 =
 * setLineWidth (dp), C0 = setFillDrawable, B0 = setDrawFilled, v0 = getValues; nested enum a_2 = Mode.
 */
package com.github.mikephil.charting.data;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet implements com.github.mikephil.charting.interfaces.datasets.ILineDataSet {

    /** Mode: sin modo se unen los puntos con rectas. */
    public enum Mode { HORIZONTAL_BEZIER }

    private List<Entry> values;
    private final String label;
    private int color = 0xFF8CEAFF;
    private Mode mode;
    private float cubicIntensity = 0.2f;
    private boolean drawCircles = true;
    private boolean drawValues = true;
    private boolean drawHighlightIndicators = true;
    private float lineWidth = 1f;
    private Drawable fillDrawable;
    private boolean drawFilled;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineDataSet(List<Entry> values, String label) {
        this.values = values != null ? values : new ArrayList<Entry>();
        this.label = label;
    }

    /** setValues */
    public void w0(List<Entry> values) {
        this.values = values != null ? values : new ArrayList<Entry>();
    }

    /** notifyDataSetChanged: nada que recalcular, los valores se leen al dibujar. */
    public void n0() {
    }

    /** setColor */
    public void p0(int color) {
        this.color = color;
    }

    /** setMode */
    public void G0(Mode mode) {
        this.mode = mode;
    }

    /** setCubicIntensity */
    public void E0(float intensity) {
        cubicIntensity = Math.max(0.05f, Math.min(1f, intensity));
    }

    /** setDrawCircles */
    public void F0(boolean enabled) {
        drawCircles = enabled;
    }

    /** setDrawValues */
    public void q0(boolean enabled) {
        drawValues = enabled;
    }

    /** setDrawHighlightIndicators (el stand-in no dibuja líneas de resaltado) */
    public void y0(boolean enabled) {
        drawHighlightIndicators = enabled;
    }

    /** setLineWidth, en dp */
    public void D0(float width) {
        lineWidth = width;
    }

    /** setFillDrawable */
    public void C0(Drawable drawable) {
        fillDrawable = drawable;
    }

    /** setDrawFilled */
    public void B0(boolean filled) {
        drawFilled = filled;
    }

    /** getValues */
    @Override
    public List<Entry> v0() {
        return values;
    }

    @Override
    public void draw(Canvas canvas, Matrix toPixels, RectF area, float density) {
        if (values.isEmpty()) return;
        float[] pts = new float[values.size() * 2];
        for (int n = 0; n < values.size(); n++) {
            pts[2 * n] = values.get(n).f();
            pts[2 * n + 1] = values.get(n).c();
        }
        toPixels.mapPoints(pts);

        Path line = new Path();
        line.moveTo(pts[0], pts[1]);
        for (int n = 2; n < pts.length; n += 2) {
            if (mode == Mode.HORIZONTAL_BEZIER) {
                float dx = (pts[n] - pts[n - 2]) * cubicIntensity;
                line.cubicTo(pts[n - 2] + dx, pts[n - 1], pts[n] - dx, pts[n + 1], pts[n], pts[n + 1]);
            } else {
                line.lineTo(pts[n], pts[n + 1]);
            }
        }

        if (drawFilled && fillDrawable != null && pts.length > 2) {
            Path fill = new Path(line);
            fill.lineTo(pts[pts.length - 2], area.bottom);
            fill.lineTo(pts[0], area.bottom);
            fill.close();
            int save = canvas.save();
            canvas.clipPath(fill);
            fillDrawable.setBounds((int) area.left, (int) area.top, (int) area.right, (int) area.bottom);
            fillDrawable.draw(canvas);
            canvas.restoreToCount(save);
        }

        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth * density);
        canvas.drawPath(line, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(9 * density);
        for (int n = 0; n < pts.length; n += 2) {
            if (drawCircles) canvas.drawCircle(pts[n], pts[n + 1], 4 * density, paint);
            if (drawValues) canvas.drawText(String.valueOf(values.get(n / 2).c()), pts[n], pts[n + 1] - 5 * density, paint);
        }
    }
}
