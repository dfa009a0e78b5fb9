package com.galberio.sappasportlog.persistence;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.galberio.core.api.Disposable;
import com.galberio.sappasportlog.persistence.entities.BodyMeasureValue;
import com.galberio.sappasportlog.persistence.entities.BodyMeasuresDay;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseMeasureJoin;
import com.galberio.sappasportlog.persistence.entities.ExerciseResult;
import com.galberio.sappasportlog.persistence.entities.MeasureUnit;
import com.galberio.sappasportlog.persistence.entities.Routine;
import com.galberio.sappasportlog.persistence.entities.SpecialUnitType;
import com.galberio.sappasportlog.persistence.entities.UnitType;
import com.galberio.sappasportlog.persistence.entities.Workout;
import com.galberio.sappasportlog.persistence.entities.WorkoutExerciseJoin;
import com.galberio.sappasportlog.utils.ErrorUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps the ORMLite helper with read and write methods that catch failures, report them through
 * ErrorUtil and the log, and return null instead of throwing. getExercisesForMeasures is the one
 * method that lets exceptions reach the caller. Lists come back as CopyOnWriteArrayList copies, so
 * callers can iterate while the list is being changed.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper implements Disposable {

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    public List<Exercise> getAllExercises() {
        List<Exercise> exercises;
        try {
            Dao<Exercise, Integer> exerciseDao = getExerciseDao();
            List<Exercise> exercisesList = exerciseDao.queryBuilder().orderBy("name", true).where().eq("deleted", false).query();
            exercises = new CopyOnWriteArrayList<>(exercisesList);
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Cannot fetch all exercises", e);
            exercises = null;
        }
        return exercises;
    }

    /**
     * Newest day first. Pass -1 for offset or limit to leave that clause out, for example offset
     * -1 with limit -1 returns every day.
     */
    public List<BodyMeasuresDay> getAllBodyMeasureDays(long offset, long limit) {
        List<BodyMeasuresDay> bodyMeasureDays;
        try {
            Dao<BodyMeasuresDay, Integer> bodyMeasuresDayDao = getBodyMeasuresDayDao();
            QueryBuilder<BodyMeasuresDay, Integer> query = bodyMeasuresDayDao.queryBuilder().orderBy("date", false);
            if (offset != -1)
                query.offset(offset);
            if (limit != -1) {
                query.limit(limit);
            }

            List<BodyMeasuresDay> bodyMeasuresDayList = query.query();
            bodyMeasureDays = new CopyOnWriteArrayList<>(bodyMeasuresDayList);
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Cannot fetch all body measure days", e);
            bodyMeasureDays = null;
        }
        return bodyMeasureDays;
    }

    public List<BodyMeasureValue> getAllBodyMeasureValues() {
        List<BodyMeasureValue> bodyMeasureValues;
        try {
            Dao<BodyMeasureValue, Integer> bodyMeasureValuesDao = getBodyMeasureValueDao();
            List<BodyMeasureValue> exercisesList = bodyMeasureValuesDao.queryBuilder().orderBy("name", true).where().eq("deleted", false).query();
            bodyMeasureValues = new CopyOnWriteArrayList<>(exercisesList);
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Cannot fetch all body measure joins", e);
            bodyMeasureValues = null;
        }
        return bodyMeasureValues;
    }

    public Routine getFavoriteRoutine() {
        Log.d(TAG, "getFavoriteRoutine()");
        // Picks the non-deleted routine used by the most workouts. HAVING drops routines with no
        // workouts, so the result is null when no workout references a routine. If two routines
        // have the same count, the name that sorts first wins. For example, A with 3 workouts and
        // B with 3 workouts returns A.
        String favQuery = "select routines.id,routines.name,COUNT(workouts.routine_id) from routines left join workouts on (workouts.routine_id = routines.id)" +
                " where routines.deleted = '0'" +
                " group by routines.id" +
                " having COUNT(workouts.routine_id) > 0" +
                " order by COUNT(workouts.routine_id) desc,routines.name asc limit 1";
        GenericRawResults<String[]> genericResults = null;
        try {
            Dao<Routine, Integer> rDao = getRoutineDao();
            genericResults = rDao.queryRaw(favQuery);
            List<String[]> results = genericResults.getResults();
            Routine routine = null;
            if (results != null) {
                // At most one row is expected because of the limit. Only id and name are filled in
                // from it, and deleted is set to false because the query already excluded deleted
                // routines.
                for (String[] f : results) {
                    routine = new Routine();
                    routine.setId(Integer.parseInt(f[0]));
                    routine.setName(f[1]);
                    routine.setDeleted(false);
                    break;
                }
            }
            return routine;
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Cannot getFavoriteRoutine", e);
            return null;
        } finally {
            // Closes the raw result cursor whatever the outcome, including after the early return
            // inside the try.
            if (genericResults != null) {
                try {
                    genericResults.close();
                } catch (Exception e) {
                    Log.e(TAG, "Error getFavoriteRoutine()", e);
                }
            }
        }
    }

    /**
     * The measures linked to the exercise through the join table, sorted by unit. When onlyActive
     * is set, deleted measures are left out. Returns null on failure.
     */
    public List<MeasureUnit> getMeasuresForExercise(Exercise arg, boolean onlyActive) {
        List<MeasureUnit> measures = null;
        try {
            Log.d(TAG, "getMeasuresForExercise(" + arg.getName() + ", " + onlyActive + ")");
            Dao<ExerciseMeasureJoin, Integer> exerciseMeasureDao = getExerciseMeasureJoinDao();
            QueryBuilder<ExerciseMeasureJoin, Integer> exerciseMeasure = exerciseMeasureDao.queryBuilder();
            exerciseMeasure.selectColumns("measure_id");
            // SelectArg binds the id as a parameter instead of writing it into the SQL text.
            exerciseMeasure.where().eq("exercise_id", new SelectArg(arg.getId()));

            Dao<MeasureUnit, Integer> measuresDao = getMeasureUnitsDao();
            QueryBuilder<MeasureUnit, Integer> measures2 = measuresDao.queryBuilder();
            Where<MeasureUnit, Integer> where = measures2.where();
            where.in("id", exerciseMeasure);
            if (onlyActive) {
                where.and().eq("deleted", false);
            }
            measures2.orderBy("unit", true);
            List<MeasureUnit> measureUnitsList = measures2.query();
            measures = new CopyOnWriteArrayList<>(measureUnitsList);
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getting measures for exercise", e);
        }
        return measures;
    }

    /**
     * Only the measure_id column is selected, so the other fields of the returned join rows are
     * not populated.
     */
    public List<ExerciseMeasureJoin> getMeasuresIdsForExercise(Exercise arg) {
        List<ExerciseMeasureJoin> measures = null;
        try {
            Log.d(TAG, "getMeasuresIdsForExercise(" + arg.getName() + ")");
            Dao<ExerciseMeasureJoin, Integer> emDao = getExerciseMeasureJoinDao();
            QueryBuilder<ExerciseMeasureJoin, Integer> emBuilder = emDao.queryBuilder();
            emBuilder.selectColumns("measure_id");
            emBuilder.where().eq("exercise_id", new SelectArg(arg.getId()));
            List<ExerciseMeasureJoin> exercises = emBuilder.query();
            measures = new CopyOnWriteArrayList<>(exercises);
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getting measures for exercise", e);
        }
        return measures;
    }

    /**
     * Unlike its neighbours, this method lets exceptions propagate instead of returning null.
     * Exercises are not filtered on their deleted flag here.
     */
    public List<Exercise> getExercisesForMeasures(MeasureUnit arg) throws Exception {
        Log.d(TAG, "getExercisesForMeasures(" + arg.getUnit() + ")");
        Dao<ExerciseMeasureJoin, Integer> emDao = getExerciseMeasureJoinDao();
        QueryBuilder<ExerciseMeasureJoin, Integer> emBuilder = emDao.queryBuilder();
        emBuilder.selectColumns("exercise_id");
        emBuilder.where().eq("measure_id", new SelectArg(arg.getId()));

        Dao<Exercise, Integer> exercisesDao = getExerciseDao();
        QueryBuilder<Exercise, Integer> exercisesBuilder = exercisesDao.queryBuilder();
        Where<Exercise, Integer> where = exercisesBuilder.where();
        where.in("id", emBuilder);
        exercisesBuilder.orderBy("name", true);
        List<Exercise> exercisesList = exercisesBuilder.query();
        return new CopyOnWriteArrayList<>(exercisesList);
    }

    public List<Exercise> getExercisesForWorkout(Workout arg, boolean onlyActive) {
        List<Exercise> exercises = null;
        GenericRawResults<String[]> genericResults = null;
        try {
            Log.d(TAG, "getExercisesForWorkout(" + arg.getName() + ", " + onlyActive + ")");
            Dao<Exercise, Integer> exercisesDao = getExerciseDao();
            // Raw query, so every column comes back as a String and the f[] indexes below follow
            // this select order: 0 id, 1 name, 2 deleted, 3 rest_time, 4 exercise description, 5
            // ordr, 6 join description, 7 super_set. Adding or reordering a column shifts every
            // index read in the loop.
            String query = "select exercises.id,exercises.name,exercises.deleted,exercises.rest_time,exercises.description," +
                    "workout_exercise_join.ordr ," +
                    "workout_exercise_join.description ," +
                    "workout_exercise_join.super_set " +
                    "from exercises " +
                    "left join workout_exercise_join on (workout_exercise_join.exercise_id = exercises.id) " +
                    "where (workout_exercise_join.workout_id = " + arg.getId() + ") ";
            if (onlyActive) {
                query += "and (exercises.deleted = 0) ";
            }
            // Rows follow the order stored in the join table, and name settles ties between equal
            // ordr values.
            query += "order by workout_exercise_join.ordr asc, exercises.name asc";
            genericResults = exercisesDao.queryRaw(query);
            List<Exercise> exercisesList = new ArrayList<>();
            if (genericResults != null) {
                List<String[]> results = genericResults.getResults();
                if (results != null) {
                    for (String[] f : results) {
                        Exercise exercise = new Exercise();
                        exercise.setId(Integer.parseInt(f[0]));
                        exercise.setName(f[1]);
                        // The deleted flag arrives as text, so only "1" counts as deleted.
                        exercise.setDeleted(Integer.parseInt(f[2]) == 1);
                        // rest_time can be NULL in the row, and Integer.parseInt would throw on
                        // it. The rest time is then left unset.
                        if (f[3] != null) {
                            exercise.setRestTime(Integer.parseInt(f[3]));
                        }
                        exercise.setDescription(f[4]);
                        // Index 6 is the per-workout description from the join table, not the
                        // exercise's own description at index 4.
                        exercise.setWorkoutNotes(f[6]);
                        // super_set can be NULL, and the super-set flag is then left at its
                        // default.
                        if (f[7] != null) {
                            exercise.setSuperSet(Integer.parseInt(f[7]) == 1);
                        }
                        exercisesList.add(exercise);
                    }
                }
            }
            exercises = new CopyOnWriteArrayList<>(exercisesList);
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getting exercises for workout", e);
        } finally {
            // Raw results hold an open cursor, so they are closed on both the success path and the
            // failure path. A failure while closing is only logged, so it does not replace the
            // return value.
            if (genericResults != null) {
                try {
                    genericResults.close();
                } catch (Exception e) {
                    Log.e(TAG, "Error getExercisesForWorkout", e);
                }
            }
        }
        return exercises;
    }

    public List<Exercise> getExercisesForWorkout(Workout arg) {
        return getExercisesForWorkout(arg, false);
    }

    /**
     * Runs inside a transaction and returns the same instance that was passed in, or null if the
     * update failed.
     */
    public MeasureUnit updateMeasureUnit(final MeasureUnit arg) {
        MeasureUnit result;
        try {
            Log.d(TAG, "updateMeasureUnit(" + arg.getUnit() + ")");
            result = TransactionManager.callInTransaction(connectionSource,
                    new Callable<MeasureUnit>() {
                        public MeasureUnit call() throws Exception {
                            Dao<MeasureUnit, Integer> measuresDao = getMeasureUnitsDao();
                            measuresDao.update(arg);
                            return arg;
                        }
                    });
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error updating measure unit", e);
            result = null;
        }
        return result;
    }

    /**
     * Returns this exercise's results from the most recent earlier workout that contains it. That
     * workout must have started before this workout's start date, must have an end date, and must
     * belong to the same routine when this workout has one. The result is empty when no such
     * workout exists and null on failure.
     */
    public List<ExerciseResult> getExerciseResultsFromPrevWorkout(Workout workout, Exercise exercise)  {
        Log.d(TAG, "getExerciseResultsFromPrevWorkout(workout=" + workout.getId() + ", exercise=" + exercise.getId() + ")");
        List<ExerciseResult> exerciseResults = null;
        try {
            Dao<WorkoutExerciseJoin, Integer> wes = getWorkoutExerciseJoinDao();
            QueryBuilder<WorkoutExerciseJoin, Integer> weBuilder = wes.queryBuilder();
            // Innermost subquery: the ids of every workout that includes the exercise.
            weBuilder.selectColumns("workout_id")
                    .where()
                        .eq("exercise_id", new SelectArg(exercise.getId()));

            Dao<Workout, Integer> workoutDao = getWorkoutDao();
            QueryBuilder<Workout, Integer> wqbuilder = workoutDao.queryBuilder();
            Where<Workout, Integer> wWhere = wqbuilder.selectColumns("id").where();
            wWhere
                    .lt("date", new SelectArg(workout.getStartDate()))
                    .and()
                    .isNotNull("end_date")
                    .and()
                    .in("id", weBuilder);
            // Without a routine, a workout from any routine, or from none, can count as the
            // previous one.
            if (workout.getRoutine() != null) {
                wWhere.and().eq("routine_id", new SelectArg(workout.getRoutine().getId()));
            }
            // Newest first with a limit of 1, so the IN subquery below matches a single workout
            // id.
            wqbuilder.orderBy("date", false);
            wqbuilder.limit(1L);

            Dao<ExerciseResult, Integer> erDao = getExerciseResultDao();
            QueryBuilder<ExerciseResult, Integer> erBuilder = erDao.queryBuilder();
            Where<ExerciseResult, Integer> erWhere = erBuilder.where();
            // The exercise filter is applied again because the chosen workout can hold results for
            // other exercises too.
            erWhere.eq("exercise_id", new SelectArg(exercise.getId()))
                    .and()
                    .in("workout_id", wqbuilder);

            List<ExerciseResult> exerciseResultsList = erBuilder.query();
            exerciseResults = new CopyOnWriteArrayList<>(exerciseResultsList);
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getting exerise results for getExerciseResultsFromPrevWorkout", e);
        }
        return exerciseResults;
    }

    public List<ExerciseResult> getExerciseResults(Workout workout, Exercise exercise) {
        Log.d(TAG, "getExerciseResults(workout=" + workout.getId() + ", exercise=" + exercise.getId() + ")");
        List<ExerciseResult> exerciseResults = null;
        try {
            Dao<ExerciseResult, Integer> erDao = getExerciseResultDao();
            QueryBuilder<ExerciseResult, Integer> builder = erDao.queryBuilder();
            Where<ExerciseResult, Integer> where = builder.where();
            where.eq("exercise_id", new SelectArg(exercise.getId())).and()
                    .eq("workout_id", new SelectArg(workout.getId()));

            List<ExerciseResult> exerciseResultsList = builder.query();
            exerciseResults = new CopyOnWriteArrayList<>(exerciseResultsList);
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getting exerise results for workout and exercise", e);
        }
        return exerciseResults;
    }

    public List<ExerciseResult> getExerciseResults(Workout arg) {
        List<ExerciseResult> exerciseResults = null;
        try {
            Log.d(TAG, "getExerciseResults(" + arg.getName() + ")");
            Dao<ExerciseResult, Integer> erDao = getExerciseResultDao();
            QueryBuilder<ExerciseResult, Integer> builder = erDao.queryBuilder();
            Where<ExerciseResult, Integer> where = builder.where();
            where.eq("workout_id", new SelectArg(arg.getId()));

            List<ExerciseResult> exerciseResultsList = builder.query();
            exerciseResults = new CopyOnWriteArrayList<>(exerciseResultsList);
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getting exerise results for workout", e);
        }
        return exerciseResults;
    }

    public List<MeasureUnit> getAllMeasureUnits() {
        return getAllMeasureUnits(false);
    }

    /**
     * editMode includes deleted units. Otherwise only units not marked deleted are returned,
     * sorted by unit either way.
     */
    public List<MeasureUnit> getAllMeasureUnits(boolean editMode) {
        List<MeasureUnit> measures;
        Log.d(TAG, "getAllMeasureUnits (includeDeleted = " + editMode + ")");
        try {
            Dao<MeasureUnit, Integer> measuresDao = getMeasureUnitsDao();
            QueryBuilder<MeasureUnit, Integer> queryBuilder = measuresDao.queryBuilder();
            queryBuilder.orderBy("unit", true);
            if (!editMode) {
                queryBuilder.where().eq("deleted", false);
            }
            List<MeasureUnit> measuresList = queryBuilder.query();
            measures = new CopyOnWriteArrayList<>(measuresList);
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getting all measure units", e);
            measures = null;
        }
        return measures;
    }

    public List<UnitType> getAllUnitTypes() {
        List<UnitType> unitTypes;
        try {
            Log.d(TAG, "getAllUnitTypes()");
            Dao<UnitType, Integer> genericDao = getUnitTypeDao();
            // Sorted on the "desc" column, which here is a column name and not the sort direction.
            List<UnitType> typesList = genericDao.queryBuilder().orderBy("desc", true).where().eq("deleted", false).query();
            unitTypes = new CopyOnWriteArrayList<>(typesList);
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getting all unit types", e);
            unitTypes = null;
        }
        return unitTypes;
    }

    /**
     * No deleted filter is applied here, unlike the other list methods.
     */
    public List<SpecialUnitType> getAllSpecialUnitTypes() {
        List<SpecialUnitType> unitTypes;
        try {
            Log.d(TAG, "getAllSpecialUnitTypes()");
            Dao<SpecialUnitType, Integer> genericDao = getSpecialUnitTypeDao();
            List<SpecialUnitType> typesList = genericDao.queryBuilder().orderBy("name", true).query();
            unitTypes = new CopyOnWriteArrayList<>(typesList);
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getting all special unit types", e);
            unitTypes = null;
        }
        return unitTypes;
    }

    /**
     * Inside a transaction, create is expected to fill the generated id into arg, which is then
     * returned. Returns null on failure.
     */
    public MeasureUnit createMeasureUnit(final MeasureUnit arg) {
        MeasureUnit result;
        try {
            Log.d(TAG, "createMeasureUnit(" + arg.getUnit() + ")");
            result = TransactionManager.callInTransaction(connectionSource,
                    new Callable<MeasureUnit>() {
                        public MeasureUnit call() throws Exception {
                            Dao<MeasureUnit, Integer> measuresDao = getMeasureUnitsDao();
                            measuresDao.create(arg);
                            return arg;
                        }
                    });
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error adding measure unit", e);
            result = null;
        }
        return result;
    }

    /**
     * Only the id column is selected, so the returned exercise carries just its id. The result is
     * null for an empty table or on failure.
     */
    public Exercise getMaxExerciseID() {
        Exercise result = null;
        try {
            Log.d(TAG, "getMaxExerciseID()");
            Dao<Exercise, Integer> exercisesDao = getExerciseDao();
            QueryBuilder<Exercise, Integer> builder = exercisesDao.queryBuilder()
                    .orderBy("id", false)
                    .limit((long) 1)
                    .selectColumns("id");
            result = exercisesDao.queryForFirst(builder.prepare());
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getting max exercise", e);
        }
        return result;
    }

    /**
     * Same pattern as getMaxExerciseID: an id-only Workout, or null when there are no rows or an
     * error occurs.
     */
    public Workout getMaxWorkoutID() {
        Workout result = null;
        try {
            Log.d(TAG, "getMaxWorkoutID()");
            Dao<Workout, Integer> wDao = getWorkoutDao();
            QueryBuilder<Workout, Integer> builder = wDao.queryBuilder()
                    .orderBy("id", false)
                    .limit((long) 1)
                    .selectColumns("id");
            result = wDao.queryForFirst(builder.prepare());
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getting max workout", e);
        }
        return result;
    }

    /**
     * Returns the same instance after the transactional create, or null on failure.
     */
    public UnitType createUnitType(final UnitType arg) {
        UnitType result;
        try {
            Log.d(TAG, "createUnitType()");
            result = TransactionManager.callInTransaction(connectionSource,
                    new Callable<UnitType>() {
                        public UnitType call() throws Exception {
                            UnitType unitType = arg;
                            Dao<UnitType, Integer> unitTypesDao = getUnitTypeDao();
                            unitTypesDao.create(unitType);
                            return unitType;
                        }
                    });
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error adding new unit type", e);
            result = null;
        }
        return result;
    }

    /**
     * Returns the same instance after the transactional update, or null on failure.
     */
    public UnitType updateUnitType(final UnitType arg) {
        UnitType result;
        try {
            Log.d(TAG, "updateUnitType(" + arg.getDesc() + ")");
            result = TransactionManager.callInTransaction(connectionSource,
                    new Callable<UnitType>() {
                        public UnitType call() throws Exception {
                            UnitType unitType = arg;
                            Dao<UnitType, Integer> unitTypesDao = getUnitTypeDao();
                            unitTypesDao.update(unitType);
                            return unitType;
                        }
                    });
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error updating unit type", e);
            result = null;
        }
        return result;
    }
}
