package com.galberio.sappasportlog.persistence;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.galberio.core.api.Disposable;
import com.galberio.sappasportlog.persistence.entities.BodyMeasure;
import com.galberio.sappasportlog.persistence.entities.BodyMeasureValue;
import com.galberio.sappasportlog.persistence.entities.BodyMeasuresDay;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseResult;
import com.galberio.sappasportlog.persistence.entities.ExerciseSet;
import com.galberio.sappasportlog.persistence.entities.MeasureUnit;
import com.galberio.sappasportlog.persistence.entities.UnitType;
import com.galberio.sappasportlog.persistence.entities.Workout;
import com.galberio.sappasportlog.persistence.entities.WorkoutExerciseJoin;
import com.galberio.sappasportlog.utils.ErrorUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper implements Disposable {

	private static final String TAG = DatabaseHelper.class.getSimpleName();

	private Dao<ExerciseSet, Integer> exerciseSetDao;

	private Dao<ExerciseResult, Integer> exerciseResultDao;

	private Dao<WorkoutExerciseJoin, Integer> workoutExerciseJoinDao;

	
	public boolean addExercisesToWorkout(final Workout workout, final List<Exercise> exercises) {
		boolean added = false;
		try {
			Log.d(TAG, "addExercisesToWorkout(" + workout.getName() + ")");

			final Dao<WorkoutExerciseJoin, Integer> dao = getWorkoutExerciseJoinDao();
			QueryBuilder<WorkoutExerciseJoin, Integer> qBuilder = dao.queryBuilder();
			// The highest existing order for this workout is read before the transaction, and new
			// exercises are numbered after it. With orders 0..4 present, finalOrder is 5 and three
			// added exercises get 5, 6 and 7; with none present numbering starts at 0.
			qBuilder.orderBy("ordr", false);
			qBuilder.limit(1L);
			qBuilder.where().eq("workout_id", new SelectArg(workout.getId()));
			List<WorkoutExerciseJoin> weJoin = qBuilder.query();
			int order = 0;
			if (weJoin != null && weJoin.size() > 0) {
				order = weJoin.get(0).getOrder() + 1;
			}
			final int finalOrder = order;
			
			// All joins are created in one transaction, so a failure on any exercise leaves none
			// of them added and the method returns false.
			added = TransactionManager.callInTransaction(connectionSource,
			    new Callable<Boolean>() {
				    public Boolean call() throws Exception {
				    	int ordr = finalOrder;
				    	for (Exercise e : exercises) {
				    		WorkoutExerciseJoin wejoin = new WorkoutExerciseJoin();
				    		wejoin.setExercise(e);
				    		wejoin.setWorkout(workout);
				    		wejoin.setOrder(ordr++);
				    		dao.create(wejoin);
				    	}
				    	return true;
				    }
			    }).booleanValue();
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error addExercisesToWorkout", e);
		}
		return added;
	}
	
  public List<Workout> getUnfinishedWorkouts(final long limit) {
    List<Workout> unifnishedWorkouts = null;
    try {
      Log.d(TAG, "getUnfinishedWorkouts(" + limit + ")");

      final Dao<Workout, Integer> dao = getWorkoutDao();
      QueryBuilder<Workout, Integer> queryBuilder = dao.queryBuilder();
      queryBuilder.where().isNull("end_date");
      queryBuilder.limit(limit);
      List<Workout> unf = queryBuilder.query();
      // The query result is copied into a CopyOnWriteArrayList so callers can iterate while the
      // list is modified. On any error the method returns null, not an empty list.
      unifnishedWorkouts = new CopyOnWriteArrayList<Workout>(unf);
    } catch (Exception e) {
      ErrorUtil.handleSilentException(e);
      Log.e(TAG, "Error getting unfinished workouts", e);
    }
    return unifnishedWorkouts;
  }

  public List<Workout> checkDatabase() throws Exception {
    List<Workout> unifnishedWorkouts = null;
    Log.d(TAG, "checkDatabase()");

    try {
      final Dao<Workout, Integer> dao = getWorkoutDao();
      QueryBuilder<Workout, Integer> queryBuilder = dao.queryBuilder();
      queryBuilder.where().isNull("end_date");
      // Only whether an unfinished workout exists matters here, so at most one row is fetched.
      queryBuilder.limit(1L);// check just only one
      List<Workout> unf = queryBuilder.query();
      unifnishedWorkouts = new CopyOnWriteArrayList<Workout>(unf);
    } catch (Exception e) {
      // Unlike the other methods, errors are rethrown to the caller instead of being reported and
      // turned into a null result.
      throw e;
    }
    return unifnishedWorkouts;
  }

  public boolean removeExerciseFromWorkout(final Workout workout, final Exercise exercise) {
    boolean removed = false;
    try {
      Log.d(TAG, "removeExerciseFromWorkout(workout " + workout.getName() + ", exercise " + exercise.getName() + ")");

      // Sets, then results, then the workout-exercise join are deleted inside one transaction; any
      // exception rolls back all three and the method returns false.
      removed = TransactionManager.callInTransaction(connectionSource, new Callable<Boolean>() {
        public Boolean call() throws Exception {
          final Dao<ExerciseResult, Integer> erDao = getExerciseResultDao();
          // ids of the results of this exercise in this workout
          QueryBuilder<ExerciseResult, Integer> erBuilder = erDao.queryBuilder();
          erBuilder.selectColumns("id");
          erBuilder.where()
          .eq("workout_id", new SelectArg(workout.getId()))
          .and()
          .eq("exercise_id", new SelectArg(exercise.getId()));
          final List<ExerciseResult> exerciseResultsDelete = erBuilder.query();

          // delete the sets of those results
          final Dao<ExerciseSet, Integer> exsDao = getExerciseSetDao();
          final QueryBuilder<ExerciseSet, Integer> setsQueryBuilder = exsDao.queryBuilder();
          setsQueryBuilder.selectColumns("id");
          // The sets are found through a subquery on the results builder, so this must run before
          // the results are deleted; after that the subquery would match nothing and the sets
          // would be left behind.
          setsQueryBuilder.where().in("result_id", erBuilder); // subquery
          List<ExerciseSet> setsToDelete = setsQueryBuilder.query();
          exsDao.delete(setsToDelete);

          // delete the results themselves
          erDao.delete(exerciseResultsDelete);

          final Dao<WorkoutExerciseJoin, Integer> weDao = getWorkoutExerciseJoinDao();
          // remove the exercise from the workout
          final DeleteBuilder<WorkoutExerciseJoin, Integer> weDeleteBuilder = weDao.deleteBuilder();
          weDeleteBuilder.where()
            .eq("workout_id", new SelectArg(workout.getId()))
            .and()
            .eq("exercise_id", new SelectArg(exercise.getId()));
          final PreparedDelete<WorkoutExerciseJoin> weDelete = weDeleteBuilder.prepare();
          weDao.delete(weDelete);
              
          return true;
        }
      }).booleanValue();
    } catch (Exception e) {
      ErrorUtil.handleSilentException(e);
      Log.d(TAG, "Error removing exercise from workout", e);
    }
    return removed;
  }

  public boolean deleteWorkout(final Workout workout) {
    boolean removed = false;
    try {
      Log.d(TAG, "deleteWorkout(" + workout.getName() + ")");

      removed = TransactionManager.callInTransaction(connectionSource, new Callable<Boolean>() {
        public Boolean call() throws Exception {
        	final Dao<Workout, Integer> workoutDao = getWorkoutDao();
          final Dao<ExerciseResult, Integer> erDao = getExerciseResultDao();
          // ids of all results of this workout
          QueryBuilder<ExerciseResult, Integer> erBuilder = erDao.queryBuilder();
          erBuilder.selectColumns("id");
          erBuilder.where().eq("workout_id", new SelectArg(workout.getId()));
          final List<ExerciseResult> exerciseResultsDelete = erBuilder.query();
          
          // delete the sets of those results
          final Dao<ExerciseSet, Integer> exsDao = getExerciseSetDao();
          final QueryBuilder<ExerciseSet, Integer> setsQueryBuilder = exsDao.queryBuilder();
          setsQueryBuilder.selectColumns("id");
          // The sets are selected through the result subquery, so they are deleted before the
          // results; reversing the order would leave the sets orphaned.
          setsQueryBuilder.where().in("result_id", erBuilder); // subquery
          List<ExerciseSet> setsToDelete = setsQueryBuilder.query();
          exsDao.delete(setsToDelete);
          
          // delete the results themselves
          erDao.delete(exerciseResultsDelete);

          final Dao<WorkoutExerciseJoin, Integer> weDao = getWorkoutExerciseJoinDao();
          final DeleteBuilder<WorkoutExerciseJoin, Integer> deleteWorkoutBuilder = weDao.deleteBuilder();
          deleteWorkoutBuilder.where().eq("workout_id", new SelectArg(workout.getId()));
          final PreparedDelete<WorkoutExerciseJoin> delete = deleteWorkoutBuilder.prepare();
          weDao.delete(delete);
          
          // The workout row goes last, after its sets, results and join rows, and all of it runs
          // in one transaction, so an exception rolls every delete back and the method returns
          // false.
          workoutDao.delete(workout);
          return true;
        }
      }).booleanValue();
    } catch (Exception e) {
      ErrorUtil.handleSilentException(e);
      Log.e(TAG, "Error deleting workout", e);
    }
    return removed;
  }

  public List<ExerciseSet> getExerciseResultSets(List<ExerciseResult> results) {
    List<ExerciseSet> exerciseResultsSet = null;
    try {
      Log.d(TAG, "getExerciseResultSets()");
      final List<Integer> exerciseResultIds = new ArrayList<Integer>();
      for (ExerciseResult eResult : results) {
        exerciseResultIds.add(eResult.getId());
      }

      final Dao<ExerciseSet, Integer> sDao = getExerciseSetDao();
      QueryBuilder<ExerciseSet, Integer> setsQueryBuilder = sDao.queryBuilder();
      // An empty results list gives an empty id list for the IN clause; the method returns null on
      // any error.
      setsQueryBuilder.where().in("result_id", exerciseResultIds);
      exerciseResultsSet = setsQueryBuilder.query();
    } catch (Exception ex) {
      ErrorUtil.handleSilentException(ex);
      Log.e(TAG, "Error getting all sets for all results for one exercise", ex);
    }
    return exerciseResultsSet;
  }

  public List<ExerciseSet> getExerciseResultsSets(List<ExerciseResult> results, List<MeasureUnit> selectedMeasures) {
    List<ExerciseSet> exerciseResultsSet = null;
    try {
      Log.d(TAG, "getExerciseResultsSets(restuls count = " + results.size() + ", measureUnit = "
          + selectedMeasures.size() + ")");
      final List<Integer> exerciseResultIds = new ArrayList<Integer>();
      for (ExerciseResult eResult : results) {
        exerciseResultIds.add(eResult.getId());
      }

      final ArrayList<Integer> measureIds = new ArrayList<Integer>();
      for (MeasureUnit measure : selectedMeasures) {
        measureIds.add(measure.getId());
      }

      final Dao<ExerciseSet, Integer> sDao = getExerciseSetDao();
      QueryBuilder<ExerciseSet, Integer> setsQueryBuilder = sDao.queryBuilder();
      // A set must match both a selected measure and one of the given results.
      setsQueryBuilder.where().in("measure_id", measureIds).and()
          .in("result_id", exerciseResultIds);
      exerciseResultsSet = setsQueryBuilder.query();
    } catch (Exception ex) {
      ErrorUtil.handleSilentException(ex);
      Log.e(TAG, "Error getting all sets for all results for one exercise and one measure", ex);
    }
    return exerciseResultsSet;
  }

  public MeasureUnit getMeasureByID(int measureID) {
    MeasureUnit measure = null;
    try {
      Log.d(TAG, "getMeasureByID(measureID=" + measureID + ")");

      final Dao<MeasureUnit, Integer> dao = getMeasureUnitsDao();
      final MeasureUnit measureIdentifier = new MeasureUnit();
      measureIdentifier.setId(measureID);
      // Only the id of the sample object is used for the lookup; null is returned when no row has
      // that id or when the query fails.
      measure = dao.queryForSameId(measureIdentifier);
    } catch (Exception e) {
      ErrorUtil.handleSilentException(e);
      Log.e(TAG, "Error getting measure by id", e);
    }
    return measure;
  }

  public BodyMeasure getBodyMeasureById(int measureID) {
    BodyMeasure unit = null;
    try {
      Log.d(TAG, "getBodyMeasureById(measureID=" + measureID + ")");

      final Dao<BodyMeasure, Integer> dao = getBodyMeasureDao();
      BodyMeasure sampleMeasure = new BodyMeasure();
      sampleMeasure.setId(measureID);
      unit = dao.queryForSameId(sampleMeasure);
    } catch (Exception e) {
      ErrorUtil.handleSilentException(e);
      Log.e(TAG, "Error getBodyMeasureById", e);
    }
    return unit;
  }

  public UnitType deleteUnitType(final UnitType unitType) {
    UnitType unit = null;
    try {
      Log.d(TAG, "deleteUnitType(" + unitType.getDesc() + ")");

      unit = TransactionManager.callInTransaction(connectionSource, new Callable<UnitType>() {
        public UnitType call() throws Exception {
          final Dao<UnitType, Integer> dao = getUnitTypeDao();
          // The in-memory object is flagged too, so the caller sees deleted = true without
          // reloading; the row itself stays and only its deleted column is updated.
          unitType.setDeleted(true);

          // mark the unit type as deleted instead of removing the row
          UpdateBuilder<UnitType, Integer> updateBuilder = dao.updateBuilder();
          updateBuilder.updateColumnValue("deleted", true);
          updateBuilder.where().idEq(unitType.getId());
          dao.update(updateBuilder.prepare());

          return unitType;
        }
      });
    } catch (Exception e) {
      ErrorUtil.handleSilentException(e);
      Log.e(TAG, "Error updating unit type", e);
    }
    return unit;
  }

  public List<ExerciseResult> getExerciseResults(Exercise exercise) {
    List<ExerciseResult> resultsList = null;
    try {
      Log.d(TAG, "getExerciseResults(exercise=" + exercise.getId() + ")");

      final Dao<ExerciseResult, Integer> dao = getExerciseResultDao();
      QueryBuilder<ExerciseResult, Integer> queryBuilder = dao.queryBuilder();
      queryBuilder.where().eq("exercise_id", new SelectArg(exercise.getId()));
      List<ExerciseResult> results = queryBuilder.query();
      resultsList = new CopyOnWriteArrayList<ExerciseResult>(results);
    } catch (Exception e) {
      ErrorUtil.handleSilentException(e);
      Log.e(TAG, "Error getting exerise results for exercise", e);
    }
    return resultsList;
  }

  public List<BodyMeasureValue> getBodyMeasureValues(BodyMeasure bodyMeasure, java.util.Date limit, java.util.Date limitT) {
    List<BodyMeasureValue> measureValue = null;
    GenericRawResults<String[]> rawResults = null;
    try {
    	// limitT is optional, and the log line, like the query below, includes it only when it is
    	// set.
    	if(limitT == null){
      	Log.d(TAG, "getBodyMeasureValues(bodyMeasure=" + bodyMeasure.getId() + ", limit=" + limit.toString() + ")");
     	} else {
      	Log.d(TAG, "getBodyMeasureValues(bodyMeasure=" + bodyMeasure.getId() + ", limit=" + limit.toString() + ", limitT=" + limitT.toLocaleString() + ")");
     	}
      final Dao<BodyMeasureValue, Integer> bodyMeasureValueDao = getBodyMeasureValueDao();
      String query = "select body_measure_values.id,body_measure_values.body_measures_day,body_measure_values.value,body_measure_days.date"
          + " from body_measure_values left join body_measure_days on (body_measure_values.body_measures_day = body_measure_days.id)"
          + " where (body_measure_days.date >= " + limit.getTime() + " "
          + (limitT != null ? " and body_measure_days.date <= " + limitT.getTime() + " " : "")
          + "and body_measure_values.body_measure = "
          + bodyMeasure.getId() + ") order by body_measure_days.date asc ";
      rawResults = bodyMeasureValueDao.queryRaw(query);
      final List<String[]> results = rawResults.getResults();
      // The raw rows are read from the list returned by getResults and the cursor is closed in the
      // finally block, so this early return still releases rawResults.
      if (results == null) {
        return null;
      }
      final List<BodyMeasureValue> bodyMV = new ArrayList<BodyMeasureValue>();
      BodyMeasureValue measureBody;
      BodyMeasuresDay measureDay;
      for (String[] resultArray : results) {
        measureBody = new BodyMeasureValue();
        measureBody.setId(Integer.parseInt(resultArray[0]));
        final String value = resultArray[2];
        // A null value column leaves the entity's value unset instead of failing, while the id,
        // day id and date columns are always parsed.
        if (value != null) {
        	measureBody.setValue(new BigDecimal(value));
        }
        measureBody.setBodyMeasure(bodyMeasure);
        measureDay = new BodyMeasuresDay();
        measureDay.setId(Integer.parseInt(resultArray[1]));
        // Column 3 is the day's date stored as epoch milliseconds; with the left join a value
        // without a matching day row gives null here, so Long.parseLong throws and the whole call
        // returns null rather than a partial list.
        measureDay.setDate(new java.util.Date(Long.parseLong(resultArray[3])));
        measureBody.setBodyMeasuresDay(measureDay);
        bodyMV.add(measureBody);
      }
      measureValue = new CopyOnWriteArrayList<BodyMeasureValue>(bodyMV);
    } catch (Exception e) {
      ErrorUtil.handleSilentException(e);
      Log.e(TAG, "Cannot getBodyMeasureValues()", e);
    } finally {
      if (rawResults != null) {
        try {
          rawResults.close();
        } catch (Exception e) {
          Log.e(TAG, "Error getBodyMeasureValues()", e);
        }
      }
    }
    return measureValue;
  }

  /**
   * Same mapping as the date-bounded overload, but it returns every value of the measure, ordered
   * by day date ascending.
   */
  public List<BodyMeasureValue> getBodyMeasureValues(BodyMeasure bodyMeasure) {
    List<BodyMeasureValue> measureValue = null;
    GenericRawResults<String[]> rawResults = null;
    try {
      Log.d(TAG, "getBodyMeasureValues(bodyMeasure=" + bodyMeasure.getId() + ")");
      final Dao<BodyMeasureValue, Integer> bodyMeasureValueDao = getBodyMeasureValueDao();
      String query = "select body_measure_values.id,body_measure_values.body_measures_day,body_measure_values.value,body_measure_days.date"
          + " from body_measure_values left join body_measure_days on (body_measure_values.body_measures_day = body_measure_days.id)"
          + " where ( body_measure_values.body_measure = "
          + bodyMeasure.getId() + ") order by body_measure_days.date asc ";
      rawResults = bodyMeasureValueDao.queryRaw(query);
      final List<String[]> results = rawResults.getResults();
      if (results == null) {
        return null;
      }
      final List<BodyMeasureValue> bodyMV = new ArrayList<BodyMeasureValue>();
      BodyMeasureValue measureBody;
      BodyMeasuresDay measureDay;
      for (String[] resultArray : results) {
        measureBody = new BodyMeasureValue();
        measureBody.setId(Integer.parseInt(resultArray[0]));
        final String value = resultArray[2];
        if (value != null) {
        	measureBody.setValue(new BigDecimal(value));
        }
        measureBody.setBodyMeasure(bodyMeasure);
        measureDay = new BodyMeasuresDay();
        measureDay.setId(Integer.parseInt(resultArray[1]));
        measureDay.setDate(new Date(Long.parseLong(resultArray[3])));
        measureBody.setBodyMeasuresDay(measureDay);
        bodyMV.add(measureBody);
      }
      measureValue = new CopyOnWriteArrayList<BodyMeasureValue>(bodyMV);
    } catch (Exception e) {
      ErrorUtil.handleSilentException(e);
      Log.e(TAG, "Cannot getBodyMeasureValues()", e);
    } finally {
      if (rawResults != null) {
        try {
          rawResults.close();
        } catch (Exception e) {
          Log.e(TAG, "Error getBodyMeasureValues()", e);
        }
      }
    }
    return measureValue;
  }

}
