/*
 * Stand-in for MPAndroidChart's MarkerView (com.github.mikephil.charting.components.MarkerView), the superclass
 * of TimeMarkerView: it inflates its layout into itself; a = refreshContent (measures and lays itself out),
 * b = draw(canvas, x, y) at a point, c = getOffsetForDrawingAtPoint, getOffset(). LineChart draws it at the
 * entry the user touches.
 */
package c.a.a.a.c;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.LineChart;

public class h extends RelativeLayout {

    private LineChart chartView;

    public h(Context context, int layoutResource) {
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
    public void a(c.a.a.a.d.i e, c.a.a.a.f.c_2 highlight) {
        measureAndLayout();
    }

    /** draw: dibuja el marcador en el punto, desplazado según c(x, y). */
    public void b(Canvas canvas, float posX, float posY) {
        c.a.a.a.k.d offset = c(posX, posY);
        int save = canvas.save();
        canvas.translate(posX + offset.c_4, posY + offset.d);
        draw(canvas);
        canvas.restoreToCount(save);
    }

    /** getOffsetForDrawingAtPoint */
    public c.a.a.a.k.d c(float posX, float posY) {
        return getOffset();
    }

    public c.a.a.a.k.d getOffset() {
        return new c.a.a.a.k.d(0f, 0f);
    }

    private void measureAndLayout() {
        measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }
}
