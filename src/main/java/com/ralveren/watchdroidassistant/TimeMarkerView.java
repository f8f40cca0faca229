/*
 * Renders an MPAndroidChart marker showing the highlighted entry's date, time and value inside a
 * bubble with a grey triangular pointer. Entry x plus timeOffset is formatted as epoch
 * milliseconds, and y is shown with no decimals followed by valueSuffix.
 * getOffsetForDrawingAtPoint places the bubble above or below the point, and to the left, centre
 * or right of it. draw builds the pointer with the same rules, then paints the pointer and the
 * inflated layout at that offset.
 */
package com.ralveren.watchdroidassistant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressLint("ViewConstructor")
public class TimeMarkerView extends MarkerView {

    private TextView dateText, timeText, valueText;

    /**
     * Default of 40 is replaced in the constructor by 9 px per 160 dpi of horizontal density, so
     * an xdpi of 320 gives 18.
     */
    public int arrowSize = 40;

    private long timeOffset = 0;
    private boolean showDate = true;
    private String valueSuffix = "";
    /**
     * Both formats use the default locale, and Date formatting uses the device time zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    /**
     * Constructor of the Marker View.
     *
     * @param context The context.
     */
    public TimeMarkerView(Context context, long timeOffset, boolean showDate, String valueSuffix) {
        super(context, R.layout.layout_etiqueta_grafico_adaptativa);

        try {
            dateText = findViewById(R.id.textViewEtiqutaGraficoFecha);
            timeText = findViewById(R.id.textViewEtiqutaGraficoHora);
            valueText = findViewById(R.id.textViewEtiqutaGraficoValor);


            this.timeOffset = timeOffset;
            this.showDate = showDate;
            this.valueSuffix = valueSuffix;

            // With showDate false the date view is removed from layout, and refreshContent never
            // writes to it.
            if (!showDate)
                dateText.setVisibility(View.GONE);

            arrowSize = Math.round(getContext().getResources().getDisplayMetrics().xdpi / 160.0f * 9.0f);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {

        try {
            if (showDate)
                dateText.setText(dateFormat.format(new Date((long)e.getX() + timeOffset)));

            timeText.setText(timeFormat.format(new Date((long)e.getX() + timeOffset)));

            // Rounded to zero decimals with thousands grouping, then valueSuffix is appended.
            valueText.setText(Utils.formatNumber(e.getY(), 0, true) + valueSuffix);

            // Called after the texts change, since MarkerView's refreshContent measures and lays
            // out the view with the new content.
            super.refreshContent(e, highlight);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void draw(Canvas canvas, float posx, float posy) {
        // A new grey fill paint is created on every draw and used only for the pointer path.
        Paint paint = new Paint();

        try {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.parseColor("#C3C3C3"));

            ViewGroup parentView = getChartView();

            float width = getWidth();
            float height = getHeight();

            MPPointF offset = getOffsetForDrawingAtPoint(posx, posy);

            @SuppressLint("Recycle")
            Path path = new Path();
            @SuppressLint("Recycle")
            Path pathTrn = new Path();

            // The save and restore keep the translate below from shifting anything the chart draws
            // afterwards.
            int save = canvas.save();

            // Near the top the bubble sits below the point, so the pointer rises above the
            // bubble's top edge at negative y; otherwise it hangs below the bottom edge.
            if (posy < (height + arrowSize)) {
                if (posx > (parentView.getWidth() - width)) {
                    path.moveTo(width, height / 2);
                    path.lineTo(width, -arrowSize);
                    path.lineTo(width - arrowSize, 0);
                    path.lineTo(width, height / 2);
                } else if (posx > width / 2) {
                    path.moveTo(width / 2 + arrowSize, 2);
                    path.lineTo(width / 2, -arrowSize);
                    path.lineTo(width / 2 - arrowSize, 2);
                    path.lineTo(width / 2 + arrowSize, 2);
                } else {
                    path.moveTo(0, height / 2);
                    path.lineTo(arrowSize, 0);
                    path.lineTo(0, -arrowSize);
                    path.lineTo(0, height / 2);
                }
            } else {
                if (posx > (parentView.getWidth() - width)) {
                    path.moveTo(width, height / 2);
                    path.lineTo(width, (height + arrowSize));
                    path.lineTo(width - arrowSize, height);
                    path.lineTo(width, height / 2);
                } else if (posx > width / 2) {
                    path.moveTo(width / 2 + arrowSize, height - 2);
                    path.lineTo(width / 2, (height + arrowSize));
                    path.lineTo(width / 2 - arrowSize, height - 2);
                    path.lineTo(width / 2 + arrowSize, height - 2);
                } else {
                    path.moveTo(0, height / 2);
                    path.lineTo(arrowSize, height);
                    path.lineTo(0, (height + arrowSize));
                    path.lineTo(0, height / 2);
                }
            }
            // The path is built in marker-local coordinates and shifted to the same origin used
            // for the view.
            path.offset(posx + offset.x, posy + offset.y);
            canvas.drawPath(path, paint);
            canvas.translate(posx + offset.x, posy + offset.y);
            // View.draw paints the inflated layout at the translated origin, on top of the
            // pointer.
            draw(canvas);
            canvas.restoreToCount(save);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public MPPointF getOffsetForDrawingAtPoint(float posx, float posy) {

        MPPointF offset = getOffset();

        ViewGroup parentView = getChartView();

        float width = getWidth();
        float height = getHeight();
        try {
            // With height 100 and arrowSize 18, posy 200 exceeds 118, so the bubble goes 118 px
            // above the point; posy 50 places it 18 px below.
            if (posy > (height + arrowSize)) {
                offset.y = -height - arrowSize;
            } else {
                offset.y = arrowSize;
            }

            // With a marker width of 200 on a 1000-wide chart, posx 900 right-aligns the bubble
            // (-200), posx 500 centres it (-100) and posx 50 left-aligns it (0).
            if (posx > (parentView.getWidth() - width)) {
                offset.x = -width;
            } else if (posx > width / 2) {
                offset.x = -width / 2;
            } else {
                offset.x = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return offset;
    }

    @Override
    public MPPointF getOffset() {
        // A new point is created on each call, so getOffsetForDrawingAtPoint can modify the
        // returned object without affecting later calls.
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }
}
