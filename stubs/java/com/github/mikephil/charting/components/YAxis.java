/*
 * Stand-in for MPAndroidChart's YAxis (com.github.mikephil.charting.components.YAxis), written from its
 * callers: text colour, minimum and maximum. The LineChart stand-in draws its lines between the left axis'
 * minimum and maximum (or the data's own range while they are not set).
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    private int textColor = 0xFF000000;
    private Float minimum;
    private Float maximum;

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setAxisMinimum(float min) {
        minimum = min;
    }

    public void setAxisMaximum(float max) {
        maximum = max;
    }

    /** Mínimo fijado, o el de los datos si no se fijó (para LineChart). */
    public float minimumOr(float dataMin) {
        return minimum != null ? minimum : dataMin;
    }

    /** Máximo fijado, o el de los datos si no se fijó (para LineChart). */
    public float maximumOr(float dataMax) {
        return maximum != null ? maximum : dataMax;
    }
}
