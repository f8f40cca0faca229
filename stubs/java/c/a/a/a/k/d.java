/*
 * Stand-in for MPAndroidChart's MPPointF (com.github.mikephil.charting.utils.MPPointF): a point whose public
 * fields are c_4 (x) and d (y), as TimeMarkerView writes them.
 */
package c.a.a.a.k;

public class d {

    public float c_4;
    public float d;

    public d(float x, float y) {
        this.c_4 = x;
        this.d = y;
    }
}
