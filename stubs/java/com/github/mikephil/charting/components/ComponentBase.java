/*
 * Stand-in for MPAndroidChart's ComponentBase (com.github.mikephil.charting.components.ComponentBase): the code
 * never writes its obfuscated name (it only calls g(boolean) = setEnabled on getDescription(), getLegend() and
 * the axes), so it keeps its real name here. The LineChart stand-in draws no description or legend.
 */
package com.github.mikephil.charting.components;

public class ComponentBase {

    protected boolean enabled = true;

    /** setEnabled */
    public void g(boolean enabled) {
        this.enabled = enabled;
    }
}
