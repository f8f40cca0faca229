/*
 * Stand-in for MPAndroidChart's Entry (com.github.mikephil.charting.data.Entry): Entry(x, y), c = getY, f = getX.
 */
package c.a.a.a.d;

public class i {

    private final float x;
    private final float y;

    public i(float x, float y) {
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
