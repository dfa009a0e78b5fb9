/*
 * Holds backup, restore-cancel and export flags, and flattens CSV entry lists into rows. Both
 * organize methods group the flat entries, one row per exercise result or per day, and give each
 * distinct measure its own column in first-seen order. The header is the given titles followed by
 * the measure names. Each row is built from fixed fields of the group's first entry, then one cell
 * per measure column.
 */
package com.galberio.sappasportlog.models;

import com.galberio.core.models.PropertyObservableImpl;
import com.galberio.sappasportlog.persistence.entities.BodyCSVEntry;
import com.galberio.sappasportlog.persistence.entities.MeasureCSVEntry;
import com.galberio.sappasportlog.persistence.entities.WorkoutCSVEntry;
import com.galberio.sappasportlog.utils.TimeUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingsBackupRestoreModel extends PropertyObservableImpl {
    public static final int BACKEDUP_CHANGE = 2;
    public static final int EXPORT_FINISHED = 3;

    private boolean isBackedUp;
    private boolean isRestoreOldBackupCanceled;
    private boolean isExportFinished;

    @Override
    public void dispose() {
        // The inherited dispose runs while holding the object's monitor.
        synchronized (this) {
            super.dispose();
        }

    }

    public boolean isBackedUp() {
        synchronized (this) {
            return this.isBackedUp;
        }
    }
    public void setBackedUp(boolean isBackedUp) {
        synchronized (this) {
            this.isBackedUp = isBackedUp;
        }

        notifyObservers(BACKEDUP_CHANGE, null);
    }

    /**
     * Only stores the flag; observers are not notified.
     */
    public void setRestoreOldBackupCanceled(boolean isRestoreOldBackupCanceled) {
        synchronized (this) {
            this.isRestoreOldBackupCanceled = isRestoreOldBackupCanceled;
        }
    }
    public boolean isRestoreOldBackupCanceled() {
        synchronized (this) {
            return this.isRestoreOldBackupCanceled;
        }
    }

    /**
     * Unlike the other setters, this one notifies observers while still holding the lock.
     */
    public synchronized void setExportFinished(boolean isExportFinished) {
        this.isExportFinished = isExportFinished;
        notifyObservers(EXPORT_FINISHED, null);
    }

    public synchronized boolean isExportFinished() {
        return this.isExportFinished;
    }



    /**
     * The returned list has the header row first, then data rows in the order each
     * exerciseResultId first appears. Columns line up only if headerTitle has nine entries,
     * matching the fixed fields written per row.
     */
    public List<String[]> organizeWorkoutCSVResults(String[] headerTitle, List<WorkoutCSVEntry> csvEntryList) {

        List<String[]> all = new ArrayList<String[]>();

        Map<String, MeasureCSVEntry> measureUnits = new HashMap<>();
        Map<String, List<WorkoutCSVEntry>> sortedResults = new HashMap<>();
        List<List<WorkoutCSVEntry>> sortedResultsList = new ArrayList<>();


        // Next free measure column. Each new measureUnitId takes the current value, so positions
        // run 0..n-1 in first-seen order. For example, entries with units kg, reps, kg map kg to 0
        // and reps to 1.
        int nI = 0;
        MeasureCSVEntry currMeasureUnit;
        for (WorkoutCSVEntry csvEntry : csvEntryList) {

            currMeasureUnit = measureUnits.get(csvEntry.measureUnitId);
            if (currMeasureUnit == null) {
                MeasureCSVEntry m = new MeasureCSVEntry(
                        nI++,
                        csvEntry.measureUnitId,
                        csvEntry.measure,
                        csvEntry.measureUnit,
                        csvEntry.specialUnitType);

                measureUnits.put(m.measureUnitId, m);
            }

            List<WorkoutCSVEntry> currWorkoutCSVList = sortedResults.get(csvEntry.exerciseResultId);
            if (currWorkoutCSVList == null) {
                currWorkoutCSVList = new ArrayList<>();
                sortedResults.put(csvEntry.exerciseResultId, currWorkoutCSVList);

                // The parallel list keeps the groups in first-seen order, which iterating the
                // HashMap would not.
                sortedResultsList.add(currWorkoutCSVList);
            }

            currWorkoutCSVList.add(csvEntry);
        }



        // Insert header line
        List<String> lineRow = new ArrayList<String>();
        for (String h : headerTitle) {
            lineRow.add(h);
        }

        // Positions are dense 0..n-1, so each slot is filled exactly once.
        String[] measures = new String[measureUnits.size()];
        for (MeasureCSVEntry e : measureUnits.values()) {
            measures[e.measurePosition] = e.measure;
        }

        for (String m : measures) {
            lineRow.add(m);
        }

        all.add(lineRow.toArray(new String[] {}));


        // Insert rows data
        for (List<WorkoutCSVEntry> workoutCSVEntries : sortedResultsList) {

            // Fixed columns come only from the first entry of the group; differing values in later
            // entries are ignored.
            WorkoutCSVEntry wcsv = workoutCSVEntries.get(0);

            lineRow = new ArrayList<String>();
            lineRow.add(wcsv.workoutDate);
            lineRow.add(wcsv.workoutName);
            lineRow.add(wcsv.exerciseName);
            lineRow.add(wcsv.exerciseSuperset);
            lineRow.add(wcsv.exerciseDesc);
            lineRow.add(wcsv.exerciseGroup);
            lineRow.add(wcsv.workoutNotes);
            lineRow.add(wcsv.workoutDuration);
            lineRow.add(wcsv.workoutExerciseNotes);

            // For each column, the first entry of the group carrying that measure supplies the
            // value. For example, results r1 with (kg 50, reps 10) and r2 with (reps 8) give the
            // cells 50,10 and "",8.
            for (int i = 0; i < measureUnits.size(); i++) {

                boolean measureFound = false;

                for (WorkoutCSVEntry wentry : workoutCSVEntries) {
                    MeasureCSVEntry csvMeasure = measureUnits.get(wentry.measureUnitId);

                    if (csvMeasure.measurePosition == i) {
                        measureFound = true;

                        String value = wentry.value;
                        // Special unit type 1 holds a duration in seconds
                        if (value != null && csvMeasure.specialUnitTypeId != null && Integer.parseInt(csvMeasure.specialUnitTypeId) == 1) {
                            // Fractional seconds are truncated toward zero, so "90.7" becomes 90
                            // before formatting.
                            long valuehhmmss = new BigDecimal(value).longValue();
                            value = TimeUtils.formatHHMMSS(valuehhmmss);
                        }

                        // Value of the current measure of the current workout
                        lineRow.add(value);
                        break;
                    }
                }

                if (!measureFound) {
                    // Blank entry, line index does not match
                    lineRow.add("");
                }
            }

            all.add(lineRow.toArray(new String[] {}));
        }



        return all;
    }

    /**
     * Same algorithm as organizeWorkoutCSVResults, but entries are grouped by dayId and measures
     * keyed by measureId. Only date and notes are written as fixed fields, so headerTitle should
     * have two entries. Values are copied unchanged, with no duration formatting.
     */
    public List<String[]> organizeBodyCSVResults(String[] headerTitle, List<BodyCSVEntry> csvEntryList) {

        List<String[]> all = new ArrayList<String[]>();

        Map<String, MeasureCSVEntry> measureUnits = new HashMap<>();
        Map<String, List<BodyCSVEntry>> sortedResults = new HashMap<>();
        List<List<BodyCSVEntry>> sortedResultsList = new ArrayList<>();


        int nI = 0;
        MeasureCSVEntry currMeasureUnit;
        for (BodyCSVEntry csvEntry : csvEntryList) {

            currMeasureUnit = measureUnits.get(csvEntry.measureId);
            if (currMeasureUnit == null) {
                MeasureCSVEntry m = new MeasureCSVEntry(
                        nI++,
                        csvEntry.measureId,
                        csvEntry.measureName,
                        csvEntry.measureUnitName,
                        null);

                measureUnits.put(m.measureUnitId, m);
            }

            List<BodyCSVEntry> currWorkoutCSVList = sortedResults.get(csvEntry.dayId);
            if (currWorkoutCSVList == null) {
                currWorkoutCSVList = new ArrayList<>();
                sortedResults.put(csvEntry.dayId, currWorkoutCSVList);

                sortedResultsList.add(currWorkoutCSVList);
            }

            currWorkoutCSVList.add(csvEntry);
        }



        // Insert header line
        List<String> lineRow = new ArrayList<String>();
        for (String h : headerTitle) {
            lineRow.add(h);
        }

        String[] measures = new String[measureUnits.size()];
        for (MeasureCSVEntry e : measureUnits.values()) {
            measures[e.measurePosition] = e.measure;
        }

        for (String m : measures) {
            lineRow.add(m);
        }

        all.add(lineRow.toArray(new String[] {}));


        // Insert rows data
        for (List<BodyCSVEntry> workoutCSVEntries : sortedResultsList) {

            BodyCSVEntry bcsv = workoutCSVEntries.get(0);

            lineRow = new ArrayList<String>();
            lineRow.add(bcsv.date);
            lineRow.add(bcsv.notes);

            // Same column fill as the workout export: the first entry of the day with the measure
            // supplies the value, and any other column gets an empty cell.
            for (int i = 0; i < measureUnits.size(); i++) {

                boolean measureFound = false;

                for (BodyCSVEntry wentry : workoutCSVEntries) {
                    MeasureCSVEntry csvMeasure = measureUnits.get(wentry.measureId);

                    if (csvMeasure.measurePosition == i) {
                        measureFound = true;

                        // Value of the current measure of the current day
                        lineRow.add(wentry.value);
                        break;
                    }
                }

                if (!measureFound) {
                    // Blank entry, line index does not match
                    lineRow.add("");
                }
            }

            all.add(lineRow.toArray(new String[] {}));
        }



        return all;
    }
}
