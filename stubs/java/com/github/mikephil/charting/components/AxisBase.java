/*
 * Stand-in for MPAndroidChart's AxisBase (com.github.mikephil.charting.components.AxisBase), the type of
 * LineChart.getXAxis() in the app's code. F(boolean) and G(boolean) are its drawing toggles (grid lines and
 * axis line); the LineChart stand-in keeps them but draws no axes.
 */
package com.github.mikephil.charting.components;

public class AxisBase extends ComponentBase {

    protected boolean drawGridLines = true;
    protected boolean drawAxisLine = true;

    /** setDrawGridLines */
    public void F(boolean enabled) {
        drawGridLines = enabled;
    }

    /** setDrawAxisLine */
    public void G(boolean enabled) {
        drawAxisLine = enabled;
    }
}
