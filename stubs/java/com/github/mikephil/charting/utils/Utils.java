/*
 * Stand-in for MPAndroidChart's Utils (com.github.mikephil.charting.utils.Utils), written from its callers:
 * only formatNumber.
 */
package com.github.mikephil.charting.utils;

import java.util.Locale;

public class Utils {

    public static String formatNumber(float number, int digitCount, boolean separateThousands) {
        return String.format(Locale.getDefault(), (separateThousands ? "%,." : "%.") + Math.max(0, digitCount) + "f", number);
    }
}
