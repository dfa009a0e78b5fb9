/*
 * Compile-time constants for the app: a service base URL, boolean switches, database names and
 * schema version, string keys for stored settings and one-time hints, a default rest time, product
 * identifiers and a trial length. Every member is public static final, so other classes read them
 * directly and never create an instance. The hint keys are also gathered into the RESETTABLE_HINTS
 * array, so a new hint constant stays out of that array unless it is listed there as well.
 */
package com.galberio.sappasportlog.models.conf;

/**
 * The suppressed names are IDE inspection ids; they only silence editor warnings about wide
 * visibility, unusual spellings and unused declarations, and leave the compiled class unchanged.
 */
@SuppressWarnings({"WeakerAccess", "SpellCheckingInspection", "UnusedDeclaration"})
public class Conf {
    // Ends with a slash, so an endpoint path can be joined by plain concatenation: SERVICE_URL +
    // "x" gives the base followed directly by x.
    public static final String SERVICE_URL = "http://service.example/api2/";
    // This and every other primitive or String constant here is a compile-time constant, so Java
    // copies its value into the classes that read it, and changing it means recompiling those
    // classes too.
    public static final boolean REPORT_EXCEPTIONS = true;

    public static final boolean DELAYED_CONTROLLERS = false;
    public static final boolean CREATE_TEST_CONTENT = false;

    // Only the suffix tells this name apart from DATABASE_NAME_BACKUP; if the two strings were
    // made equal they would name the same database.
    public static final String DATABASE_NAME = "sappasportlog_db";
    public static final String DATABASE_NAME_BACKUP = "sappasportlog_db_bckp";

    // Database version
    public static final int DATABASE_VERSION = 13;

    // The string value, not the constant name, is what identifies a stored setting. The values mix
    // styles: lowercase with single or double underscores, a few without the common prefix, and
    // two written in upper case. When editing a key, the string itself has to stay as it is, or
    // anything saved under the old string is no longer found.
    public static final String SHARED_PREF_APP_VERSION = "shared_pref_app_version";
    public static final String SHARED_PREF_REPORT_ERRORS = "shared_pref_reporterrors";
    public static final String SHARED_PREF_SHOW_ALL_MEASURES = "shared_pref_showallmeasures";
    public static final String SHARED_PREF_SHOW_ONLYMAX_STATS = "shared_pref_showonlymaxstats";
    public static final String SHARED_PREF_BACKUPRESTORESCREEN = "shared_pref_backuprestorescreen";
    public static final String SHARED_PREF_DATABASEERROR = "shared_pref_databaseerror";
    public static final String SHARED_PREF_RESTOREWARNING = "shared_pref_restorewarning";
    public static final String SHARED_PREF_CLOUDBACKUP = "shared_pref_backup_cloudbackup";
    public static final String SHARED_PREF_CLOUDBACKUP_BACKUPNOW = "shared_pref_backup_cloudbackup_backupnow";
    public static final String SHARED_PREF_CLOUDBACKUP_ACCOUNTNAME = "shared_pref_backup_cloudaccountname";
    public static final String SHARED_PREF_CLOUDBACKUP_DOWNLOADNOW = "shared_pref_backup_cloudbackup_downloadnow";
    public static final String SHARED_PREF_CLOUDBACKUP_FILENAME_HASDATE = "shared_pref_backup_cloudbackup_hasdate";
    public static final String SHARED_PREF_CLOUDBACKUP_FILENAME_JUCYFOLDERID = "shared_pref_backup_cloudbackup_jucyfolderid";
    public static final String SHARED_PREF_DEFAULT_REST_TIME = "shared_pref_default_resttime";
    public static final String SHARED_PREF_PREVENT_DIM = "shared_pref_prevent_screendim";
    public static final String SHARED_PREF_STATS_SELECTED_TAB = "shared_pref_stats_selected_tab";
    public static final String SHARED_PREF_STATS_SELECTED_EXERCISES = "shared_pref_stats_selected_exercises";
    public static final String SHARED_PREF_STATS_SELECTED_BODYMEASURES = "shared_pref_stats_selected_bodymeasures";
    public static final String SHARED_PREF_STATS_ZOOM_HINT = "shared_pref_zooom_hint";
    public static final String SHARED_PREF_CUSTOM_STATS_PERIOD_FROM = "shared_pref__custom_stats_period_start";
    public static final String SHARED_PREF_CUSTOM_STATS_PERIOD_TO = "shared_pref__custom_stats_period_end";
    public static final String SHARED_PREF_STATS_EXERCISESACTIVE = "shared_pref__stats_exercisesactive";
    public static final String SHARED_PREF_GOOGLE_PLAY_INITIALIZED = "shared_pref_gplay_initialized";
    public static final String SHARED_PREF_RESTTIMERMINI_ACTIVE = "SHARED_PREF_RESTTIMERMINI_ACTIVE";
    public static final String SHARED_PREF_REST_TIMER_ACTIVE = "shared_pref_resttime_active";
    public static final String SHARED_PREF_WORKOUT_ONGOING_WORKOUT = "SHARED_PREF_WORKOUT_ONGOING_WORKOUT";
    public static final String SHARED_PREF_NEWTRAINING_SELECTED_TAB = "shared_pref_active__newtraining";
    public static final String SHARED_PREF_CUSTOM_THEME = "shared_pref_customtheme";
    public static final String SHARED_PREF_LICENSE_PREF = "lcns_";
    public static final String SHARED_PREF_REST_TIMER_VIBRATE = "shared_pref_resttime_vibrate";
    public static final String SHARED_PREF_REST_TIMER_SOUND_VOLUME = "shared_pref_resttime_soundvolume";
    public static final String SHARED_PREF_REST_TIMER_SOUND_EFFECT = "shared_pref_resttime_soundeffect";
    public static final String SHARED_PREF_REST_TIMER_PREVIOUS_SOUND_EFFECT = "shared_pref_resttime_prev_soundeffect";
    public static final String SHARED_PREF_RESTTIMER_BLINK = "shared_pref__resttimer_screenblink";
    public static final String SHARED_PREF_CUSTOM_ORIENTATION = "shared_pref_custom_orientation";
    public static final String SHARED_PREF_LOCALE = "shared_pref_customlocale";
    public static final String SHARED_PREF_WORKOUT_AUTOVALUES = "shared_pref_workout_autovalues";
    public static final String SHARED_PREF_EXPORTCSVBODY = "exportcsvbody";
    public static final String SHARED_PREF_EXPORTCSVWORKOUTS = "exportcsvworkouts";
    // Three separate keys, one per number in the name, so each is stored and read on its own.
    public static final String SHARED_PREF_TRIAL_WARNING_25 = "shared_pref_trial_warning_25";
    public static final String SHARED_PREF_TRIAL_WARNING_10 = "shared_pref_trial_warning_10";
    public static final String SHARED_PREF_TRIAL_WARNING_2 = "shared_pref_trial_warning_2";

