/*
 * Stand-in for MPAndroidChart's LineDataSet (com.github.mikephil.charting.data.LineDataSet), written from
 * HeartRateActivity: the values, colour, mode (of Mode, only HORIZONTAL_BEZIER), cubic intensity, circles,
 * values' text, highlight lines (not drawn here), line width in dp and the fill.
 */
package com.github.mikephil.charting.data;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet implements ILineDataSet {

    /** Sin modo se unen los puntos con rectas. */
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

    public void setValues(List<Entry> values) {
        this.values = values != null ? values : new ArrayList<Entry>();
    }

    /** Nada que recalcular: los valores se leen al dibujar. */
    public void notifyDataSetChanged() {
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setCubicIntensity(float intensity) {
        cubicIntensity = Math.max(0.05f, Math.min(1f, intensity));
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    /** El stand-in no dibuja líneas de resaltado. */
    public void setDrawHighlightIndicators(boolean enabled) {
        drawHighlightIndicators = enabled;
    }

    /** En dp. */
    public void setLineWidth(float width) {
        // Taken as is; the library caps it at 10 dp.
        lineWidth = width;
    }

    public void setFillDrawable(Drawable drawable) {
        fillDrawable = drawable;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    @Override
    public List<Entry> getValues() {
        return values;
    }

    @Override
    public void draw(Canvas canvas, Matrix toPixels, RectF area, float density) {
        if (values.isEmpty()) return;
        float[] pts = new float[values.size() * 2];
        for (int n = 0; n < values.size(); n++) {
            pts[2 * n] = values.get(n).getX();
            pts[2 * n + 1] = values.get(n).getY();
        }
        toPixels.mapPoints(pts);

        Path line = new Path();
        line.moveTo(pts[0], pts[1]);
        for (int n = 2; n < pts.length; n += 2) {
            if (mode == Mode.HORIZONTAL_BEZIER) {
                // Control points sit cubicIntensity of the gap in from each end (a 100 px gap at
                // 0.2 gives 20 px); the library's horizontal bezier puts both at the midpoint.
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
            if (drawValues) canvas.drawText(String.valueOf(values.get(n / 2).getY()), pts[n], pts[n + 1] - 5 * density, paint);
        }
    }
}
