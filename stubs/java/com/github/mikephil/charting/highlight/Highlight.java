/*
 * Stand-in for MPAndroidChart's Highlight (com.github.mikephil.charting.highlight.Highlight): the app only
 * passes it on (TimeMarkerView.refreshContent), and the stand-in is written from that; the LineChart stand-in
 * hands one to its marker for the touched entry.
 */
package com.github.mikephil.charting.highlight;

public class Highlight {
}
