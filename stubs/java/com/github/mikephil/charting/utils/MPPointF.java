/*
 * Stand-in for MPAndroidChart's MPPointF (com.github.mikephil.charting.utils.MPPointF): a point whose public
 * fields are x and y, as TimeMarkerView (its caller, which it is written from) writes them.
 */
package com.github.mikephil.charting.utils;

public class MPPointF {

    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
