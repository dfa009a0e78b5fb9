/*
 * Turns millisecond counts and Date values into display text: durations (stopwatch, rest times,
 * seconds with milliseconds) and calendar dates (weekday forms, locale-based long and medium
 * dates, and a file-name style stamp for backups). Most formatters are shared static
 * SimpleDateFormat instances built once in the static block. The duration helpers load a count
 * into the shared tmpDate and format it. The date helpers format the Date they are given.
 * formatTotalTimeSpent builds on formatDuration, which delegates to formatStopWatch.
 */
package com.galberio.sappasportlog.utils;

import android.content.Context;

import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.apps.GymGymApp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {
    /**
     * The constants are ints; the largest, TIME_1WEEK, is 604,800,000 and fits in an int.
     */
    private static final int TIME_1H = 60 * 60 * 1000;
    private static final int TIME_1M = 60 * 1000;
    private static final int TIME_1DAY = 24 * 60 * 60 * 1000;
    private static final int TIME_1WEEK = 7 * 24 * 60 * 60 * 1000;

    /**
     * Captured once when the class loads and never reset, so the "same year" checks compare
     * against the year at that moment.
     */
    private static final Date currDate = new Date();
    /**
     * Shared scratch Date: formatRestTime, formatMillisAndSeconds and formatHHMMSS set its
     * millisecond count, then format it.
     */
    private final static Date tmpDate = new Date();

    private static final SimpleDateFormat hhmmFormat;
    private static final SimpleDateFormat ssFormat;
    private static final SimpleDateFormat ssSSSFormat;
    private static final SimpleDateFormat mmssFormat;
    private static final SimpleDateFormat hhmmssFormat;
    private static final SimpleDateFormat ddFormat;
    private static final SimpleDateFormat dateFormatShort;
    private static final SimpleDateFormat dateFormatLong;
    private static final SimpleDateFormat dateFormatShortWithLongMon;
    private static final SimpleDateFormat dateFormatLongWithLongMon;
    private static final SimpleDateFormat dayOfWeekFormat;
    private static final SimpleDateFormat dateFormatForBackup;

    static {
        // The duration formats are set to UTC so a millisecond count read as time since the epoch
        // formats into its own hours, minutes and seconds with no zone offset. hhmmFormat, the
        // calendar date formats and the backup format keep the default zone because they show real
        // moments.
        ssFormat = new SimpleDateFormat("ss");
        ssFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        mmssFormat = new SimpleDateFormat("mm:ss");
        mmssFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        hhmmFormat = new SimpleDateFormat("HH:mm");
        hhmmssFormat = new SimpleDateFormat("H:mm:ss");
        hhmmssFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        ddFormat = new SimpleDateFormat("dd");
        ddFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        ssSSSFormat = new SimpleDateFormat("ss.SSS");
        ssSSSFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormatShort = new SimpleDateFormat("EE d MMMM");
        dateFormatLong = new SimpleDateFormat("EE d MMMM yyyy");
        dateFormatShortWithLongMon = new SimpleDateFormat("EEEE d MMMM");
        dateFormatLongWithLongMon = new SimpleDateFormat("EEEE d MMMM yyyy");
        // The pattern ends with a space so its output can be put straight in front of a long date.
        dayOfWeekFormat = new SimpleDateFormat("EE ");
        // Every field is numeric and the separators are only hyphens and an underscore, with no
        // colons or spaces.
        dateFormatForBackup = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    }

    private static StringBuilder mRecycle = new StringBuilder();
    private static final String TAG = TimeUtils.class.getSimpleName();

    /**
     * Uses the platform's long date format for the context from GymGymApp, so the layout follows
     * the device locale and settings.
     */
    public static CharSequence formatLongDate(Date date) {
        java.text.DateFormat timeFormat = android.text.format.DateFormat
                .getLongDateFormat(GymGymApp.getContext());
        return timeFormat.format(date);
    }

    public static CharSequence formatLongDateWithWeekDay(Date date) {
        java.text.DateFormat timeFormat = android.text.format.DateFormat
                .getLongDateFormat(GymGymApp.getContext());
        return dayOfWeekFormat.format(date) + timeFormat.format(date);
    }

    public static CharSequence formatDateSmartWithWeekday(Date date) {
        // A date in the same year as currDate drops the year ("EE d MMMM"); any other year uses
        // the pattern that ends in yyyy.
        SimpleDateFormat fmt = date.getYear() == currDate.getYear() ?
                dateFormatShort : dateFormatLong;
        return fmt.format(date);
    }

    public static CharSequence formatLongDateSmartWithWeekday(Date date) {
        // Same year test as formatDateSmartWithWeekday, but these patterns spell out the weekday
        // in full.
        SimpleDateFormat fmt = date.getYear() == currDate.getYear() ?
                dateFormatShortWithLongMon : dateFormatLongWithLongMon;
        return fmt.format(date);
    }

    public static CharSequence formatShortDate(Date date) {
        java.text.DateFormat timeFormat = android.text.format.DateFormat
                .getMediumDateFormat(GymGymApp.getContext());
        return timeFormat.format(date);
    }

    public static CharSequence formatBackupDate(Date date) {
        return dateFormatForBackup.format(date);
    }

    public static CharSequence formatDuration(long timeDiff) {
        return formatStopWatch(timeDiff);
    }

    public static CharSequence formatRestTime(long timeMillis) {
        // Only times below one minute take the seconds-only path, because the seconds field
        // wraps at one minute.
        SimpleDateFormat fmt = timeMillis < TIME_1M ? ssFormat : mmssFormat;
        // Negative counts are clamped to zero. For example, 90,000 ms uses mm:ss and gives
        // "01:30", while 45,000 ms gives "45".
        tmpDate.setTime(Math.max(0, timeMillis));
        return fmt.format(tmpDate);
    }

    public static Object formatHoursAndMinutes(Date startDate) {
        return hhmmFormat.format(startDate);
    }

    /**
     * The seconds field wraps at one minute: 5,250 ms gives "05.250".
     */
    public static String formatMillisAndSeconds(long millis) {
        tmpDate.setTime(millis);
        return ssSSSFormat.format(tmpDate);
    }

    /**
     * Works in whole seconds, dropping leftover milliseconds, and shows hours only from one hour
     * up. 125,000 ms gives 125 s, so "02:05". 3,725,000 ms gives 3725 s, so "1:02:05". Hours keep
     * counting past 24.
     */
    public static String formatStopWatch(long millis) {
        long seconds = millis / 1000;
        String tmp;
        if (seconds/3600 == 0) {
            tmp = String.format("%02d:%02d",
                    (seconds%3600)/60,
                    (seconds%60));
        } else {
            tmp = String.format("%d:%02d:%02d",
                    seconds/3600,
                    (seconds%3600)/60,
                    (seconds%60));
        }

        return tmp;
    }

    /**
     * Goes through the UTC H:mm:ss pattern: 3,725,000 ms gives "1:02:05".
     */
    public static String formatHHMMSS(long millis) {
        tmpDate.setTime(millis);
        return hhmmssFormat.format(tmpDate);
    }

    public static CharSequence formatTotalTimeSpent(Context context, long time) {
        CharSequence res;
        // Below a week this is the plain stopwatch text. From a week on, the string resource gets
        // the whole-day count and the full duration. For example, 8 days (691,200,000 ms) passes
        // "8" and "192:00:00".
        if(time < TIME_1WEEK) {
            res = formatDuration(time);
        } else {
            res = context.getString(R.string.home_stat_totaltimespent_days,
                                    String.valueOf(time / TIME_1DAY), formatDuration(time));
        }
        return res;
    }
}
