/*
 * Stand-in for MPAndroidChart's Entry (com.github.mikephil.charting.data.Entry), written from its callers:
 * Entry(x, y), getX and getY.
 */
package com.github.mikephil.charting.data;

public class Entry {

    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getY() {
        return y;
    }

    public float getX() {
        return x;
    }
}
