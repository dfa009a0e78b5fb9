package com.galberio.sappasportlog.persistence;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.galberio.core.api.Disposable;
import com.galberio.sappasportlog.persistence.entities.BodyMeasure;
import com.galberio.sappasportlog.persistence.entities.BodyMeasureValue;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseMeasureJoin;
import com.galberio.sappasportlog.persistence.entities.ExerciseResult;
import com.galberio.sappasportlog.persistence.entities.ExerciseSet;
import com.galberio.sappasportlog.persistence.entities.MeasureUnit;
import com.galberio.sappasportlog.persistence.entities.Routine;
import com.galberio.sappasportlog.persistence.entities.Workout;
import com.galberio.sappasportlog.utils.ErrorUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper implements Disposable {

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    private Dao<Exercise, Integer> exerciseDao;
    private Dao<ExerciseSet, Integer> exerciseSetDao;


    public BodyMeasure updateBodyMeasure(final BodyMeasure bodyMeasure) {
        try {

            Log.d(TAG, "updateBodyMeasure(" + bodyMeasure.getName() + ")" );

            // Each write runs in a transaction so that a thrown exception rolls back every
            // statement in the call.
            return TransactionManager.callInTransaction(connectionSource, new Callable<BodyMeasure>() {
                @Override
                public BodyMeasure call() throws Exception {

                    Dao<BodyMeasure, Integer> bodyMeasureDao = getBodyMeasureDao();
                    bodyMeasureDao.update(bodyMeasure);

                    return bodyMeasure;
                }
            });
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error updateBodyMeasureUnit", e);
            // Every failure is reported silently and mapped to null, so callers must check the
            // result for null.
            return null;
        }
    }


    public MeasureUnit deleteMeasureUnit(final MeasureUnit measureUnit) {
        try {

            Log.d(TAG, "deleteMeasureUnit(" + measureUnit.getUnit() + ")" );

            return TransactionManager.callInTransaction(connectionSource, new Callable<MeasureUnit>() {
                @Override
                public MeasureUnit call() throws Exception {

                    Dao<MeasureUnit, Integer> myMeasureUnitsDao = getMeasureUnitsDao();
                    myMeasureUnitsDao.update(measureUnit);

                    return measureUnit;
                }
            });
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error updating measure unit", e);
            return null;
        }
    }

    public boolean deleteBodyMeasure(final BodyMeasure bodyMeasure) {
        try {

            Log.d(TAG, "deleteBodyMeasure(" + bodyMeasure.getName() + ")" );

            return TransactionManager.callInTransaction(connectionSource, new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {

                    Dao<BodyMeasure, Integer> bodyMeasureDao = getBodyMeasureDao();
                    Dao<BodyMeasureValue, Integer> bodyMeasureValueDao = getBodyMeasureValueDao();

                    // Values that reference this measure are removed before the measure row
                    // itself, inside one transaction, so a failure in either step leaves both
                    // tables as they were.
                    DeleteBuilder<BodyMeasureValue, Integer> bdb = bodyMeasureValueDao.deleteBuilder();
                    bdb.where().eq("body_measure", new SelectArg(bodyMeasure));
                    bdb.delete();

                    int deleteStatus = bodyMeasureDao.delete(bodyMeasure);

                    // True only when at least one measure row was removed, so deleting a measure
                    // that no longer exists reports false even though its values were cleared.
                    return deleteStatus > 0;
                }
            });
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error deleteBodyMeasure", e);
            return false;
        }
    }

    public Exercise createExercise(final Exercise exercise) {
        try {

            Log.d(TAG, "createExercise(" + exercise.getName() + ")" );

            return TransactionManager.callInTransaction(connectionSource, new Callable<Exercise>() {
                @Override
                public Exercise call() throws Exception {

                    Dao<Exercise, Integer> exerciseDao = getExerciseDao();
                    exerciseDao.create(exercise);

                    Dao<ExerciseMeasureJoin, Integer> exerciseMeasureJoinDao = getExerciseMeasureJoinDao();

                    // One join row is written per measure unit after the exercise is created,
                    // because the join needs the exercise's generated id; an empty unit list
                    // creates the exercise with no links.
                    for (MeasureUnit measureUnit : exercise.getMeasureUnits()) {
                        ExerciseMeasureJoin exerciseMeasureJoin = new ExerciseMeasureJoin();
                        exerciseMeasureJoin.setExercise(exercise);
                        exerciseMeasureJoin.setMeasure(measureUnit);
                        exerciseMeasureJoinDao.create(exerciseMeasureJoin);
                    }

                    return exercise;
                }
            });
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error creating exercise", e);
            return null;
        }
    }


    /**
     * Returns null both when no row has this id and when the query fails.
     */
    public Exercise getExerciseByID(int exID) {
        try {

            Log.d(TAG, "getExerciseByID(" + exID + ")" );

            Dao<Exercise, Integer> dao = getExerciseDao();
            Exercise ex = dao.queryForId(exID);
            return ex;

        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getting exercise by id", e);
            return null;
        }
    }

    /**
     * An "in" query over the given ids; ids with no row are simply absent from the result.
     */
    public List<Exercise> getExercisesByID(List<Integer> exIDs) {
        try {

            Log.d(TAG, "getExercisesByID" );

            Dao<Exercise, Integer> dao = getExerciseDao();
            QueryBuilder qb = dao.queryBuilder();
            qb.where().in("id", exIDs);
            List<Exercise> exercises = qb.query();

            // Results are copied into a copy-on-write list so callers can iterate while other code
            // modifies the list.
            return new CopyOnWriteArrayList<Exercise>(exercises);

        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getting exercises by id", e);
            return null;
        }
    }


    public Exercise updateExercise(final Exercise exercise) {
        try {

            Log.d(TAG, "updateExercise(" + exercise.getName() + ")" );

            return TransactionManager.callInTransaction(connectionSource, new Callable<Exercise>() {
                @Override
                public Exercise call() throws Exception {


                    Dao<Exercise, Integer> exerciseDao = getExerciseDao();
                    exerciseDao.update(exercise);

                    Dao<ExerciseMeasureJoin, Integer> exerciseMeasureJoinDao = getExerciseMeasureJoinDao();


                    // All join rows for this exercise are dropped and rebuilt from its current
                    // measure units, so units removed from the exercise lose their link as well as
                    // new ones gaining one.
                    DeleteBuilder<ExerciseMeasureJoin, Integer> db = exerciseMeasureJoinDao.deleteBuilder();
                    db.where().eq("exercise_id", new SelectArg(exercise.getId()));

                    exerciseMeasureJoinDao.delete(db.prepare());

                    for (MeasureUnit measureUnit : exercise.getMeasureUnits()) {
                        ExerciseMeasureJoin exerciseMeasureJoin = new ExerciseMeasureJoin();
                        exerciseMeasureJoin.setExercise(exercise);
                        exerciseMeasureJoin.setMeasure(measureUnit);
                        exerciseMeasureJoinDao.create(exerciseMeasureJoin);
                    }

                    return exercise;
                }
            });
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error updating exercise", e);
            return null;
        }
    }


    public Exercise deleteExercise(final Exercise exercise) {
        try {

            Log.d(TAG, "deleteExercise(" + exercise.getName() + ")" );

            return TransactionManager.callInTransaction(connectionSource, new Callable<Exercise>() {
                @Override
                public Exercise call() throws Exception {

                    Dao<Exercise, Integer> exerciseDao = getExerciseDao();
                    exerciseDao.update(exercise);

                    return exercise;
                }
            });
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error deleting exercise", e);
            return null;
        }
    }

    public List<Workout> getAllWorkouts() {
        // -1 disables the row limit.
        return getAllWorkouts(-1);
    }

    public List<Workout>getAllWorkouts(long limit) {
        try {

            Log.d(TAG, "getAllWorkouts(" + limit + ")" );

            Dao<Workout, Integer> dao = getWorkoutDao();
            QueryBuilder qb = dao.queryBuilder();
            // Workouts without an end date are unfinished and are left out of every listing and
            // count here.
            qb.where().isNotNull("end_date");
            // A negative limit means no limit; zero or more caps the number of rows returned.
            if (limit > -1) qb.limit(limit);
            // Newest first, so a limit keeps the most recent finished workouts.
            qb.orderBy("date", false);
            List<Workout> workoutList = qb.query();



            return new CopyOnWriteArrayList<Workout>(workoutList);

        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getting all workouts", e);
            return null;
        }
    }

    /**
     * Counts finished workouts started within the last daysBack days.
     */
    public int getWorkoutsCount(int daysBack) {

        Log.d(TAG, "getAllWorkouts(daysBack=" + daysBack );

        try {

            Dao<Workout, Integer> dao = getWorkoutDao();
            Calendar currentDate = Calendar.getInstance();
            currentDate.setTime(new Date());
            // Moves the cutoff back by whole calendar days from now, keeping the current time of
            // day; for example, daysBack 7 at noon gives noon seven days ago, and only finished
            // workouts on or after it are counted.
            currentDate.add(Calendar.DATE, -daysBack);
            Date dateBefore = currentDate.getTime();

            QueryBuilder qb = dao.queryBuilder().setCountOf(true);
            Where cond =  qb.where().isNotNull("end_date").and().ge("date", new SelectArg(dateBefore));
            long count = dao.countOf(cond.prepare());
            // The count is narrowed to int, and -1 is returned on any failure, so callers must
            // treat a negative value as an error rather than a count.
            return (int)count;

        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getting all workouts", e);
            return -1;
        }
    }

    /**
     * Counts all finished workouts regardless of date.
     */
    public int getWorkoutsCount() {

        Log.d(TAG, "getAllWorkoutsCount()" );

        try {

            Dao<Workout, Integer> dao = getWorkoutDao();
            Calendar.getInstance();

            QueryBuilder qb = dao.queryBuilder().setCountOf(true);
            Where cond =  qb.where().isNotNull("end_date");
            long count = dao.countOf(cond.prepare());
            return (int)count;

        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getting workouts count", e);
            return -1;
        }
    }

    /**
     * One page of finished workouts, optionally with routines fully loaded, read inside a single
     * transaction so the page and its routines come from one consistent view.
     */
    public List<Workout> getAllWorkouts(final long offset, final long count, final boolean fetchRoutines) {
        try {

            Log.d(TAG, "getAllWorkouts(offset " + offset + ", count " + count + ", fetchRoutines " + fetchRoutines + ")" );

            return TransactionManager.callInTransaction(connectionSource, new Callable<List<Workout>>() {
                @Override
                public List<Workout> call() throws Exception {

                    Dao<Workout, Integer> dao = getWorkoutDao();
                    QueryBuilder qb = dao.queryBuilder();
                    qb.where().isNotNull("end_date");
                    // Ordering newest first before offset and limit makes paging stable: offset 20
                    // with count 10 yields the 21st to 30th most recent finished workouts.
                    qb.orderBy("date", false);
                    qb.limit(count);
                    qb.offset(offset);
                    List<Workout> workoutList = qb.query();

                    // The workout query returns only the routine's id, so each routine is loaded
                    // in full by id when requested; this costs one extra query per workout that
                    // has a routine.
                    if (fetchRoutines) {

                        for (Workout workout : workoutList) {
                            if (workout.getRoutine() != null) {
                                Routine routine = getRoutineByID(workout.getRoutine().getId());
                                workout.setRoutine(routine);
                            }
                        }

                    }

                    return new CopyOnWriteArrayList<Workout>(workoutList);

                }
            });
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getting all workouts", e);
            return null;
        }
    }

    public Workout getWorkoutByID(int workoutID) {
        try {
            Log.d(TAG, "getWorkoutByID(" + workoutID + ")" );

            Dao<Workout, Integer> dao = getWorkoutDao();
            Workout w = dao.queryForId(workoutID);

            // A workout without a routine is returned as is; otherwise its routine reference is
            // replaced with the fully loaded row.
            if (w.getRoutine() != null) {
                Dao<Routine, Integer> rDao = getRoutineDao();
                Routine r = rDao.queryForId(w.getRoutine().getId());
                w.setRoutine(r);
            }

            return w;
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getting workout by ID" + workoutID, e);
            return null;
        }
    }

    /**
     * Workouts for the given ids, newest first, with their routines fully loaded.
     */
    public List<Workout> getWorkoutByIDs(List<Integer> workoutIds) {
        try {
            Log.d(TAG, "getWorkoutByIDs()");

            Dao<Workout, Integer> dao = getWorkoutDao();
            QueryBuilder qb = dao.queryBuilder();
            qb.where().in("id", workoutIds);
            qb.orderBy("date", false);
            List<Workout> workouts =  qb.query();

            List<Integer> routineIds = new ArrayList<>();
            for (Workout w : workouts) {
                if (w.getRoutine() != null) {
                    routineIds.add(w.getRoutine().getId());
                }
            }

            // All routines are fetched in a single "in" query and then matched back to workouts by
            // id, so many workouts sharing a routine get the same loaded instance.
            if (routineIds.size() > 0) {
                Dao<Routine, Integer> rDao = getRoutineDao();
                QueryBuilder rBuilder = rDao.queryBuilder();
                rBuilder.where().in("id", routineIds);
                List<Routine> routines = rBuilder.query();
                for (Routine r : routines) {
                    for (Workout w : workouts) {
                        if (w.getRoutine() != null && (w.getRoutine().getId() == r.getId())) {
                            w.setRoutine(r);
                        }
                    }
                }
            }

            return workouts;
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getting workout by ID" + workoutIds, e);
            return null;
        }
    }

    public Workout updateWorkout(final Workout workout) {
        try {
            Log.d(TAG, "updateWorkout(" + workout.getName() + ")");

            return TransactionManager.callInTransaction(connectionSource, new Callable<Workout>() {

                @Override
                public Workout call() throws Exception {
                    Dao<Workout, Integer> wDao = getWorkoutDao();
                    wDao.update(workout);
                    return workout;
                }

            });
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error updating workout", e);
            return null;
        }
    }

    public Workout getPreviousWorkout(Workout workout) {
        try {
            Log.d(TAG, "getPreviousWorkout(), workout id = " + workout.getId());

            Dao<Workout, Integer> dao = getWorkoutDao();
            QueryBuilder qb = dao.queryBuilder();
            // The latest finished workout that started strictly before this one; null when none
            // exists or on error.
            qb.where().lt("date", new SelectArg(workout.getStartDate())).and().isNotNull("end_date");
            qb.orderBy("date", false);
            return (Workout)qb.queryForFirst();
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getting previous workout", e);
            return null;
        }
    }


    public Workout getPreviousWorkoutWithRoutine(Workout workout) {
        try {
            Log.d(TAG, "getPreviousWOrkoutForRoutine(), w = " + workout.getId() + ", r = " + workout.getRoutine());

            Dao<Workout, Integer> dao = getWorkoutDao();
            QueryBuilder qb = dao.queryBuilder();
            // Same as the previous-workout lookup but restricted to workouts with the same
            // routine, so the workout must have a routine set.
            Where<Workout, Integer> cond = qb.where().lt("date", new SelectArg(workout.getStartDate())).and().isNotNull("end_date").and().eq("routine_id", new SelectArg(workout.getRoutine().getId()));
            qb.orderBy("date", false);
            return (Workout)qb.queryForFirst();
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getPreviousWorkoutForRoutine", e);
            return null;
        }
    }

    public void deleteExerciseResult(final ExerciseResult result) {
        try {
            Log.d(TAG, "deleteExerciseResult(" + result.getId() + ")");

            TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
                @Override
                public Void call() throws Exception {

                    // Sets are deleted before their result so no set is left pointing at a removed
                    // result; both deletes share one transaction.
                    Dao<ExerciseSet, Integer> exerciseSetDao = getExerciseSetDao();
                    DeleteBuilder<ExerciseSet, Integer> db = exerciseSetDao.deleteBuilder();
                    db.where().eq("result_id", new SelectArg(result.getId()));
                    db.delete();

                    Dao<ExerciseResult, Integer> dao = getExerciseResultDao();
                    dao.delete(result);
                    return null;
                }
            });

        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error deleting exercise result", e);
        }
    }

    /**
     * Writes every column of the set back by its id.
     */
    public void updateExerciseSet(final ExerciseSet set) {
        try {
            Log.d(TAG, "updateExerciseSet(" + set.getId() + ")");

            TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
                @Override
                public Void call() throws Exception {

                    Dao<ExerciseSet, Integer> dao = getExerciseSetDao();
                    dao.update(set);
                    return null;
                }
            });

        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error updating exercise set", e);
        }

    }

    public List<Exercise> getAllExercisesExcept(List<Exercise> excludes) {
        try {
            Log.d(TAG, "getAllExercisesExcept()");

            Dao<Exercise, Integer> dao = getExerciseDao();

            // Ids are copied out first so the clause loop below can tell when it is on the last id
            // and stop adding "and".
            int[] ids = new int[excludes.size()];
            int index = 0;
            for (Exercise e : excludes) {
                ids[index++] = e.getId();
            }

            QueryBuilder qb = dao.queryBuilder();
            qb.orderBy("name", true);

            Where cond = qb.where();
            // Each excluded id adds a "not equal" clause, chained with "and" only between clauses,
            // so two ids give "id <> ? AND id <> ?" with no trailing "and" left dangling.
            for (int i = 0; i < ids.length; i++) {
                cond.ne("id", new SelectArg(ids[i]));
                if (i + 1 < ids.length) cond.and();
            }

            // "and" needs a preceding clause, so only join when ids were added
            if (ids.length > 0) cond.and();
            // Deleted exercises are always filtered out, so an empty exclude list still returns
            // only exercises whose deleted flag is false.
            cond.eq("deleted", false);


            List<Exercise> exercises = qb.query();

            return new CopyOnWriteArrayList<Exercise>(exercises);

        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getting all exercises except", e);
            return null;
        }
    }

    /**
     * Writes only the end date, which is what moves a workout into the finished listings and
     * counts.
     */
    public void updateWorkoutEndDate(final Workout workout) {
        try {

            Log.d(TAG, "updateWorkoutEndDate(" + workout.getName() + ")");

            TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
                @Override
                public Void call() throws Exception {

                    Dao<Workout, Integer> wDao = getWorkoutDao();
                    UpdateBuilder<Workout, Integer> ub = wDao.updateBuilder();
                    Where cond = ub.where();

                    // Only the row with this workout's id is updated, and only its end date
                    // column, leaving every other field as stored.
                    cond.eq("id", new SelectArg(workout.getId()));

                    ub.updateColumnValue("end_date", new SelectArg(workout.getEndDate()));

                    PreparedUpdate<Workout> preparedUpdate = ub.prepare();

                    wDao.update(preparedUpdate);

                    return null;
                }
            });
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error updating workout end date", e);
        }

    }


    public void updateWorkoutDates(final Workout workout) {
        try {

            Log.d(TAG, "updateWorkoutDates(" + workout.getName() + ")");

            TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
                @Override
                public Void call() throws Exception {

                    Dao<Workout, Integer> wDao = getWorkoutDao();
                    UpdateBuilder<Workout, Integer> ub = wDao.updateBuilder();
                    Where cond = ub.where();

                    // Start and end dates are written together in one statement, so the row never
                    // holds a new start with an old end.
                    cond.eq("id", new SelectArg(workout.getId()));

                    ub.updateColumnValue("date", new SelectArg(workout.getStartDate()));
                    ub.updateColumnValue("end_date", new SelectArg(workout.getEndDate()));

                    ub.update();

                    return null;
                }
            });
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error updating workout start and end date", e);
        }


    }

}
