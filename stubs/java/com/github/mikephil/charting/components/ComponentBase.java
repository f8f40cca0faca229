/*
 * Stand-in for MPAndroidChart's ComponentBase (com.github.mikephil.charting.components.ComponentBase): the code
 * only calls setEnabled on getDescription(), getLegend() and the axes, and the stand-in is written from those
 * calls. The LineChart stand-in draws no description or legend.
 */
package com.github.mikephil.charting.components;

public class ComponentBase {

    protected boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
