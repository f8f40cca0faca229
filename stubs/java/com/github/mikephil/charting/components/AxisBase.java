/*
 * Stand-in for MPAndroidChart's AxisBase (com.github.mikephil.charting.components.AxisBase), the type of
 * LineChart.getXAxis() in the app's code, written from its callers. Its setters are drawing toggles (axis line
 * and grid lines); the LineChart stand-in keeps them but draws no axes.
 */
package com.github.mikephil.charting.components;

public class AxisBase extends ComponentBase {

    protected boolean drawGridLines = true;
    protected boolean drawAxisLine = true;

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }
}
