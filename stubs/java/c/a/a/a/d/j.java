/*
 * Stand-in for MPAndroidChart's LineData (com.github.mikephil.charting.data.LineData): LineData(dataSets),
 * e = getDataSetCount, d = getDataSetByIndex, q = notifyDataChanged.
 */
package c.a.a.a.d;

import java.util.ArrayList;
import java.util.List;

public class j {

    private final List<c.a.a.a.g.b.e> dataSets;

    public j(List<c.a.a.a.g.b.e> dataSets) {
        this.dataSets = dataSets != null ? dataSets : new ArrayList<c.a.a.a.g.b.e>();
    }

    /** getDataSetCount */
    public int e() {
        return dataSets.size();
    }

    /** getDataSetByIndex */
    public c.a.a.a.g.b.e d(int index) {
        return dataSets.get(index);
    }

    /** notifyDataChanged: nada que recalcular, el gráfico lee los valores al dibujar. */
    public void q() {
    }
}
