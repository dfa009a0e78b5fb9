/*
 * Picks an activity theme from the custom theme preference, treating a value equal to the first
 * entry of R.array.themes_codes as the dark choice. setThemeToActivity switches to the dark style
 * only on that match. setTransparentThemeToActivity always sets one of two transparent styles.
 * setTheme affects only views inflated afterwards, so both are meant to run before the activity
 * sets its content.
 */
package com.galberio.sappasportlog.views.utils;

import android.app.Activity;
import android.util.Log;

import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.utils.SharedPrefsUtils;

public class ThemeUtils {

        private static final String TAG = ThemeUtils.class.getSimpleName();

        public static void setThemeToActivity(Activity act) {
                try {
                        String theme = SharedPrefsUtils.getCustomTheme(act);

                        String[] themeCusts = act.getResources().getStringArray(R.array.themes_codes);
                        // A null or non-matching preference leaves the activity's current theme
                        // untouched.
                        if (theme != null) {
                                if (theme.equals(themeCusts[0])) {
                                		act.setTheme(R.style.GymGymThemeDark);
                                		Log.d(TAG,"Theme Dark");
                                }
                        }

                } catch(Exception e) {
                        // Failures, such as an empty themes_codes array, are logged and no theme
                        // is set.
                        Log.e(TAG,"Error ",e);
                }

        }

    public static void setTransparentThemeToActivity(Activity act) {
        try {
            String theme = SharedPrefsUtils.getCustomTheme(act);

            String[] themeCusts = act.getResources().getStringArray(R.array.themes_codes);
            // Any value other than the first code, including null, selects the light transparent
            // style.
            if (theme != null && theme.equals(themeCusts[0])) {
                act.setTheme(R.style.ThemeTransparentDark);
                Log.d(TAG, "Theme Transparaent Dark");
            } else {
                act.setTheme(R.style.ThemeTransparent);
                Log.d(TAG, "Theme Transparaent Light");
            }

        } catch(Exception e) {
            Log.e(TAG,"Error ",e);
        }

    }
}
