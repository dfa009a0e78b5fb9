/*
 * Converts a density-independent pixel count into pixels using the display metrics of the given
 * resources.
 */
package com.galberio.sappasportlog.views.utils;

import android.content.res.Resources;
import android.util.TypedValue;

public class DpUtils {

    public static float dp(Resources res, int dp) {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
    }
    
}
