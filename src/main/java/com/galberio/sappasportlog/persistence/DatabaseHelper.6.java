package com.galberio.sappasportlog.persistence;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.galberio.core.api.Disposable;
import com.galberio.sappasportlog.persistence.entities.BodyMeasuresDay;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseResult;
import com.galberio.sappasportlog.persistence.entities.ExerciseSet;
import com.galberio.sappasportlog.persistence.entities.MeasureUnit;
import com.galberio.sappasportlog.persistence.entities.Setting;
import com.galberio.sappasportlog.persistence.entities.Workout;
import com.galberio.sappasportlog.persistence.entities.WorkoutExerciseJoin;
import com.galberio.sappasportlog.utils.ErrorUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

// Helps accessing DB/Table data
public class DatabaseHelper extends OrmLiteSqliteOpenHelper implements Disposable {

    private static final String TAG = DatabaseHelper.class.getSimpleName();

    private Dao<ExerciseResult, Integer> exerciseResultDao;
    private Dao<ExerciseSet, Integer> exerciseSetDao;

    public List<Integer> getLastWorkoutIds(Exercise ex, int count, Date startDate) {
        List<Integer> resultsWorkoutId = null;

        GenericRawResults<String[]> rawResults = null;

        try {
            Log.d(TAG, "getLastWorkoutIds(exercise=" + ex.getId() + ", workoutsCount=" + count + ", sinceDate = " + startDate + ")");
            Dao<ExerciseResult, Integer> rDao = getExerciseResultDao();
            // Ids are concatenated into the SQL, not bound, and workouts.date is compared as epoch
            // milliseconds from Date.getTime(). Only finished workouts (end_date set) strictly
            // before startDate count. Grouping by workout_id gives one row per workout even when
            // it holds several results for the exercise; the newest come first and at most count
            // rows are kept.
            String query = "select exercise_results.id,exercise_results.workout_id,workouts.date"
                    + " from exercise_results left join workouts on (exercise_results.workout_id = workouts.id)"
                    + " where (exercise_results.exercise_id = " + ex.getId() + " and (workouts.end_date is not null) and workouts.date < " + startDate.getTime() + ")"
                    + " group by exercise_results.workout_id"
                    + " order by workouts.date desc"
                    + " limit " + count;

            Log.d(TAG, "getLastWorkoutIds query = " + query);
            rawResults = rDao.queryRaw(query);

            List<String[]> queryResults = rawResults.getResults();

            if (null != queryResults) {
                ArrayList<Integer> arrayIds = new ArrayList<Integer>();

                for (String[] resultArray : queryResults) {
                    // Column 1 is workout_id; columns 0 and 2 are selected but not read here.
                    arrayIds.add(Integer.parseInt(resultArray[1]));
                }
                // Returns null on any failure, an empty list when nothing matches; callers must
                // tell these apart.
                resultsWorkoutId = new CopyOnWriteArrayList<Integer>(arrayIds);
            }

        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getLastWorkoutIds", e);
            resultsWorkoutId = null;
        } finally {
            if (rawResults != null) {
                try {
                    rawResults.close();
                } catch (Exception e) {
                    Log.e(TAG, "Error getLastWorkoutIds()", e);
                }
            }
        }

        return resultsWorkoutId;
    }

