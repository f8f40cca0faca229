/*
 * Stand-in for MPAndroidChart's MPPointF (com.github.mikephil.charting.utils.MPPointF): a point whose public
 * fields are c_4 (x) and d (y), as TimeMarkerView writes them.
 */
package com.github.mikephil.charting.utils;

public class MPPointF {

    public float c_4;
    public float d;

    public MPPointF(float x, float y) {
        this.c_4 = x;
        this.d = y;
    }
}