    public static final int DEFAULT_REST_TIME = 60;

    // Hints
    public static final String HINT_HISTORY_PREVWORKOUT = "shared_pref_hint__history_v2";
    // Each hint key carries a version suffix inside the string (_v2, and _v3 for the quick-history
    // hint), so a new suffix makes a new key and a value stored under the old one is no longer
    // read. All eleven hint keys here are also listed in RESETTABLE_HINTS below.
    public static final String HINT_HOME_SETTINGS = "shared_pref_hint__settings_v2";
    public static final String HINT_TRAINING_RESTTIMER = "shared_pref_hint__training_resttimer_v2";
    public static final String HINT_TRAINING_WORKOUTTOTALS = "shared_pref_hint__training_v2";
    public static final String HINT_ROUTINES_WORKOUT_COUNT = "shared_pref_hint__routines_hasworkouts_v2";
    public static final String HINT_NEWTRAINING = "shared_pref_hint__newtraining_v2";
    public static final String HINT_TRAINING_QUICKHISTORY = "shared_pref_hint__trainingquickhistory_v3";
    public static final String HINT_TRAINING_SPECIALTIME = "shared_pref_hint__training_specialtime_v2";
    public static final String HINT_STATSSWIPERIGHT = "shared_pref_hint__statsswiperight_v2";
    public static final String HINT_NEWROUTINE_SUPERSET = "shared_pref_hint__newroutine_superset_v2";
    public static final String HINT_TRAINING_ORDERING_AND_SUPERSET = "shared_pref_hint__training_orderinganadsuperset_v2";

    // Arrays
    public static final String[] RESETTABLE_HINTS = {
            HINT_HISTORY_PREVWORKOUT,
            HINT_TRAINING_RESTTIMER,
            HINT_NEWTRAINING,
            HINT_TRAINING_WORKOUTTOTALS,
            HINT_TRAINING_QUICKHISTORY,
            HINT_HOME_SETTINGS,
            HINT_ROUTINES_WORKOUT_COUNT,
            HINT_TRAINING_SPECIALTIME,
            HINT_STATSSWIPERIGHT,
            HINT_NEWROUTINE_SUPERSET,
            HINT_TRAINING_ORDERING_AND_SUPERSET
    };
    // A literal identifier used as is; unlike the next constant it has no placeholder.
    public static final String GPLAY_PRODUCT_NAME = "gplaypre1";

    // Format pattern with one %s placeholder; String.format with a single argument fills it, e.g.
    // String.format(FORTUMO_PRODUCT_NAME, "abc") gives "pre1_abc".
    public static final String FORTUMO_PRODUCT_NAME = "pre1_%s";

    // Trial length in whole days, as an int.
    public static final int TRIAL_DAYS_COUNT = 45;
}
