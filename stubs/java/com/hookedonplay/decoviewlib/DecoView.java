/*
 * Stand-in for DecoView (com.hookedonplay.decoviewlib.DecoView), an arc chart library that no registry reached
 * here serves. Written from the app's callers (SportActivity, HeartRateActivity).
 * Each series is drawn as an arc (its colour, range and line width); an event animates its series.
 */
package com.hookedonplay.decoviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.hookedonplay.decoviewlib.charts.SeriesItem;
import com.hookedonplay.decoviewlib.events.DecoEvent;

import java.util.ArrayList;
import java.util.List;

public class DecoView extends View {

    private final List<SeriesItem> series = new ArrayList<>();
    private final RectF circle = new RectF();
    private int totalAngle = 360;
    private int rotateAngle = 0;

    public DecoView(Context context) {
        super(context);
    }

    public DecoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Detiene las animaciones y borra todas las series. */
    public void deleteAll() {
        for (SeriesItem item : series) item.cancel();
        series.clear();
        invalidate();
    }

    /** Ángulo total del arco y giro de su inicio, en grados. */
    public void configureAngles(int total, int rotate) {
        totalAngle = total;
        rotateAngle = rotate;
        invalidate();
    }

    /** Agrega la serie y devuelve su índice. */
    public int addSeries(SeriesItem item) {
        series.add(item);
        invalidate();
        return series.size() - 1;
    }

    /** Anima la serie del evento hasta su valor, tras su retraso y durante su duración. */
    public void addEvent(DecoEvent event) {
        if (event.index < 0 || event.index >= series.size()) return;
        series.get(event.index).animateTo(event.endPosition, event.delay, event.duration, this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (series.isEmpty()) return;
        float maxLine = 0;
        for (SeriesItem item : series) maxLine = Math.max(maxLine, item.lineWidth());
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(w, h);
        float left = getPaddingLeft() + (w - size) / 2f + maxLine / 2f;
        float top = getPaddingTop() + (h - size) / 2f + maxLine / 2f;
        circle.set(left, top, left + size - maxLine, top + size - maxLine);
        // Arco completo desde arriba; uno parcial deja el hueco centrado abajo.
        float start = (totalAngle >= 360 ? 270f : 90f + (360f - totalAngle) / 2f) + rotateAngle;
        for (SeriesItem item : series) item.draw(canvas, circle, start, totalAngle);
    }
}
