/*
 * Stand-in for MPAndroidChart's Entry (com.github.mikephil.charting.data.Entry): Entry(x, y), c = getY, f = getX.
 */
package com.github.mikephil.charting.data;

public class Entry {

    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** getY */
    public float c() {
        return y;
    }

    /** getX */
    public float f() {
        return x;
    }
}
