/*
 * Reports whether the device's current configuration has an extra-large screen, by masking the
 * size bits out of screenLayout and comparing them with SCREENLAYOUT_SIZE_XLARGE.
 */
package com.galberio.sappasportlog.views.utils;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenUtils {

        public static boolean isExtraLarge(Context context) {
                Configuration config = context.getResources().getConfiguration();
                if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                    Configuration.SCREENLAYOUT_SIZE_XLARGE)
                {
                return true;
                }
                else
                {
                    return false;
                }
        }
}