    /**
     * Same as the dated overload but with no date bound and no row limit.
     */
    public List<Integer> getLastWorkoutIds(Exercise ex) {
        List<Integer> resultsWorkoutId = null;

        GenericRawResults<String[]> rawResults = null;

        try {
            Log.d(TAG, "getLastWorkoutIds(exercise=" + ex.getId() + ")");
            Dao<ExerciseResult, Integer> rDao = getExerciseResultDao();
            String query = "select exercise_results.id,exercise_results.workout_id,workouts.date"
                    + " from exercise_results left join workouts on (exercise_results.workout_id = workouts.id)"
                    + " where (exercise_results.exercise_id = " + ex.getId() + " and (workouts.end_date is not null) )"
                    + " group by exercise_results.workout_id"
                    + " order by workouts.date desc ";

            Log.d(TAG, "getLastWorkoutIds query = " + query);
            rawResults = rDao.queryRaw(query);

            List<String[]> queryResults = rawResults.getResults();

            if (null != queryResults) {
                ArrayList<Integer> arrayIds = new ArrayList<Integer>();
                Iterator<String[]> iterator = queryResults.iterator();

                while (iterator.hasNext()) {
                    String[] resultArray = iterator.next();
                    arrayIds.add(Integer.parseInt(resultArray[1]));
                }
                resultsWorkoutId = new CopyOnWriteArrayList<Integer>(arrayIds);
            }

        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getLastWorkoutIds", e);
            resultsWorkoutId = null;
        } finally {
            if (rawResults != null) {
                try {
                    rawResults.close();
                } catch (Exception e) {
                    Log.e(TAG, "Error getLastWorkoutIds()", e);
                }
            }
        }

        return resultsWorkoutId;
    }

    public List<ExerciseResult> getExerciseResults(Exercise ex, Date limit, Date limitTo) {
        List<ExerciseResult> resultsList = null;

        GenericRawResults<String[]> rawResults = null;

        try {
            if (limitTo == null) {
                Log.d(TAG, "getExerciseResults(exercise=" + ex.getId() + ", limit=" + limit.toLocaleString() + ")");
            } else {
                Log.d(TAG, "getExerciseResults(exercise=" + ex.getId() + ", limit=" + limit.toLocaleString() + ", to=" + limitTo.toLocaleString() + ")");
            }
            Dao<ExerciseResult, Integer> rDao = getExerciseResultDao();
            // The dates are quoted as strings here, unlike the unquoted comparison in
            // getLastWorkoutIds. limitTo is optional and inclusive; limit is required and a null
            // limit throws inside the try, so the method returns null. Unfinished workouts are not
            // filtered out, and rows are in ascending date order.
            String query = "select exercise_results.id,exercise_results.workout_id,workouts.date"
                    + " from exercise_results"
                    + " left join workouts"
                    + " on (exercise_results.workout_id = workouts.id)"
                    + " where (workouts." + "date" + " >= '" + limit.getTime() + "' "
                    + (limitTo != null ? " and workouts." + "date" + " <= '" + limitTo.getTime() + "' " : "")
                    + "and exercise_results." + "exercise_id" + " = " + ex.getId() + ") "
                    + "order by workouts." + "date" + " asc "
                    ;

            rawResults = rDao.queryRaw(query);

            List<String[]> queryResults = rawResults.getResults();

            if (null != queryResults) {
                ArrayList<ExerciseResult> arrayResults = new ArrayList<ExerciseResult>();
                Iterator<String[]> iterator = queryResults.iterator();

                while (iterator.hasNext()) {
                    String[] resultArray = iterator.next();
                    // Builds partial entities: only the result id, its exercise and a Workout
                    // holding id and start date are set. Other fields stay at their defaults, so
                    // these objects must not be written back.
                    ExerciseResult result = new ExerciseResult();
                    result.setId(Integer.parseInt(resultArray[0]));
                    result.setExercise(ex);
                    Workout w = new Workout();
                    w.setId(Integer.parseInt(resultArray[1]));
                    // Column 2 is workouts.date in epoch milliseconds; a null date from the left
                    // join would make parseLong throw and fail the whole call.
                    w.setStartDate(new Date(Long.parseLong(resultArray[2])));
                    result.setWorkout(w);
                    arrayResults.add(result);
                }
                resultsList = new CopyOnWriteArrayList<ExerciseResult>(arrayResults);
            }

        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Cannot getExerciseResults", e);
            resultsList = null;
        } finally {
            if (rawResults != null) {
                try {
                    rawResults.close();
                } catch (Exception e) {
                    Log.e(TAG, "Error getExerciseResults()", e);
                }
            }
        }

        return resultsList;
    }

