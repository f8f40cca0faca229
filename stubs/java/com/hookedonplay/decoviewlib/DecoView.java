/*
 * Stand-in for DecoView (com.hookedonplay.decoviewlib.DecoView), an arc chart library that no registry reached
 * here serves. Written from the app's callers (SportActivity, HeartRateActivity) under the names they use:
 * f() = deleteAll, d(total, rotate) = arc angles, c(series) = addSeries, b(event) = addEvent.
 * Each series is drawn as an arc (its colour, range and line width); an event animates its series.
 */
package com.hookedonplay.decoviewlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.hookedonplay.decoviewlib.b.i;
import com.hookedonplay.decoviewlib.c.a_2;

import java.util.ArrayList;
import java.util.List;

public class DecoView extends View {

    private final List<i> series = new ArrayList<>();
    private final RectF circle = new RectF();
    private int totalAngle = 360;
    private int rotateAngle = 0;

    public DecoView(Context context) {
        super(context);
    }

    public DecoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** deleteAll: detiene las animaciones y borra todas las series. */
    public void f() {
        for (i item : series) item.cancel();
        series.clear();
        invalidate();
    }

    /** configureAngles: ángulo total del arco y giro de su inicio, en grados. */
    public void d(int total, int rotate) {
        totalAngle = total;
        rotateAngle = rotate;
        invalidate();
    }

    /** addSeries: agrega la serie y devuelve su índice. */
    public int c(i item) {
        series.add(item);
        invalidate();
        return series.size() - 1;
    }

    /** addEvent: anima la serie del evento hasta su valor, tras su retraso y durante su duración. */
    public void b(a_2 event) {
        if (event.index < 0 || event.index >= series.size()) return;
        series.get(event.index).animateTo(event.endPosition, event.delay, event.duration, this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (series.isEmpty()) return;
        float maxLine = 0;
        for (i item : series) maxLine = Math.max(maxLine, item.lineWidth());
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(w, h);
        float left = getPaddingLeft() + (w - size) / 2f + maxLine / 2f;
        float top = getPaddingTop() + (h - size) / 2f + maxLine / 2f;
        circle.set(left, top, left + size - maxLine, top + size - maxLine);
        // Arco completo desde arriba; uno parcial deja el hueco centrado abajo.
        float start = (totalAngle >= 360 ? 270f : 90f + (360f - totalAngle) / 2f) + rotateAngle;
        for (i item : series) item.draw(canvas, circle, start, totalAngle);
    }
}
