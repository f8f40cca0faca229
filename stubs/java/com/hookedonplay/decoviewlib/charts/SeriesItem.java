/*
 * Stand-in for DecoView's SeriesItem (com.hookedonplay.decoviewlib.charts.SeriesItem), written from the app's
 * callers: its Builder (colour, range, line width, interpolator) and the listeners told of an animation's
 * progress (onSeriesItemAnimationProgress gets the percentage and the current position).
 */
package com.hookedonplay.decoviewlib.charts;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

public class SeriesItem {

    private final int colour;
    private final float min;
    private final float max;
    private float position;
    private final float lineWidth;
    private final Interpolator interpolator;
    private final List<SeriesItemListener> listeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;

    private SeriesItem(Builder builder) {
        colour = builder.colour;
        min = builder.min;
        max = builder.max;
        position = builder.initial;
        lineWidth = builder.lineWidth;
        interpolator = builder.interpolator;
    }

    public void addArcSeriesItemListener(SeriesItemListener listener) {
        listeners.add(listener);
    }

    /** Grosor de la línea del arco, en píxeles (para DecoView). */
    public float lineWidth() {
        return lineWidth;
    }

    /** Dibuja el arco desde el ángulo inicial, con la parte del ángulo total que ocupa la posición actual. */
    public void draw(Canvas canvas, RectF circle, float startAngle, float totalAngle) {
        float range = max - min;
        float fraction = range == 0 ? 0 : Math.max(0f, Math.min(1f, (position - min) / range));
        if (fraction <= 0) return;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(lineWidth);
        paint.setColor(colour);
        canvas.drawArc(circle, startAngle, totalAngle * fraction, false, paint);
    }

    /** Anima la posición hasta end (para los eventos de DecoView), avisando el progreso a los listeners. */
    public void animateTo(float end, long delay, long duration, final View host) {
        cancel();
        animator = ValueAnimator.ofFloat(position, end);
        animator.setStartDelay(delay);
        animator.setDuration(duration);
        if (interpolator != null) animator.setInterpolator(interpolator);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                position = (Float) animation.getAnimatedValue();
                float range = max - min;
                float percent = range == 0 ? 0 : (position - min) / range;
                for (SeriesItemListener listener : new ArrayList<>(listeners)) {
                    listener.onSeriesItemAnimationProgress(percent, position);
                    listener.onSeriesItemDisplayProgress(percent);
                }
                host.invalidate();
            }
        });
        animator.start();
    }

    /** Detiene la animación en curso, si la hay. */
    public void cancel() {
        if (animator != null) animator.cancel();
        animator = null;
    }

    public static class Builder {
        private final int colour;
        private float min = 0;
        private float max = 100;
        private float initial = 0;
        private float lineWidth = 30;
        private Interpolator interpolator;

        public Builder(int colour) {
            this.colour = colour;
        }

        public Builder setRange(float min, float max, float initial) {
            this.min = min;
            this.max = max;
            this.initial = initial;
            return this;
        }

        public Builder setLineWidth(float lineWidth) {
            this.lineWidth = lineWidth;
            return this;
        }

        public Builder setInterpolator(Interpolator interpolator) {
            this.interpolator = interpolator;
            return this;
        }

        public SeriesItem build() {
            return new SeriesItem(this);
        }
    }

    public interface SeriesItemListener {
        void onSeriesItemAnimationProgress(float percentComplete, float currentPosition);

        void onSeriesItemDisplayProgress(float percentComplete);
    }
}