    /**
     * Never returns null: on error the result is an empty list, so an empty list does not prove
     * that no ids matched.
     */
    public List<MeasureUnit> getMeasuresForIDs(Set<Integer> measureIDs) {
        List<MeasureUnit> measures;

        try {
            Log.d(TAG, "getMeasuresForIDs(" + measureIDs.toArray() + ")");
            Dao<MeasureUnit, Integer> msDao = getMeasureUnitsDao();
            QueryBuilder<MeasureUnit, Integer> msQueryBuilder = msDao.queryBuilder();
            msQueryBuilder.where().in("id", measureIDs);
            msQueryBuilder.orderBy("unit", true);
            measures = new CopyOnWriteArrayList<MeasureUnit>(msQueryBuilder.query());
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getting measures for ids", e);
            measures = new CopyOnWriteArrayList<MeasureUnit>();
        }
        return measures;
    }

    public int getWorkoutsTotal(boolean includeUnfinished) {
        int total;
        try {
            Log.d(TAG, "getWorkoutsTotal");
            Dao<Workout, Integer> workoutDao = getWorkoutDao();
            QueryBuilder<Workout, Integer> queryBuilder = workoutDao.queryBuilder();
            queryBuilder.setCountOf(true);
            if (!includeUnfinished) {
                queryBuilder.where().isNotNull("end_date");
            }
            // -1 marks a failure, so callers must not treat it as a count.
            total = (int) workoutDao.countOf(queryBuilder.prepare());
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error requesting total workouts", e);
            total = -1;
        }
        return total;
    }

    public int getBodyMeasureDaysCount() {
        int total;
        try {
            Log.d(TAG, "getBodyMeasureDaysCount");
            Dao<BodyMeasuresDay, Integer> bDao = getBodyMeasuresDayDao();
            QueryBuilder<BodyMeasuresDay, Integer> queryBuilder = bDao.queryBuilder();
            queryBuilder.setCountOf(true);
            total = (int) bDao.countOf(queryBuilder.prepare());
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error requesting total body measure days", e);
            total = -1;
        }
        return total;
    }

    public Exercise getFavoriteExercise() {
        GenericRawResults<String[]> rawResults = null;
        Exercise ex = null;

		/*
		Gets the most used exercise ever.

		desc is to sort the results in descending order (more the highest , less the lowest)
		having is to select only the exercises which have already been used

		exercise id, exercise name, exercise rest time, used times
		*/

        try {
            Log.d(TAG, "getFavoriteExercise()");
            Dao<Exercise, Integer> wDao = getExerciseDao();
            // The having clause drops exercises never joined to a workout, so null is returned
            // when none has been used. Ties in use count are broken by name ascending, and deleted
            // exercises are excluded by the '0' flag.
            String query = "select exercises." + "id" + ","
                    + "exercises." + "name" + ","
                    + "exercises." + "rest_time" + ","
                    + "COUNT(workout_exercise_join.exercise_id) from exercises "
                    + "left join workout_exercise_join on (workout_exercise_join.exercise_id = exercises." + "id" + ") "
                    + "where exercises." + "deleted" + " = '0' "
                    + "group by exercises." + "id" + " "
                    + "having COUNT(workout_exercise_join.exercise_id) > 0 "
                    + "order by COUNT(workout_exercise_join.exercise_id) desc,exercises.name asc "
                    + "limit 1";

            rawResults = wDao.queryRaw(query);

            List<String[]> queryResults = rawResults.getResults();

            if (null != queryResults) {
                // The query is limited to one row; the break keeps only the first row anyway.
                for (String[] resultArray : queryResults) {
                    ex = new Exercise();
                    ex.setId(Integer.parseInt(resultArray[0]));
                    ex.setName(resultArray[1]);
                    // rest_time may be null in the table, and then it stays at the entity default.
                    if (resultArray[2] != null) {
                        ex.setRestTime(Integer.parseInt(resultArray[2]));
                    }
                    // The where clause only passes non-deleted rows, so the flag can be set
                    // without reading it.
                    ex.setDeleted(false);

                    break;
                }
            }

        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Cannot getFavoriteExercise", e);
            ex = null;
        } finally {
            if (rawResults != null) {
                try {
                    rawResults.close();
                } catch (Exception e) {
                    Log.e(TAG, "Error getFavoriteExercise()", e);
                }
            }
        }

        return ex;
    }

