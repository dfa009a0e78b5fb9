/*
 * Seeds a new database through DatabaseHelper from string-array resources and hard-coded index
 * tables. createInitialData stores an install-date Setting, then unit types, special unit types,
 * measure units, exercise groups, exercises with their measure joins, seven routines and finally
 * body measures. Later steps pick earlier rows by list position, so that order is required.
 * createTestData adds random workouts, results, body-measure days and a goal, reading the
 * exercises and routines lists and MAX_EXERCISES that createInitialData sets on the same instance,
 * so it only works after that call.
 */
package com.galberio.sappasportlog.persistence;

import android.content.Context;

import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.persistence.entities.BodyMeasure;
import com.galberio.sappasportlog.persistence.entities.BodyMeasureValue;
import com.galberio.sappasportlog.persistence.entities.BodyMeasuresDay;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseGroup;
import com.galberio.sappasportlog.persistence.entities.ExerciseMeasureJoin;
import com.galberio.sappasportlog.persistence.entities.ExerciseResult;
import com.galberio.sappasportlog.persistence.entities.ExerciseSet;
import com.galberio.sappasportlog.persistence.entities.Goals;
import com.galberio.sappasportlog.persistence.entities.MeasureUnit;
import com.galberio.sappasportlog.persistence.entities.Routine;
import com.galberio.sappasportlog.persistence.entities.Setting;
import com.galberio.sappasportlog.persistence.entities.SpecialUnitType;
import com.galberio.sappasportlog.persistence.entities.UnitType;
import com.galberio.sappasportlog.persistence.entities.Workout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class DatabaseInitializer {
    /**
     * Every row is written through this helper, either through its DAOs or its create methods.
     */
    private final DatabaseHelper helper;

    public DatabaseInitializer(DatabaseHelper helper) {
        this.helper = helper;
    }

    /**
     * Set from resource array lengths: MAX_EXERCISES, MAX_UNITS and MAX_MEASURES in
     * createInitialData, MAX_WORKOUTS_DATA in createTestData; all stay 0 until then.
     */
    private int MAX_EXERCISES;
    private int MAX_UNITS;
    private int MAX_MEASURES;
    private int MAX_WORKOUTS_DATA;
    /**
     * Fixed sizes for createTestData: 30 workouts, then 1 to 4 exercises per workout and 1 to 5
     * results per exercise, because each bound is passed to nextInt and the draw is increased by
     * one.
     */
    private final int MAX_WORKOUTS = 30;
    private final int MAX_RESULTS_PER_WORKOUT_COUNT = 5;
    private final int MAX_EXERCISES_PER_WORKOUT_COUNT = 4;
    /**
     * Number of random body-measure days that createTestData creates.
     */
    private static final int MAX_BODY_MEASURE_DAYS = 50;

    /**
     * The parallel arrays must line up. units_short needs at least as many entries as units, and
     * special_unittypes_ids as many as special_unittypes, or indexing throws
     * ArrayIndexOutOfBoundsException. units needs at least six entries because the measure setup
     * reads units.get(5).
     */
    public void createInitialData(Context context) throws Exception {
        Setting settings = new Setting();
        // Taken from the clock when this method runs, so it records the seeding time.
        settings.setInstallDate(new Date());
        helper.addSetting(settings);

        String[] unitsArray = context.getResources().getStringArray(R.array.units);
        String[] unitsShortArray = context.getResources().getStringArray(R.array.units_short);
        String[] exercisesArray = context.getResources().getStringArray(R.array.exercises);
        String[] measuresArray = context.getResources().getStringArray(R.array.measures);

        String[] specialUnitTypeArray = context.getResources().getStringArray(R.array.special_unittypes);
        String[] specialUnitTypeIdsArray = context.getResources().getStringArray(R.array.special_unittypes_ids);

        MAX_EXERCISES = exercisesArray.length;
        MAX_UNITS = unitsArray.length;
        MAX_MEASURES = measuresArray.length;

        List<SpecialUnitType> specialUnitTypes = new ArrayList<>();
        List<UnitType> units = new ArrayList<>();
        List<MeasureUnit> measures = new ArrayList<>();

        // Reset on each call. createRoutine and createTestData index into this list, so its order
        // is the resource order of the exercises.
        exercises = new ArrayList<>();
        for (int k = 0; k < MAX_UNITS; k++) {
            UnitType u = new UnitType();
            u.setDesc(unitsArray[k]);
            u.setShortDesc(unitsShortArray[k]);
            // Stored before being kept in units; the measure setup below then picks unit types by
            // their position in this list.
            helper.getUnitTypeDao().create(u);
            units.add(u);
        }

        for (int i = 0; i < specialUnitTypeArray.length; i++){
            String specialUnitTypeName = specialUnitTypeArray[i];
            SpecialUnitType sm = new SpecialUnitType();
            sm.setName(specialUnitTypeName);
            // Ids are parsed from strings, so a non-integer entry throws NumberFormatException and
            // stops seeding.
            sm.setType(Integer.parseInt(specialUnitTypeIdsArray[i]));
            helper.getSpecialUnitTypeDao().create(sm);
            specialUnitTypes.add(sm);
        }

        for (int k = 0; k < MAX_MEASURES; k++) {
            String measureName = measuresArray[k];
            MeasureUnit measureUnit = new MeasureUnit();
            measureUnit.setUnit(measureName);

            UnitType unit = null;
            // Maps measure position to unit position: measures 0, 6 and 7 use unit 0, measure 2
            // uses unit 3, measure 3 uses unit 4, and measures 4 and 5 use unit 5. Measure 1 gets
            // the first special unit type instead. A ninth or later measure throws, so the
            // measures array may hold at most eight entries.
            switch (k) {
                case 0:
                case 6:
                case 7:
                    unit = units.get(0);
                    break;
                case 1:
                    // unit stays null in this case, so setUnitType below stores no unit type for
                    // this measure; it is the only measure tied to a special unit type.
                    measureUnit.setSpecialUnitType(specialUnitTypes.get(0));
                    break;
                case 2:
                    unit = units.get(3);
                    break;
                case 3:
                    unit = units.get(4);
                    break;
                case 4:
                case 5:
                    unit = units.get(5);
                    break;
                default:
                    throw new RuntimeException("Invalid measure " + measureName);
            }
            measureUnit.setUnitType(unit);
            helper.getMeasureUnitsDao().create(measureUnit);
            // Kept in resource order; the per-exercise tables below refer to these positions.
            measures.add(measureUnit);
        }

        // Groups are stored before any exercise, so the group ids set by getGroupForExercise have
        // rows to refer to.
        createExerciseGroups(context);

        for (int i = 0; i < MAX_EXERCISES; i++) {
            Exercise e = new Exercise();
            e.setName(exercisesArray[i]);
            // The position is passed 1-based, so the first exercise (i = 0) asks for idx 1, which
            // maps to no group.
            e.setGroup(getGroupForExercise(i+1));

            helper.getExerciseDao().create(e);
            exercises.add(e);

            List<MeasureUnit> measureUnits = new ArrayList<>();

            // Picks 0-based positions in measures for each exercise position. For example, i = 53
            // gets measures 4 and 5, both on unit 5, and i = 1 gets only measure 0. Every exercise
            // not listed falls to the default pair, 0 and 2.
            int[] measuresIds;
            if (i == 0) {
                measuresIds = new int[] {1, 3};
            } else if (i == 1) {
                measuresIds = new int[] {0};
            } else if (i == 51 || i == 52 || i == 55 || i == 56 || i == 57) {
                measuresIds = new int[] {1, 3};
            } else if (i == 53 || i == 54) {
                measuresIds = new int[] {4, 5};
            } else {
                measuresIds = new int[] {0, 2};
            }

            // One join row per measure. The same MeasureUnit objects are also collected and set on
            // the exercise, and createTestData reads them back through getMeasureUnits.
            for (int j = 0; j < measuresIds.length; j++) {
                ExerciseMeasureJoin em = new ExerciseMeasureJoin();
                em.setExercise(e);
                MeasureUnit m = measures.get(measuresIds[j]);
                em.setMeasure(m);
                measureUnits.add(m);
                helper.getExerciseMeasureJoinDao().create(em);
            }
            e.setMeasureUnits(measureUnits);
        }

        // The numbers below are 0-based positions in exercises, not database ids. The highest is
        // 52, so the exercises array needs at least 53 entries, and the routines array needs at
        // least seven.
        String[] routinesArray = context.getResources().getStringArray(R.array.routines);
        routines = new ArrayList<>();
        createRoutine(routinesArray[0], new int[] {23, 24, 14, 25, 26, 27, 28, 29, 30, 31, 32, 2, 33, 11, 10, 34, 12, 
                35, 36, 37, 38, 39, 1});
        createRoutine(routinesArray[1], new int[] {40, 41, 42, 16, 43, 44, 45, 46, 47, 48, 49, 12, 35,
                36, 37, 38, 39, 1});
        createRoutine(routinesArray[2], new int[] {9, 14, 50, 4});
        createRoutine(routinesArray[3], new int[] {11, 33, 12});
        createRoutine(routinesArray[4], new int[] {47, 48, 43, 26});
        createRoutine(routinesArray[5], new int[] {11, 2, 12});
        createRoutine(routinesArray[6], new int[] {51, 52});

        // Runs last; the body measures use their own unit types, found or created by name.
        createBodyMeasuresContent(context);
    }

    /**
     * Creates one group per resource entry, in array order; nothing here checks for groups that
     * already exist.
     */
    public void createExerciseGroups(Context context){
        String[] exerciseGropusArray = context.getResources().getStringArray(R.array.exercise_groups);
        for (int i = 0; i < exerciseGropusArray.length; i++){
            String groupName = exerciseGropusArray[i];
            ExerciseGroup group = new ExerciseGroup();
            group.setName(groupName);
            helper.createExerciseGroup(group);
        }
    }

    /**
     * Maps a 1-based exercise position to a group id. idx 1, or any idx outside 2 to 58, leaves id
     * at -1 and returns null, so that exercise has no group. Otherwise the result is a new
     * ExerciseGroup carrying only the id and no name; for example, idx 2 gives a group with id 7.
     */
    private ExerciseGroup getGroupForExercise(int idx) {
        int id = -1;
        switch (idx) {
            case 1:
                break;
            case 2:
                id = 7;
                break;
            case 3:
                id = 4;
                break;
            case 4:
                id = 8;
                break;
            case 5:
                id = 3;
                break;
            case 6:
                id = 3;
                break;
            case 7:
                id = 3;
                break;
            case 8:
                id = 6;
                break;
            case 9:
                id = 2;
                break;
            case 10:
                id = 6;
                break;
            case 11:
                id = 4;
                break;
            case 12:
                id = 4;
                break;
            case 13:
                id = 4;
                break;
            case 14:
                id = 8;
                break;
            case 15:
                id = 6;
                break;
            case 16:
                id = 8;
                break;
            case 17:
                id = 2;
                break;
            case 18:
                id = 2;
                break;
            case 19:
                id = 4;
                break;
            case 20:
                id = 6;
                break;
            case 21:
                id = 4;
                break;
            case 22:
                id = 2;
                break;
            case 23:
                id = 1;
                break;
            case 24:
                id = 6;
                break;
            case 25:
                id = 6;
                break;
            case 26:
                id = 6;
                break;
            case 27:
                id = 2;
                break;
            case 28:
                id = 6;
                break;
            case 29:
                id = 8;
                break;
            case 30:
                id = 3;
                break;
            case 31:
                id = 8;
                break;
            case 32:
                id = 3;
                break;
            case 33:
                id = 3;
                break;
            case 34:
                id = 4;
                break;
            case 35:
                id = 3;
                break;
            case 36:
                id = 4;
                break;
            case 37:
                id = 4;
                break;
            case 38:
                id = 9;
                break;
            case 39:
                id = 9;
                break;
            case 40:
                id = 9;
                break;
            case 41:
                id = 1;
                break;
            case 42:
                id = 1;
                break;
            case 43:
                id = 1;
                break;
            case 44:
                id = 2;
                break;
            case 45:
                id = 2;
                break;
            case 46:
                id = 2;
                break;
            case 47:
                id = 8;
                break;
            case 48:
                id = 8;
                break;
            case 49:
                id = 8;
                break;
            case 50:
                id = 8;
                break;
            case 51:
                id = 8;
                break;
            case 52:
                id = 5;
                break;
            case 53:
                id = 5;
                break;
            case 54:
                id = 10;
                break;
            case 55:
                id = 10;
                break;
            case 56:
                id = 10;
                break;
            case 57:
                id = 11;
                break;
            case 58:
                id = 11;
                break;
        }
        ExerciseGroup group;
        if (id > -1) {
            group = new ExerciseGroup();
            group.setId(id);
        }else{
            group = null;
        }
        return group;
    }

    /**
     * Reuses unit types found by name and creates them only when missing. It then stores one body
     * measure per resource entry: entry 0 gets the first unit type and every later entry gets the
     * second. Both unit-type arrays need at least two entries.
     */
    public void createBodyMeasuresContent(Context context){
        String[] bodyMeasuresUnitTypesArray = context.getResources().getStringArray(R.array.bodymeasures_unittypes);
        String[] bodyMeasuresUnitTypesShortArray = context.getResources().getStringArray(R.array.bodymeasures_unittypes_short);
        String unitTypeName = bodyMeasuresUnitTypesArray[0];
        UnitType unitType = helper.getUnitTypeByName(unitTypeName);
        UnitType poundsUnit, inchesUnit;
        if (unitType == null){
            unitType = new UnitType();
            unitType.setDesc(unitTypeName);
            unitType.setShortDesc(bodyMeasuresUnitTypesShortArray[0]);

            helper.createUnitType(unitType);
        }
        poundsUnit = unitType;

        unitTypeName = bodyMeasuresUnitTypesArray[1];
        unitType = helper.getUnitTypeByName(unitTypeName);
        if (unitType == null){
            unitType = new UnitType();
            unitType.setDesc(unitTypeName);
            unitType.setShortDesc(bodyMeasuresUnitTypesShortArray[1]);

            helper.createUnitType(unitType);
        }
        inchesUnit = unitType;

        String[] bodyMeasuresArray = context.getResources().getStringArray(R.array.bodymeasures);
        for (int i = 0; i < bodyMeasuresArray.length; i++){
            String bodyMeasureName = bodyMeasuresArray[i];
            BodyMeasure bodyMeasure = new BodyMeasure();
            bodyMeasure.setName(bodyMeasureName);
            switch (i){
                case 0:
                    bodyMeasure.setUnitType(poundsUnit);
                    break;
                default:
                    bodyMeasure.setUnitType(inchesUnit);
                    break;
            }

            // Created on every call without a lookup, unlike the unit types above.
            helper.createBodyMeasure(bodyMeasure);
        }
    }

    /**
     * Filled by createRoutine during createInitialData; createTestData picks random entries from
     * it, so it is null before that call.
     */
    private ArrayList<Routine> routines;

    /**
     * Each value in exerciseIDs is a position in exercises, so a value at or past its size throws
     * IndexOutOfBoundsException. The routine is stored with its exercise list and then kept in
     * routines.
     */
    private void createRoutine(String routineName, int[] exerciseIDs) {
        List<Exercise> exercisesColl = new ArrayList<>();

        Routine routine = new Routine();
        routine.setName(routineName);
        for (int i : exerciseIDs) {
            exercisesColl.add(exercises.get(i));
        }
        routine.setExercises(exercisesColl);
        helper.createRoutine(routine);
        routines.add(routine);
    }

    /**
     * Exercises in resource order, set by createInitialData and read by createRoutine and
     * createTestData.
     */
    private List<Exercise> exercises;

    /**
     * Needs createInitialData to have run on this instance. Otherwise exercises and routines are
     * null, and with MAX_EXERCISES at 0 the bound passed to nextInt for the start position is
     * negative, so nextInt throws.
     */
    public void createTestData(Context context) {
        Random rnd = new Random();

        List<Workout> workouts = new ArrayList<>();

        String[] workoutsArray = context.getResources().getStringArray(R.array.workouts);
        MAX_WORKOUTS_DATA = workoutsArray.length;

        // Shared across all workouts, so each measure's values form one running sequence instead
        // of independent draws.
        Map<MeasureUnit, BigDecimal> lastResult = new HashMap<>();

        for (int i = 0; i < MAX_WORKOUTS; i++) {
            int exercisesCount = rnd.nextInt(MAX_EXERCISES_PER_WORKOUT_COUNT) + 1;
            // nextInt(MAX_EXERCISES - exercisesCount) yields 0 up to MAX_EXERCISES -
            // exercisesCount - 1, so the block of exercisesCount exercises stays inside the list.
            // For example, 58 exercises and a count of 4 give starts 0 to 53, with index 56 at
            // most. The bound must be positive, so MAX_EXERCISES must be greater than
            // exercisesCount.
            int startExercise =  Math.max(0, rnd.nextInt(MAX_EXERCISES - exercisesCount));
            int workoutDataId = rnd.nextInt(MAX_WORKOUTS_DATA);

            List<Exercise> exercisesColl = new ArrayList<>();

            for (int j = 0; j < exercisesCount; j++) {
                exercisesColl.add(exercises.get(startExercise + j));
            }

            Calendar calendar = Calendar.getInstance();
            // The start is 0 to 609 days before now, at the current time of day, and the end is 1
            // to 100 minutes later. The day offset is random, so loop order does not follow date
            // order.
            calendar.add(Calendar.DATE, -rnd.nextInt(610));

            Workout w = new Workout();
            w.setStartDate(calendar.getTime());
            calendar.add(Calendar.MINUTE, rnd.nextInt(100) + 1);
            w.setEndDate(calendar.getTime());
            w.setName(workoutsArray[workoutDataId] + " #" + i);
            w.setExercises(exercisesColl);

            // About 10% of workouts get a note and, independently, about 30% get a random routine.
            if (rnd.nextInt(100) < 10) {
                w.setNotes("Some cool note #" + i);
            }

            if (rnd.nextInt(100) < 30) {
                w.setRoutine(routines.get(rnd.nextInt(routines.size())));
            }

            // The workout is stored before its results, which reference it.
            helper.createWorkout(w);
            workouts.add(w);

            for (Exercise ex : exercisesColl) {
                int resultsCount = rnd.nextInt(MAX_RESULTS_PER_WORKOUT_COUNT) + 1;

                for (int j = 0; j < resultsCount; j++) {
                    ExerciseResult result = new ExerciseResult();

                    result.setExercise(ex);
                    result.setWorkout(w);

                    List<ExerciseSet> sets = new ArrayList<>();
                    List<MeasureUnit> measureUnits = ex.getMeasureUnits();

                    for (MeasureUnit mUnit : measureUnits) {
                        ExerciseSet set = new ExerciseSet();
                        set.setResult(result);
                        set.setMeasure(mUnit);
                        // Random walk per measure: the first value is 0 to 999, and each set adds
                        // 10 - nextInt(21), a step from -10 to +10. For example, a last value of
                        // 500 and a draw of 15 give 495. There is no lower bound, so values can go
                        // below zero.
                        BigDecimal last = lastResult.get(mUnit);
                        if (last == null) { last = new BigDecimal(rnd.nextInt(1000)); }
                        last = last.add(new BigDecimal(10 - rnd.nextInt(21)));
                        lastResult.put(mUnit, last);
                        set.setValue(last);

                        sets.add(set);
                    }

                    result.setSets(sets);
                    helper.createExerciseResult(result);
                }
            }
        }

        // Reads the body measures back from the helper, and each generated day gets one value for
        // each of them.
        List<BodyMeasure> allBodyMeasures = helper.getAllBodyMeasures();

        for (int j = 0; j < MAX_BODY_MEASURE_DAYS; j++){
            BodyMeasuresDay bodyMeasuresDay = new BodyMeasuresDay();

            Calendar calendar = Calendar.getInstance();
            // Each date is 0 to 139 days back and drawn independently, so two days can share a
            // date.
            calendar.add(Calendar.DATE, -rnd.nextInt(140));
            bodyMeasuresDay.setDate(calendar.getTime());

            List<BodyMeasureValue> joins = new ArrayList<>();
            for (BodyMeasure bodyMeasure: allBodyMeasures){
                BodyMeasureValue join = new BodyMeasureValue();
                join.setBodyMeasure(bodyMeasure);
                join.setBodyMeasuresDay(bodyMeasuresDay);
                // Every value lies between 30 and 59, whatever the measure's unit.
                join.setValue(new BigDecimal(rnd.nextInt(30) + 30));

                joins.add(join);
            }

            bodyMeasuresDay.setBodyMeasureValues(joins);
            helper.createBodyMeasuresDay(bodyMeasuresDay);
        }

        // A single goal with fixed notes ends the sample data.
        Goals goals = new Goals();
        goals.setNotes("Some nice goal");
        helper.createGoal(goals);
    }
}
