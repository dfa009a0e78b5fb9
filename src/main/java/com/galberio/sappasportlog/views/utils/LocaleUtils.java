/*
 * Applies the locale code saved in the user's preferences to the app's resources when it differs
 * from the current configuration. The one-argument form reads the context's own configuration and
 * delegates to the two-argument form. That form compares the configuration locale's toString with
 * the stored string, then copies the configuration, sets the new Locale as JVM default and pushes
 * it to the resources.
 */
package com.galberio.sappasportlog.views.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.galberio.sappasportlog.utils.SharedPrefsUtils;

import java.util.Locale;

public class LocaleUtils {

        private static final String TAG = LocaleUtils.class.getSimpleName();

        /**
         * Sets the locale to the one stored in the user's preferences.
         *
         * @param context
         */
        public static void setLocale (Context context) {
                try {
                        Configuration currentConfiguration = context.getResources().getConfiguration();
                        LocaleUtils.setLocale(context, currentConfiguration);
                } catch (Exception ignore){
                        Log.d(TAG,"Error setLocale",ignore);
                }

        }

        /**
         * Sets the locale to the one stored in the user's preferences,
         * if it differs from the given configuration's locale.
         *
         * @param context
         * @param currentConfiguration
         */
        public static void setLocale (Context context, Configuration currentConfiguration) {
                try {
                        Log.d(TAG,"setLocale() " + currentConfiguration.locale.toString());
                        String currentLocale = SharedPrefsUtils.getLocale(context);
                        // A null or empty stored value keeps the system locale; a match, such as
                        // stored "de" against a current "de", also changes nothing, which avoids
                        // updating the configuration on every call.
                        if (currentLocale != null && !"".equals(currentLocale)
                                        && !currentConfiguration.locale.toString ().equals(currentLocale)) {
                                Log.d(TAG,"Setting locale to " + currentLocale);
                                Configuration newConfig = new Configuration (currentConfiguration);
                                // The whole stored string is used as the language argument of the
                                // Locale constructor.
                                Locale locale = new Locale(currentLocale);
                                Locale.setDefault(locale);
                                newConfig.locale = locale;
                                context.getResources ().updateConfiguration(newConfig, null);
                        }
                } catch (Exception ignore){
                        // Any failure, such as a null configuration locale, is logged and the
                        // locale is left as it was.
                        Log.d(TAG,"Error setLocale",ignore);
                }

        }
}