    /**
     * -1 means no workout was found or the query failed. Unfinished workouts count here, unlike in
     * getLatestWorkout.
     */
    public int getOldestWorkoutId() {
        int workoutId = -1;
        try {
            Log.d(TAG, "getOldestWokroutId()");
            final List<Workout> resultList;
            Dao<Workout, Integer> wDao = getWorkoutDao();
            QueryBuilder<Workout, Integer> qBuilder = wDao.queryBuilder();
            qBuilder.orderBy("date", true);
            qBuilder.limit(1L);
            resultList = qBuilder.query();
            if (resultList != null && resultList.size() > 0) {
                workoutId = resultList.get(0).getId();
            }
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "getOldestWorkoutId()", e);
        }
        return workoutId;
    }

    public Workout getLatestWorkout() {
        Workout workout = null;
        try {
            Log.d(TAG, "getLatestWorkout()");
            Dao<Workout, Integer> wDao = getWorkoutDao();
            QueryBuilder<Workout, Integer> qb = wDao.queryBuilder();
            qb.limit(1L);
            qb.orderBy("date", false);
            qb.where().isNotNull("end_date");
            // Returns null when there is no finished workout or on error.
            workout = qb.queryForFirst();
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "error getting latest workout", e);
        }
        return workout;
    }

    /**
     * Settings are treated as a single row: only the first row returned is used, and null means
     * none is stored yet or the read failed.
     */
    public Setting getSetting() {
        Setting setting = null;
        try {
            Log.d(TAG, "getSetting");
            Dao<Setting, Integer> settingDao = getSettingsDao();
            List<Setting> settings = settingDao.queryForAll();
            if (settings.size() > 0) {
                setting = settings.get(0);
            }
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getting setting", e);
            setting = null;
        }
        return setting;
    }

    /**
     * Errors are only logged, so the caller cannot tell whether the row was stored.
     */
    public void addSetting(final Setting settings) {
        try {
            Log.d(TAG, "addSetting(" + settings + ")");
            TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
                public Void call() throws Exception {
                    Dao<Setting, Integer> settingDao = getSettingsDao();
                    settingDao.create(settings);
                    return null;
                }
            });
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error adding setting", e);
        }
    }

    public void updateSetting(final Setting setting) {
        try {
            Log.d(TAG, "updateSetting " + setting);
            TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
                public Void call() throws Exception {
                    Dao<Setting, Integer> settingDao = getSettingsDao();
                    settingDao.update(setting);
                    return null;
                }
            });
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error updateSetting ", e);
        }
    }

    /**
     * Moves one exercise from oldOrder to newOrder within one workout, shifting the others in
     * between so the "ordr" values stay a gapless run. Both updates run in one transaction, so a
     * failure leaves the order untouched; on any exception the result stays false. Example:
     * positions 0..4, moving 1 to 3 decrements rows at 2 and 3 to 1 and 2, then sets the moved row
     * to 3.
     */
    public boolean changeExerciseOrder(final Workout workout, final Exercise exercise, final int oldOrder, final int newOrder) {

        boolean result = false;
        try {

            log("changeExerciseOrder() workout " + workout.getName() + ", exercise " + exercise.getId() + ", oldOrder = " + oldOrder + ", newOrder = " + newOrder);

            result = TransactionManager.callInTransaction(connectionSource, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    Dao<WorkoutExerciseJoin, Integer> workOutExJoin = getWorkoutExerciseJoinDao();
                    UpdateBuilder<WorkoutExerciseJoin, Integer> updateBuilder = workOutExJoin.updateBuilder();

                    // shift the other exercises between the old and the new position by one
                    if (oldOrder < newOrder) {
                        //move up
                        updateBuilder.updateColumnExpression("ordr",
                                updateBuilder.escapeColumnName("ordr") + " - 1")
                                .where()
                                .ne("exercise_id", new SelectArg(exercise.getId()))
                                .and()
                                .eq("workout_id", new SelectArg(workout.getId()))
                                .and()
                                .between("ordr", new SelectArg(oldOrder + 1), new SelectArg(newOrder));
                    } else {
                        //move down
                        updateBuilder.updateColumnExpression("ordr",
                                updateBuilder.escapeColumnName("ordr") + " + 1")
                                .where()
                                .ne("exercise_id", new SelectArg(exercise.getId()))
                                .and()
                                .eq("workout_id", new SelectArg(workout.getId()))
                                .and()
                                .between("ordr", new SelectArg(newOrder), new SelectArg(oldOrder - 1));
                    }
                    // The shift must run before the moved row gets its new value, and that row is
                    // excluded by exercise_id, so its old position is never counted twice. When
                    // oldOrder equals newOrder the else branch asks for a between range from
                    // newOrder to oldOrder - 1, which is empty, so no row shifts.
                    int rowsChanged = updateBuilder.update();

                    updateBuilder = workOutExJoin.updateBuilder();

                    // A second builder is needed because the first one already carries the shift
                    // expression and its where clause.
                    updateBuilder.updateColumnValue("ordr", new SelectArg(newOrder))
                            .where()
                            .eq("workout_id", new SelectArg(workout.getId()))
                            .and()
                            .eq("exercise_id", new SelectArg(exercise.getId()));

                    int rowsChanged2 = updateBuilder.update();

                    Log.d(TAG, "changeExerciseOrder() rowsChanged1 = " + rowsChanged + ", rowsChanged2 = " + rowsChanged2);

                    // The row counts are only logged; true is returned even if no row matched.
                    return true;
                }
            });

        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error changeExerciseOrder", e);
        }
        return result;
    }

    public List<ExerciseSet> getAllExerciseSetsForWorkoutExercise(Workout workout, Exercise exercise) {
        List<ExerciseSet> resultsList = null;

        try {
            // Returns only the id and measure_id columns of each set; other fields are left
            // unfilled. The subquery matches every result for this workout and exercise pair.
            Log.d(TAG, "getAllExerciseSetsForWorkoutExercise(workout " + workout.getName() + ", exercise " + exercise + ")");

            Dao<ExerciseResult, Integer> rDao = getExerciseResultDao();
            QueryBuilder<ExerciseResult, Integer> eResultsBuilder = rDao.queryBuilder();
            eResultsBuilder.selectColumns("id");
            eResultsBuilder.where()
                    .eq("workout_id", new SelectArg(workout.getId()))
                    .and()
                    .eq("exercise_id", new SelectArg(exercise.getId()));

            Dao<ExerciseSet, Integer> sDao = getExerciseSetDao();

            QueryBuilder<ExerciseSet, Integer> builder = sDao.queryBuilder();
            builder.selectColumns("id", "measure_id");
            builder.where().in("result_id", eResultsBuilder);

            resultsList = builder.query();
            resultsList = new CopyOnWriteArrayList<ExerciseSet>(resultsList);

        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "getAllExerciseSetsForWorkoutExercise", e);
            resultsList = null;
        }

        return resultsList;
    }

    /**
     * Wraps the single workout id in a list; null means failure.
     */
    public List<ExerciseResult> getExerciseResultsWithSetsForWorkout(Workout workout) {
        Log.d(TAG, "getResultsWithSetsForWorkout()");
        List<ExerciseResult> results = null;

        try {
            ArrayList<Integer> ids = new ArrayList<Integer>();
            ids.add(workout.getId());

            results = getExerciseResultsWithSetsForWorkouts(ids);

        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "getResultsWithSetsForWorkout", e);
            results = null;
        }

        return results;
    }

    public List<ExerciseResult> getExerciseResultsWithSetsForWorkouts(List<Integer> workouts) {
        // Passes null for the second parameter, whose handling is in the two-argument overload.
        return getExerciseResultsWithSetsForWorkouts(workouts, null);
    }

}
