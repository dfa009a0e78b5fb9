/*
 * Converts a dp value to pixels using the display metrics of the given resources.
 */
package com.mobeta.android.dslv;

import android.content.res.Resources;
import android.util.TypedValue;

public class DpUtils {

	public static float dp(Resources resources, int dpValue) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, resources.getDisplayMetrics());
	}
}
