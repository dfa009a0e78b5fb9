/*
 * Wraps the app's default SharedPreferences in static getters and setters, so settings, flags and
 * small saved state are read and written under fixed string keys. Most methods fetch the default
 * preferences for the given Context, and every setter writes through an Editor and commits. Some
 * numbers are stored as strings and parsed back: rest time, orientation and a literal autovalues
 * key. Id lists are stored as comma-joined strings, dates as epoch milliseconds, and the ongoing
 * workout as Gson JSON. Several method pairs share keys: the hint counter, the trial-warning
 * buckets, the license prefix and the previous rest-timer sound.
 */
package com.galberio.sappasportlog.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.activities.training.WorkoutSpecialData;

import java.util.Calendar;
import java.util.Map;
import java.util.Set;

/**
 * Has only static members and no instance state; everything it stores lives in the default
 * SharedPreferences file, so the same keys are visible to any other code using that file.
 */
public class SharedPrefsUtils {

    /**
     * The value is stored as a string under a literal key and parsed to int; with no entry the
     * default "0" gives 0, and a stored string that is not a whole number makes parseInt throw
     * NumberFormatException to the caller.
     */
    public static int getAutovalues(Context context) {
        int result = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).
                getString("shared_pref_workout_autovalues", "0"));
        return result;
    }

    /**
     * Returns 0 until setVersion has stored a value.
     */
    public static int getVersion(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(SHARED_PREF_APP_VERSION, 0);
    }

    public static void setVersion(Context context, int version) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SHARED_PREF_APP_VERSION, version);
        // commit writes synchronously and returns a success flag that is ignored here; the other
        // setters follow the same pattern.
        editor.commit();
    }


    public static boolean isCloudBackupEnabled(Context context) {
        boolean result = PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean(SHARED_PREF_BACKUP_CLOUDBACKUP, false);
        return result;
    }

    /**
     * Returns null until setCloudBackupFolderId stores an id.
     */
    public static String getCloudBackupFolderId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(SHARED_PREF_BACKUP_CLOUDBACKUP_JUCYFOLDERID, null);
    }

    public static void setCloudBackupFolderId(Context context, String folderId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Passing null removes the key, since putString with a null value acts as a removal, so
        // the getter returns null again.
        editor.putString(SHARED_PREF_BACKUP_CLOUDBACKUP_JUCYFOLDERID, folderId);
        editor.commit();

    }


    /**
     * Returns null when no account name has been stored.
     */
    public static String getCloudBackupAccountName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(SHARED_PREF_BACKUP_CLOUDACCOUNTNAME, null);
    }

    /**
     * Returns true without reading any preference, so the result does not depend on stored
     * settings.
     */
    public static boolean isCloudBackupForcedRestore(Context context) {
        return true;
    }

    public static void setCloudBackupAccountName(Context context, String accountName) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SHARED_PREF_BACKUP_CLOUDACCOUNTNAME, accountName);
        editor.commit();
    }

    public static String getCustomTheme(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With no stored theme code, the default is the element at index 1 of the themes_codes
        // string array resource, so that array needs at least two entries or the lookup throws
        // ArrayIndexOutOfBoundsException.
        return prefs.getString(SHARED_PREF_CUSTOM_THEME, context.getResources().getStringArray(R.array.themes_codes)[1]);
    }

    public static boolean isRestTimeBlinkScreen(Context context) {

        // Defaults to true, so blinking stays on until setBlinkScreen writes false.
        boolean blink = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(SHARED_PREF_RESTTIMER_SCREENBLINK, true);
        return blink;

    }

    public static void setBlinkScreen(Context context, boolean isScreenBlink) {
        // Any exception while obtaining or writing the preferences is logged and swallowed, so the
        // caller gets no signal that the value was not saved.
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(SHARED_PREF_RESTTIMER_SCREENBLINK, isScreenBlink);
            edit.commit();

        } catch (Exception e) {
            Log.e(TAG, "Error setBlinkScreen", e);
        }
    }

    /**
     * Defaults to true when the key has never been written.
     */
    public static boolean isReportErrors(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(SHARED_PREF_REPORTERRORS, true);
    }

    public static boolean isDatabaseError(Context context) {
        // Defaults to false and changes only through setDatabaseError.
        boolean result = PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean(SHARED_PREF_DATABASEERROR, false);
        return result;
    }

    public static boolean isShowOnlyMaxForStats(Context context) {
        // Defaults to false, while the related all-measures flag below defaults to true.
        boolean result = PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean(SHARED_PREF_SHOWONLYMAXSTATS, false);
        return result;
    }

    public static void setShowOnlyMaxForStats(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHARED_PREF_SHOWONLYMAXSTATS, value);
        editor.commit();
    }

    public static boolean isShowAllMeasuresForStats(Context context) {
        // Defaults to true when the key is absent.
        boolean result = PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean(SHARED_PREF_SHOWALLMEASURESSTATS, true);
        return result;
    }

    public static void setShowAllMeasuresForStats(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHARED_PREF_SHOWALLMEASURESSTATS, value);
        editor.commit();
    }

    public static void setDatabaseError(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHARED_PREF_DATABASEERROR, value);
        editor.commit();
    }

    /**
     * Returns false without reading any preference.
     */
    public static boolean isSmartSortExercises(Context context) {
        return false;
    }


    /**
     * Log tag used by every Log call in this class.
     */
    private static final String TAG = SharedPrefsUtils.class.getSimpleName();
    /**
     * These strings are the persisted key names; changing any value leaves existing stored data
     * unreachable under the new name.
     */
    private static final String SHARED_PREF_APP_VERSION = "shared_pref_app_version";
    private static final String SHARED_PREF_BACKUP_CLOUDBACKUP = "shared_pref_backup_cloudbackup";
    private static final String SHARED_PREF_DATABASEERROR = "shared_pref_databaseerror";
    private static final String SHARED_PREF_SHOWONLYMAXSTATS = "shared_pref_showonlymaxstats";
    private static final String SHARED_PREF_SHOWALLMEASURESSTATS = "shared_pref_showallmeasures";
    private static final String SHARED_PREF__STATS_EXERCISESACTIVE = "shared_pref__stats_exercisesactive";

    private static final String SHARED_PREF_RESTTIME = "shared_pref_default_resttime";
    private static final String SHARED_PREF_ACTIVE_RESTTIME = "shared_pref_resttime_active";
    private static final String SHARED_PREF_ACTIVE_MINI_RESTTIME = "SHARED_PREF_RESTTIMERMINI_ACTIVE";

    private static final String SHARED_PREF_ALARM_SOUND = "shared_pref_resttime_soundeffect";
    private static final String SHARED_PREF_BACKUP_CLOUDACCOUNTNAME = "shared_pref_backup_cloudaccountname";
    private static final String SHARED_PREF_BACKUP_CLOUDBACKUP_JUCYFOLDERID = "shared_pref_backup_cloudbackup_jucyfolderid";
    private static final String SHARED_PREF_CUSTOM_THEME = "shared_pref_customtheme";
    private static final String SHARED_PREF_REPORTERRORS = "shared_pref_reporterrors";
    /**
     * License flags are stored as this prefix followed by a name, and getLicense finds them by
     * scanning for the prefix, so any other key starting with it would be read as a license.
     */
    private static final String SHARED_PREF_LICENSE_PREFIX = "lcns_";
    private static final String SHARED_PREF_RESTTIMER_VIBRATE = "shared_pref_resttime_vibrate";
    /**
     * Holds the sound that the latest setRestTimerNotificationSound call replaced.
     */
    private static final String SHARED_PREF_RESTTIMER_ALARM_BACKUP = "shared_pref_resttime_prev_soundeffect";
    private static final String SHARED_PREF_STATS_SELECTED_EXERCISES = "shared_pref_stats_selected_exercises";
    private static final String SHARED_PREF_STATS_SELECTED_BODYMEASURES = "shared_pref_stats_selected_bodymeasures";
    private static final String SHARED_PREF_STATS_SELECTED_TAB = "shared_pref_stats_selected_tab";
    private static final String SHARED_PREF_ACTIVE__NEWTRAINING = "shared_pref_active__newtraining";
    private static final String SHARED_PREF_BACKUP_CLOUDBACKUP_HASDATE = "shared_pref_backup_cloudbackup_hasdate";
    private static final String SHARED_PREF_CUSTOM_ORIENTATION = "shared_pref_custom_orientation";
    private static final String SHARED_PREF_RESTTIMER_SCREENBLINK = "shared_pref__resttimer_screenblink";
    private static final String SHARED_PREF_DISPLAY_LOCALE = "shared_pref_customlocale";
    private static final String SHARED_PREF_DIMSCREEN = "shared_pref_prevent_screendim";
    /**
     * A default value rather than a key: the string parsed by getCustomOrientation when no
     * orientation is stored.
     */
    private static final String SHARED_PREF_CUSTOM_ORIENTATION_DEFAULT = "1";
    private static final String SHARED_PREF_GPLAY_INITIALIZED = "shared_pref_gplay_initialized";

    private static final String SHARED_PREF_CUSTOM_PERIOD_FORSTATS_START = "shared_pref__custom_stats_period_start";
    private static final String SHARED_PREF_CUSTOM_PERIOD_FORSTATS_END = "shared_pref__custom_stats_period_end";

    /**
     * A default value rather than a key: "60" parses to 60 in getDefaultRestTime when nothing is
     * stored.
     */
    private static final String SHARED_PREF_RESTTIME_DEFAULT = "60";
    private static final String SHARED_PREF_ZOOM_HINT = "shared_pref_zooom_hint";

    /**
     * One flag for each remaining-days bucket, chosen by isTrialWarningDisplayed and
     * setTrialWarningDisplayed.
     */
    private static final String SHARED_PREF_TRIAL_WARNING_25 = "shared_pref_trial_warning_25";
    private static final String SHARED_PREF_TRIAL_WARNING_10 = "shared_pref_trial_warning_10";
    private static final String SHARED_PREF_TRIAL_WARNING_2 = "shared_pref_trial_warning_2";


    private static final String SHARED_PREF_RESTORE_WARNING = "shared_pref_restorewarning";
    /**
     * Key under which the ongoing workout is kept as a single JSON string.
     */
    private static final String SHARED_PREF_WORKOUT_ONGOING_WORKOUT = "SHARED_PREF_WORKOUT_ONGOING_WORKOUT";

    /**
     * Maps the remaining days to a bucket: ldays <= 2 uses the 2-day key, 3 to 10 the 10-day key
     * and 11 to 25 the 25-day key. Zero and negative values fall into the 2-day bucket. For
     * example, ldays 7 reads the 10-day flag.
     */
    public static boolean isTrialWarningDisplayed(Context context, long ldays) {
        String prefKey = null;
        if (ldays <= 2) {
            prefKey = SHARED_PREF_TRIAL_WARNING_2;
        } else if (ldays <= 10) {
            prefKey = SHARED_PREF_TRIAL_WARNING_10;
        } else if (ldays <= 25) {
            prefKey = SHARED_PREF_TRIAL_WARNING_25;
        }

        // With no bucket, meaning ldays above 25, the warning is reported as already shown, so
        // callers show nothing in that range.
        if (prefKey == null) {
            return true;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(prefKey, false);
    }

    /**
     * Uses the same bucket mapping as isTrialWarningDisplayed so that marking and checking hit the
     * same key; for example, ldays 20 sets the 25-day flag. Above 25 nothing is written.
     */
    public static void setTrialWarningDisplayed(Context context, long ldays) {
        String prefKey = null;
        if (ldays <= 2) {
            prefKey = SHARED_PREF_TRIAL_WARNING_2;
        } else if (ldays <= 10) {
            prefKey = SHARED_PREF_TRIAL_WARNING_10;
        } else if (ldays <= 25) {
            prefKey = SHARED_PREF_TRIAL_WARNING_25;
        }

        if (prefKey == null) {
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(prefKey, true);
        editor.commit();

    }

    /**
     * Sets the 2-day and 10-day flags in one commit; the 25-day flag is left as it is.
     */
    public static void setAllTrialWarningDisplayed(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHARED_PREF_TRIAL_WARNING_2, true);
        editor.putBoolean(SHARED_PREF_TRIAL_WARNING_10, true);
        editor.commit();
    }

    /**
     * Treats the int stored under hintResource as a counter. While it is below maxTimesToDisplay,
     * each call returns false and adds one. Once it equals the max, the method returns true and
     * stops counting, so later calls keep returning true; above the max it returns false. With max
     * 2, counts 0 and 1 return false and become 1 and 2, and the third call onward returns true
     * until the counter changes.
     */
    public static boolean isShowHint(Context context, String hintResource, int maxTimesToDisplay) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int timesToDisplay = prefs.getInt(hintResource, 0);
        boolean show = false;
        if (timesToDisplay == maxTimesToDisplay) {
            show = true;
        } else if (timesToDisplay > maxTimesToDisplay) {
            show = false;
        } else {
            show = false;
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(hintResource, timesToDisplay + 1);
            edit.commit();
        }
        return show;
    }

    public static void setShowHint(Context context, String hintResource, boolean reset) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // With reset false the counter is set to 0, which restarts the sequence in isShowHint.
        if (!reset) {
            editor.putInt(hintResource, 0);
        } else {
            // With reset true the counter goes up by one, so a counter sitting at the max moves
            // past it and isShowHint returns false from then on. For example, counter 2 with max 2
            // becomes 3.
            int oldVal = prefs.getInt(hintResource, 0);
            editor.putInt(hintResource, oldVal + 1);
        }
        editor.commit();

    }


    /**
     * A plain counter with no limit logic; it returns 0 until setShowStatsZoomHintCount overwrites
     * it with whatever value the caller passes.
     */
    public static int getShowStatsZoomHintCount(Context context) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int timesToDisplay = prefs.getInt(SHARED_PREF_ZOOM_HINT, 0);

        return timesToDisplay;
    }

    public static void setShowStatsZoomHintCount(Context context, int count) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SHARED_PREF_ZOOM_HINT, count);
        editor.commit();

    }

    /**
     * Rest time is kept as a string and parsed: the default "60" gives 60, and setDefaultRestTime
     * stores String.valueOf so the value parses back. A non-numeric stored string makes parseInt
     * throw.
     */
    public static int getDefaultRestTime(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.parseInt(prefs.getString(SHARED_PREF_RESTTIME, SHARED_PREF_RESTTIME_DEFAULT));

    }

    public static void setDefaultRestTime(Context context, int restTime) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SHARED_PREF_RESTTIME, String.valueOf(restTime));
        editor.commit();

    }

    /**
     * Defaults to true when the key is absent.
     */
    public static boolean getVibrateRestTimer(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(SHARED_PREF_RESTTIMER_VIBRATE, true);
    }

    /**
     * Defaults to false until setRestTimerButtonActive writes true.
     */
    public static boolean isRestTimerButtonActive(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(SHARED_PREF_ACTIVE_RESTTIME, false);
    }

    public static boolean isRestTimerMini(final Context context) {
        boolean result = false;
        // getBoolean throws ClassCastException if a non-boolean value sits under this key; the
        // catch logs that and the method falls back to false.
        try {
            result = PreferenceManager.getDefaultSharedPreferences(context)
                    .getBoolean(SHARED_PREF_ACTIVE_MINI_RESTTIME, false);
        } catch (Exception e) {
            Log.e(TAG, "isRestTimerMini()", e);
        }
        return result;
    }

    public static void setRestTimerButtonActive(Context context, boolean isActive) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHARED_PREF_ACTIVE_RESTTIME, isActive);
        editor.commit();
    }

    public static void setRestTimerMini(Context context, boolean isActive) {
        // Errors are logged at debug level and dropped, so a failed write is not reported to the
        // caller.
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(SHARED_PREF_ACTIVE_MINI_RESTTIME, isActive);
            edit.commit();
        } catch (Exception e) {
            Log.d(TAG, "setRestTimerMini()", e);
        }
    }

    /**
     * Returns an empty string rather than null when no sound is stored.
     */
    public static String getRestTimerNotificationSound(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(SHARED_PREF_ALARM_SOUND, "");
    }

    /**
     * Empty until a second sound has been set, because the backup is written only when a non-empty
     * current sound is replaced.
     */
    public static String getRestTimerPreviousNotificationSound(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(SHARED_PREF_RESTTIMER_ALARM_BACKUP, "");
    }

    public static void setRestTimerNotificationSound(Context context, String sound) {
        // The current sound is read before editing so it can be moved to the backup key in the
        // same commit as the new one. For example, current "a" and new "b" store backup "a" and
        // sound "b".
        String currentSound = getRestTimerNotificationSound(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // When the current sound is null or empty, the backup key keeps its earlier value instead
        // of being cleared.
        if (currentSound != null && !"".equals(currentSound)) {
            editor.putString(SHARED_PREF_RESTTIMER_ALARM_BACKUP, currentSound);
        }

        editor.putString(SHARED_PREF_ALARM_SOUND, sound);
        editor.commit();
    }

    /**
     * Defaults to false when the key is absent.
     */
    public static boolean hasCloudBackupFilenameDate(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(SHARED_PREF_BACKUP_CLOUDBACKUP_HASDATE, false);
    }


    /**
     * Returns null when no locale has been stored.
     */
    public static String getLocale(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(SHARED_PREF_DISPLAY_LOCALE, null);

    }

    /**
     * Stored as a string: the default "1" parses to 1, and a non-numeric stored value makes
     * parseInt throw.
     */
    public static int getCustomOrientation(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return Integer.parseInt(prefs.getString(SHARED_PREF_CUSTOM_ORIENTATION, SHARED_PREF_CUSTOM_ORIENTATION_DEFAULT));
    }

    /**
     * Reads the screen-dim key, defaulting to true when it is absent.
     */
    public static boolean isKeepScreenOn(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(SHARED_PREF_DIMSCREEN, true);
    }

    public static void setGplayInitialized(Context context, boolean isInit) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHARED_PREF_GPLAY_INITIALIZED, isInit);
        editor.commit();
    }

    /**
     * Defaults to false until setGplayInitialized writes true.
     */
    public static boolean isGplayInitialized(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(SHARED_PREF_GPLAY_INITIALIZED, false);
    }


    /**
     * Each license is its own boolean key built from the prefix and the name; for example, name
     * "abc" gives key "lcns_abc".
     */
    public static void setLicense(Context context, String name, boolean active) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHARED_PREF_LICENSE_PREFIX + name, active);
        editor.commit();
    }

    /**
     * Scans every stored entry and stops at the first prefixed key that the map's iteration
     * reaches. If that flag is true, the name after the prefix is returned; if false, null is
     * returned without checking other license keys. With no prefixed key the result is null. For
     * example, "lcns_abc" set to true returns "abc".
     */
    public static String getLicense(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Map<String, ?> all = prefs.getAll();
        Set<String> keys = all.keySet();
        String result = null;
        for (String key : keys) {
            if (key != null && key.startsWith(SHARED_PREF_LICENSE_PREFIX)) {
                // The value is cast to Boolean, which matches what setLicense writes under these
                // keys.
                boolean isLicenseValid = (Boolean) all.get(key);
                return isLicenseValid ? key.substring(SHARED_PREF_LICENSE_PREFIX.length()) : null;
            }
        }
        return result;
    }

    /**
     * Looks up the flag for each non-null name directly and returns true if either is set. Both
     * names null or both keys absent gives false, and once the first lookup is true the || skips
     * the second.
     */
    public static boolean hasLicense(Context context, String fortumoName, String gplayName) {
        boolean result = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (fortumoName != null) {
            result = result || prefs.getBoolean(SHARED_PREF_LICENSE_PREFIX + fortumoName, false);
        }
        if (gplayName != null) {
            result = result || prefs.getBoolean(SHARED_PREF_LICENSE_PREFIX + gplayName, false);
        }
        return result;
    }

    /**
     * Reads the comma-separated list written by setSelectedExercisesForStats and parses each piece
     * with Integer.parseInt, so "3,7,12" gives {3, 7, 12}. Returns null when the key is absent.
     */
    public static int[] getSelectedExercisesForStats(Context context) {
        int[] result = null;
        try {
            String idsString = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(SHARED_PREF_STATS_SELECTED_EXERCISES, null);
            if (idsString != null) {
                String[] ids = idsString.split(",");
                // The array is sized from the split before parsing, and any exception is logged;
                // the method returns whatever result holds at that point.
                result = new int[ids.length];
                int counter = 0;
                for (String id : ids) {
                    result[counter++] = Integer.parseInt(id);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Error getSelectedExercisesForStats", e);
        }
        return result;
    }

    /**
     * Uses the same format and parsing as getSelectedExercisesForStats, under the body-measures
     * key.
     */
    public static int[] getSelectedBodyMeasuresForStats(Context context) {
        int[] result = null;
        try {
            String idsString = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(SHARED_PREF_STATS_SELECTED_BODYMEASURES, null);
            if (idsString != null) {
                String[] ids = idsString.split(",");
                result = new int[ids.length];
                int counter = 0;
                for (String id : ids) {
                    result[counter++] = Integer.parseInt(id);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Error getSelectedBodyMeasuresForStats", e);
        }
        return result;
    }


    public static void setSelectedExercisesForStats(Context context, int[] selectedExercises) {
        try {
            // A null array stores null, which removes the key, so the getter returns null again.
            if (selectedExercises == null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(SHARED_PREF_STATS_SELECTED_EXERCISES, null);
                editor.commit();
            } else {
                // Joins the ids with commas, adding a separator only while counter is below the
                // length, so there is no trailing comma: {3, 7, 12} becomes "3,7,12".
                StringBuilder sb = new StringBuilder();
                int counter = 0;
                for (int id : selectedExercises) {
                    sb.append(String.valueOf(id));
                    if (++counter < selectedExercises.length) {
                        sb.append(",");
                    }
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(SHARED_PREF_STATS_SELECTED_EXERCISES, sb.toString());
                editor.commit();
            }

        } catch (Exception e) {
            Log.e(TAG, "Error setSelectedExercisesForStats", e);
        }
    }

    /**
     * Uses the same encoding and null handling as setSelectedExercisesForStats, written to the
     * body-measures key.
     */
    public static void setSelectedBodyMeasuresForStats(Context context, int[] selectedExercises) {
        try {
            if (selectedExercises == null) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(SHARED_PREF_STATS_SELECTED_BODYMEASURES, null);
                editor.commit();
            } else {
                StringBuilder sb = new StringBuilder();
                int counter = 0;
                for (int id : selectedExercises) {
                    sb.append(String.valueOf(id));
                    if (++counter < selectedExercises.length) {
                        sb.append(",");
                    }
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(SHARED_PREF_STATS_SELECTED_BODYMEASURES, sb.toString());
                editor.commit();
            }

        } catch (Exception e) {
            Log.e(TAG, "Error setSelectedExercisesForStats", e);
        }
    }

    public static void setSelectedTabForStats(Context context, int selectedTab) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SHARED_PREF_STATS_SELECTED_TAB, selectedTab);
        editor.commit();
    }

    /**
     * Returns 0 when no tab has been stored.
     */
    public static int getSelectedTabForStats(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(SHARED_PREF_STATS_SELECTED_TAB, 0);
    }

    /**
     * Returns the stored int, or 0 when it is absent, as written by
     * setNewTrainingExercisesTabActive.
     */
    public static int isNewTrainingExercisesTabActive(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(SHARED_PREF_ACTIVE__NEWTRAINING, 0);
    }

    public static void setNewTrainingExercisesTabActive(Context context, int active) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SHARED_PREF_ACTIVE__NEWTRAINING, active);
        editor.commit();
    }

    public static boolean isStatsExercisesActive(Context context) {

        // Defaults to true when the key is absent.
        boolean exercisesActive = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(SHARED_PREF__STATS_EXERCISESACTIVE, true);
        return exercisesActive;

    }

    public static void setStatsExercisesActive(Context context, boolean isExercisesActive) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(SHARED_PREF__STATS_EXERCISESACTIVE, isExercisesActive);
            edit.commit();

        } catch (Exception e) {
            // A failure is passed to ErrorUtil.handleSilentException as well as logged, and is not
            // rethrown.
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error setStatsExercisesActive", e);
        }
    }

    public static void setStatsCustomPeriod(Context context, Calendar from, Calendar to) {
        try {
            // Both calendars are converted to epoch milliseconds before the editor is created, so
            // a null argument throws early, nothing is written, and the exception is only logged.
            long lFrom = from.getTimeInMillis();
            long lTo = to.getTimeInMillis();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong(SHARED_PREF_CUSTOM_PERIOD_FORSTATS_START, lFrom);
            edit.putLong(SHARED_PREF_CUSTOM_PERIOD_FORSTATS_END, lTo);
            // Start and end go out in one commit, so they are stored together.
            edit.commit();

        } catch (Exception e) {
            Log.e(TAG, "Error setStatsCustomPeriod", e);
        }
    }

    /**
     * -1 marks an absent value: with no stored start the method returns null, otherwise a Calendar
     * in the default time zone set to the stored milliseconds. A stored value of exactly -1 also
     * reads as absent.
     */
    public static Calendar getStatsCustomPeriodFrom(Context context) {
        Calendar result = null;
        try {
            long lFrom = PreferenceManager.getDefaultSharedPreferences(context)
                    .getLong(SHARED_PREF_CUSTOM_PERIOD_FORSTATS_START, -1);
            if (lFrom == -1) {
                return null;
            }
            result = Calendar.getInstance();
            result.setTimeInMillis(lFrom);
        } catch (Exception e) {
            Log.e(TAG, "Error getStatsCustomPeriodFrom", e);
            result = null;
        }
        return result;
    }

    /**
     * Works like getStatsCustomPeriodFrom but reads the end key, with the same -1 marker.
     */
    public static Calendar getStatsCustomPeriodTo(Context context) {
        Calendar result = null;
        try {
            long lFrom = PreferenceManager.getDefaultSharedPreferences(context)
                    .getLong(SHARED_PREF_CUSTOM_PERIOD_FORSTATS_END, -1);
            if (lFrom == -1) {
                return null;
            }
            result = Calendar.getInstance();
            result.setTimeInMillis(lFrom);
        } catch (Exception e) {
            Log.e(TAG, "Error getStatsCustomPeriodTo", e);
            result = null;
        }
        return result;
    }

    public static boolean isShowRestoreWarning(Context context) {
        // Defaults to true until setShowRestoreWarning writes false.
        boolean exercisesActive = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(SHARED_PREF_RESTORE_WARNING, true);
        return exercisesActive;
    }

    public static void setShowRestoreWarning(Context context, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SHARED_PREF_RESTORE_WARNING, value);
        editor.commit();
    }

    /**
     * Reads the JSON saved by saveWorkoutData and maps it to WorkoutSpecialData with a new Gson.
     * With no saved entry, the "" default makes Gson return null, so callers get null both when
     * nothing is saved and when parsing fails.
     */
    public static WorkoutSpecialData loadWorkoutData(Context context) {
        try {
            SharedPreferences appSharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            Gson gson = new Gson();
            String json = appSharedPrefs.getString(SHARED_PREF_WORKOUT_ONGOING_WORKOUT, "");
            return gson.fromJson(json, WorkoutSpecialData.class);
        } catch (Exception e) {
            // Read or parse errors go to ErrorUtil.handleSilentException and the log, and the
            // method returns null instead of throwing.
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error reading workout data", e);
            return null;
        }
    }

    /**
     * Serializes the whole object with Gson and stores it under one key, replacing any earlier
     * workout. A null argument is written as the text null, which loadWorkoutData reads back as
     * null.
     */
    public static void saveWorkoutData(final Context context, final WorkoutSpecialData data) {
        try {
            SharedPreferences appSharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            Gson gson = new Gson();
            String json = gson.toJson(data);
            SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();
            prefsEditor.putString(SHARED_PREF_WORKOUT_ONGOING_WORKOUT, json);
            prefsEditor.commit();
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error saving workout data", e);
        }
    }

    /**
     * Removes the key, so loadWorkoutData falls back to its "" default and returns null.
     */
    public static void deleteWorkoutData(Context context) {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.remove(SHARED_PREF_WORKOUT_ONGOING_WORKOUT);
            edit.commit();
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error deleteWorkoutData", e);
        }

    }
}
