/*
 * Stand-in for MPAndroidChart's Utils (com.github.mikephil.charting.utils.Utils): only h = formatNumber.
 */
package com.github.mikephil.charting.utils;

import java.util.Locale;

public class Utils {

    /** formatNumber(number, digitCount, separateThousands) */
    public static String h(float number, int digitCount, boolean separateThousands) {
        return String.format(Locale.getDefault(), (separateThousands ? "%,." : "%.") + Math.max(0, digitCount) + "f", number);
    }
}
