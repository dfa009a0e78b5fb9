package com.galberio.sappasportlog.persistence;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.galberio.core.api.Disposable;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.persistence.entities.BodyCSVEntry;
import com.galberio.sappasportlog.persistence.entities.BodyMeasure;
import com.galberio.sappasportlog.persistence.entities.BodyMeasureValue;
import com.galberio.sappasportlog.persistence.entities.BodyMeasuresDay;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseGroup;
import com.galberio.sappasportlog.persistence.entities.ExerciseResult;
import com.galberio.sappasportlog.persistence.entities.Goals;
import com.galberio.sappasportlog.persistence.entities.Workout;
import com.galberio.sappasportlog.persistence.entities.WorkoutCSVEntry;
import com.galberio.sappasportlog.persistence.entities.WorkoutExerciseJoin;
import com.galberio.sappasportlog.utils.ErrorUtil;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper implements Disposable {

	private final static String TAG = DatabaseHelper.class.getSimpleName();

	private final Context context;

	public ExerciseGroup getExerciseGroupById(int exerciseGroupId)
	{
		ExerciseGroup exerciseGroup = null;
		try {
			Log.d(TAG, "getExerciseGroupById()" + exerciseGroupId);
			Dao<ExerciseGroup, Integer> dao = getExerciseGropusDao();
			exerciseGroup = dao.queryForId(exerciseGroupId);
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error getExerciseGroupById", e);
		}
		return exerciseGroup;
	}

	public boolean updateExerciseGroup(final ExerciseGroup groupToUpdate)
	{
		boolean ret = false;
		try {
			Log.d(TAG, "updateExerciseGroup()" + groupToUpdate.getId());
			ret = TransactionManager.callInTransaction(connectionSource, new Callable<Boolean>()
					{
				@Override
				public Boolean call() throws Exception {
					Dao<ExerciseGroup, Integer> dao = getExerciseGropusDao();
					dao.update(groupToUpdate);
					return true;
				}
					}).booleanValue();
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error updateExerciseGroup", e);
		}
		return ret;
	}


	public List<WorkoutCSVEntry> getWorkoutResultsCSV()
	{
		Log.d(TAG, "getWorkoutResultsCSV()");

		GenericRawResults<String[]> rawResults = null;
		try {
			// The export covers only finished workouts (end_date not null) and skips deleted
			// exercises and measure units; one row per exercise set. Dates are stored in
			// milliseconds, so they are divided by 1000 before SQLite's unixepoch conversion;
			// "*1.0" forces real division so round() yields the nearest second, e.g. 1500 ms
			// becomes 2 s. The duration column uses UTC ("unixepoch" without 'localtime') so a
			// difference is not shifted by the time zone offset.
			String query = "SELECT exercise_results.id, measure_units.id, " +
					"datetime(round(workouts.date*1.0/1000), 'unixepoch', 'localtime'), "+
					"workouts.name, " +
					"exercises.name, "+
					"workout_exercise_join.super_set, "+
					"exercise_groups.name, "+
					"measure_units.unit, "+
					"unit_types.short_desc, "+
					"exercise_sets.value, "+
					"workouts.notes, "+
					"time(round((workouts.end_date - workouts.date)*1.0/1000), 'unixepoch'), "+
					"special_unittypes.id, " +
					"workout_exercise_join.description, " +
					"exercises.description " +

					"FROM exercise_results "+
					"JOIN workouts ON (exercise_results.workout_id = workouts.id) " +
					"LEFT JOIN routines ON (routines.id = workouts.routine_id) "+
					"JOIN exercises ON (exercise_results.exercise_id = exercises.id) "+
					"JOIN exercise_sets ON (exercise_sets.result_id = exercise_results.id) "+
					"JOIN workout_exercise_join ON (workouts.id = workout_exercise_join.workout_id AND exercises.id = workout_exercise_join.exercise_id) "+
					"JOIN measure_units ON (measure_units.id = exercise_sets.measure_id) "+
					"LEFT JOIN unit_types ON (unit_types.id = measure_units.unit_id) "+
					"LEFT JOIN exercise_groups ON (exercise_groups.id = exercises.ex_group) "+
					"LEFT JOIN special_unittypes ON (special_unittypes.id = measure_units.special_unittype_id) "+
					"WHERE (exercises.deleted = 0 AND measure_units.deleted = 0 AND workouts.end_date IS NOT NULL) "+
					"ORDER BY exercises.name ASC, "+
					"exercise_groups.name ASC, "+
					"workouts.date ASC, "+
					"exercise_results.id ASC";
			rawResults = getWorkoutDao().queryRaw(query);
			List<WorkoutCSVEntry> ret = new ArrayList<WorkoutCSVEntry>();
			String yesWord = context.getString(R.string.settings_backuprestore_export_csv_yes_superset);
			for (String[] resultArray : rawResults) {
				String isSuperSet = "";
				// The super_set column comes back as text; only "1" is shown as the localized yes
				// word, anything else (including null from no match) becomes an empty string.
				if(resultArray[5] != null)
				{
					isSuperSet = "1".equals(resultArray[5])?yesWord: "" ;
				}
				// The positional indexes must follow the SELECT column order exactly; adding or
				// reordering a selected column shifts every later argument.
				WorkoutCSVEntry entry = new WorkoutCSVEntry(resultArray[0],
						resultArray[1],
						resultArray[2],
						resultArray[3],
						resultArray[4],
						isSuperSet,
						resultArray[6],
						resultArray[7],
						resultArray[8],
						resultArray[9],
						resultArray[10],
						resultArray[11],
						resultArray[12],
						resultArray[13],
						resultArray[14]);
				ret.add(entry);
			}
			return ret;
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error getWorkoutResultsCSV", e);
			// Callers get null, not an empty list, when the query fails; an empty list means no
			// matching rows.
			return null;
		}
		finally{
			try {
				if(rawResults != null)
				{
					rawResults.close();
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error getWorkoutResultsCSV", e);
			}
		}
	}

	public List<BodyCSVEntry> getBodyMeasurementResultsCSV()
	{
		Log.d(TAG, "getBodyMeasurementResultsCSV()");

		GenericRawResults<String[]> rawResults = null;
		try {
			// The inner join on body_measure_values drops days with no values; the left joins keep
			// a value whose measure or unit row is missing, with those columns null.
			String query = "SELECT body_measure_days.id, "+
					"body_measures.id, "+
					"datetime(round(body_measure_days.date*1.0/1000), 'unixepoch', 'localtime'), "+
					"body_measure_days.notes, "+
					"body_measures.name, "+
					"unit_types.short_desc, "+
					"body_measure_values.value "+


					"FROM body_measure_days "+
					"JOIN body_measure_values ON (body_measure_values.body_measures_day = body_measure_days.id) " +
					"LEFT JOIN body_measures ON (body_measures.id = body_measure_values.body_measure) "+
					"LEFT JOIN unit_types ON (unit_types.id = body_measures.unit) "+
					"ORDER BY body_measure_days.date ASC, "+
					"body_measures.name ASC";
			// The workout DAO is used only as an entry point for a raw query over other tables.
			rawResults = getWorkoutDao().queryRaw(query);
			List<BodyCSVEntry> ret = new ArrayList<BodyCSVEntry>();

			for (String[] resultArray : rawResults) {
				BodyCSVEntry entry = new BodyCSVEntry(resultArray[0], 
						resultArray[1],
						resultArray[2],
						resultArray[3],
						resultArray[4],
						resultArray[5],
						resultArray[6]);
				ret.add(entry);
			}
			return ret;
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error getBodyMeasurementResultsCSV", e);
			return null;
		}
		finally{
			try {
				if(rawResults != null)
				{
					rawResults.close();
				}
			} catch (Exception e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error getBodyMeasurementResultsCSV", e);
			}
		}
	}

	public boolean updateExerciseDescription(Exercise currentExercise)
	{
		boolean success = false;
		try {
			Dao<Exercise, Integer> dao = getExerciseDao();
			UpdateBuilder<Exercise, Integer> updateBuilder = dao.updateBuilder();
			// Only the description column is written, so other fields of the passed exercise are
			// left untouched in the database. Returns false when no row has that id.
			updateBuilder.updateColumnValue("description", new SelectArg(currentExercise.getDescription()));
			updateBuilder.where().idEq(currentExercise.getId());
			int updatedRowsCount = updateBuilder.update(); 
			success = updatedRowsCount>0;
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error updateExerciseDescription", e);
		}
		return success;
	}

	public boolean updateExerciseWorkoutNotes(int workoutId, int exerciseId, String newNote)
	{
		boolean success = false;
		Log.d(TAG, "updateExerciseWorkoutNotes (workoutId= "+workoutId+", exerciseId = "+ exerciseId + ", notes ="+ newNote + ")");
		try {
			Dao<WorkoutExerciseJoin, Integer> dao = getWorkoutExerciseJoinDao();
			UpdateBuilder<WorkoutExerciseJoin, Integer> updateBuilder = dao.updateBuilder();
			// The note is keyed by the pair (exercise, workout); returns false when the exercise
			// is not in that workout.
			updateBuilder.updateColumnValue("description", new SelectArg(newNote)).where().eq("exercise_id", new SelectArg(exerciseId)).and().eq("workout_id", new SelectArg(workoutId));
			int updatedRowsCount = updateBuilder.update(); 
			success = updatedRowsCount>0;
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error updateExerciseWorkoutNotes", e);
		}
		return success;
	}

	public List<WorkoutExerciseJoin> getWorkoutExerciseNotes(List<Integer>workoutIds, int exerciseId)
	{
		Log.d(TAG, "getWorkoutExerciseNotes ("+workoutIds+", id = "+ exerciseId + ")");
		List<WorkoutExerciseJoin> ret = null;
		try {
			Dao<WorkoutExerciseJoin, Integer> dao = getWorkoutExerciseJoinDao();

			// The ids are passed as an Object array because the in() varargs would otherwise treat
			// the list as one value.
			Object []workoutIdsP =  new Object[workoutIds.size()];
			workoutIdsP = workoutIds.toArray(workoutIdsP);

			QueryBuilder<WorkoutExerciseJoin, Integer> queryBuilder = dao.queryBuilder();
			queryBuilder.where().eq("exercise_id", new SelectArg(exerciseId)).and().in("workout_id", (Object[])workoutIdsP);
			List<WorkoutExerciseJoin> wejList = queryBuilder.query();
			// Copied into a CopyOnWriteArrayList so callers may change the list while iterating
			// it. Null is returned on failure.
			ret = new CopyOnWriteArrayList<WorkoutExerciseJoin>(wejList);
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error getWorkoutExerciseNotes", e);
		}
		return ret;
	}
	
	public void deleteBodyMeasureValue(BodyMeasureValue toDelete)
	{
		Log.d(TAG, "deleteBodyMeasureValue");
		try {
			Dao<BodyMeasureValue, Integer> dao = getBodyMeasureValueDao();
			dao.delete(toDelete);
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error deleteBodyMeasureValue", e);
		}
	}
	
	public void createGoal(Goals goal)
	{
		Log.d(TAG, "createGoal");
		try {
			Dao<Goals, Integer> dao = getGoals();
			// createOrUpdate updates when the goal's id already exists, so calling this again does
			// not add a second row.
			dao.createOrUpdate(goal);
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error createGoal", e);
		}
	}
	
	public Goals getGoal()
	{
		try {
			Dao<Goals, Integer> dao = getGoals();
			QueryBuilder<Goals, Integer> queryBuilder = dao.queryBuilder();
			// Only the first goals row is read; null is returned both when none exists and on
			// error.
			Goals ret = queryBuilder.queryForFirst();
			return ret;
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error getGoal", e);
		}
		return null;
	}
	
	public long getAllExerciseResultsCount()
	{
		Log.d(TAG, "getAllExerciseResultsCount");
		try
		{
			Dao<ExerciseResult, Integer> dao = getExerciseResultDao();
			QueryBuilder<ExerciseResult, Integer> queryBuilder = dao.queryBuilder().setCountOf(true);
			return queryBuilder.countOf();
		}
		catch (Exception ex )
		{
			ErrorUtil.handleSilentException(ex);
			Log.e(TAG, "Error getAllExerciseResultsCount", ex);
		}
		// Zero is also returned on error, so it cannot be told apart from an empty table.
		return 0;
	}

	public long getTotalWorkoutsDuration()
	{
		GenericRawResults<String[]> rawResults = null;
		try{
			Log.d(TAG, "getTotalWorkoutsDuration");
			Dao<Workout, Integer> dao = getWorkoutDao();
			QueryBuilder<Workout, Integer> qb = dao.queryBuilder();
			// Unfinished workouts are excluded so a null end_date does not enter the sum. The
			// result is in milliseconds; SUM over no rows yields null, which falls through to
			// return 0.
			rawResults = qb.selectRaw("SUM(end_date - date)").where().isNotNull("end_date").queryRaw();
			for (String[] resultArray : rawResults) {
				String firstColumnResult = resultArray[0]; // this will return the long sum
				if(firstColumnResult != null)
				{
					long sum = Long.parseLong(firstColumnResult);
					return sum;
				}
			}
		}
		catch (Exception ex )
		{
			ErrorUtil.handleSilentException(ex);
			Log.e(TAG, "Error getTotalWorkoutsDuration", ex);
		}
		finally
		{
			try {
				if(rawResults != null)
				{
					rawResults.close();
				}
			} catch (SQLException e) {
				ErrorUtil.handleSilentException(e);
				Log.e(TAG, "Error getTotalWorkoutsDuration", e);
			}
		}
		return 0;
	}
	
	
	public List<BodyMeasureValue> getBodyMeasureValuesBefore(Date date)
	{
		GenericRawResults<String[]> rawResults = null;
		try
		{
			Log.d(TAG, "getBodyMeasureValuesForDay(date=" + date.toString() + ")");
			Dao<BodyMeasuresDay, Integer> dao = getBodyMeasuresDayDao();

			// For each body measure, picks the value from the latest day strictly before the given
			// date. The cutoff is concatenated as a long in milliseconds, matching how dates are
			// stored. Because the outer filter matches any of the per-measure maximum dates, the
			// final group by keeps one row per measure.
			String queryStr = "select body_measure_days.id, body_measure_days.date, body_measure_values.value, body_measure_values.body_measure, body_measure_values.id from body_measure_values left join body_measure_days on (body_measure_days.id = body_measure_values.body_measures_day) where body_measure_days.date in (select MAX(body_measure_days.date) from body_measure_values left join body_measure_days on (body_measure_days.id = body_measure_values.body_measures_day) where body_measure_days.date < "+date.getTime()
					+" group by body_measure_values.body_measure) group by body_measure_values.body_measure";
			rawResults = dao.queryRaw(queryStr);

			List<String[]> queryResultsList = rawResults.getResults();
			if(queryResultsList != null)
			{
				ArrayList<BodyMeasureValue> resultsArray = new ArrayList<BodyMeasureValue>();
				for (String[] resultArray : queryResultsList) {
					BodyMeasureValue bmv = new BodyMeasureValue();
					String value = resultArray[2];
					// A null value is left unset on the object instead of failing BigDecimal
					// parsing.
					if(value != null)
					{
						bmv.setValue(new BigDecimal(resultArray[2]));
					}

					// Only the ids of the measure and day are filled in; the returned BodyMeasure
					// and BodyMeasuresDay objects carry no other fields.
					bmv.setId(Integer.parseInt(resultArray[4]));
					BodyMeasure bodyMeasure = new BodyMeasure();
					bodyMeasure.setId(Integer.parseInt(resultArray[3]));
					bmv.setBodyMeasure(bodyMeasure);

					BodyMeasuresDay bodyMeasuresDay = new BodyMeasuresDay();
					bodyMeasuresDay.setId(Integer.parseInt(resultArray[0]));
					bodyMeasuresDay.setDate(new Date(Long.parseLong(resultArray[1])));
					bmv.setBodyMeasuresDay(bodyMeasuresDay);
					resultsArray.add(bmv);
				}
				CopyOnWriteArrayList<BodyMeasureValue> ret= new CopyOnWriteArrayList<BodyMeasureValue>(resultsArray);
				return ret;
			}
		}catch (Exception ex){
			ErrorUtil.handleSilentException(ex);
			Log.e(TAG, "Cannot getBodyMeasureValues()", ex);
		}
		finally
		{
			try {
				if(rawResults != null)
				{
					rawResults.close();
				}
			} catch (Exception e) {
				// Unlike the other methods, a close failure here is only logged, not passed to
				// ErrorUtil.
				Log.e(TAG, "Error getBodyMeasureValues()", e);
			}
		}
		return null;
	}

	public boolean changeExerciseSuperset(final Workout currentWorkout, final Exercise currentExercise, final boolean setAsSuperset){
		boolean ret = false;
		try
		{
			log("changeExerciseSuperset() workout " + currentWorkout.getName() + ", exercise "+currentExercise.getName()+", setAsSuperset "+setAsSuperset);
			ret =  TransactionManager.callInTransaction(connectionSource, 
					new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					Dao<WorkoutExerciseJoin, Integer> dao = getWorkoutExerciseJoinDao();

					UpdateBuilder<WorkoutExerciseJoin, Integer> queryBuilder = dao.updateBuilder();
					// The boolean is written through a SelectArg, so storage follows ORMLite's
					// boolean mapping for the column; the CSV export reads it back as "1" for
					// true.
					queryBuilder.updateColumnValue("super_set", new SelectArg(setAsSuperset)).where().eq("exercise_id", new SelectArg(currentExercise.getId())).and().eq("workout_id", new SelectArg(currentWorkout.getId()));
					int rowsChanged = queryBuilder.update();
					
					Log.d(TAG, "changeExerciseSuperset() rowsChanged1 = "+rowsChanged);

					return rowsChanged >0;
				}
					});
		}
		catch (Exception ex ) 
		{
			ErrorUtil.handleSilentException(ex);
			Log.e(TAG, "Error changeExerciseSuperset", ex);
		}
		return ret;
	}

	public boolean changeExerciseOrder(final Workout currentWorkout, final List<Exercise> exerciseOrder)
	{
		boolean ret = false;
		try
		{
			Log.d(TAG, "changeExerciseOrder workout = "+currentWorkout.getId()+", exercises count " +exerciseOrder.size());
			ret =  TransactionManager.callInTransaction(connectionSource, 
					new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					Dao<WorkoutExerciseJoin, Integer> dao = getWorkoutExerciseJoinDao();
					// The list index becomes the stored ordr, so the first exercise gets 0.
					// Exercises not in the list keep their old order, and a missing join row
					// changes nothing without failing; all updates share one transaction so a
					// failure leaves the old order whole.
					for(int i = 0; i < exerciseOrder.size(); ++i) {
						Exercise exercise = exerciseOrder.get(i);
						UpdateBuilder<WorkoutExerciseJoin, Integer> queryBuilder = dao.updateBuilder();
						queryBuilder.updateColumnValue("ordr", new SelectArg(i)).where().eq("exercise_id", new SelectArg(exercise.getId())).and().eq("workout_id", new SelectArg(currentWorkout.getId()));

						int rowsChanged = queryBuilder.update();
						Log.d(TAG, "changeExerciseOrder() exercise = "+exercise.getName() + ", order = "+ i + ", rowsChanged? "+rowsChanged);
					}
					// True is returned even when some updates touched no rows.
					return true;
				}
					});
		}
		catch (Exception ex ) 
		{
			ErrorUtil.handleSilentException(ex);
			Log.e(TAG, "Error changeExerciseOrder", ex);
		}
		return ret;
	}

	public boolean replaceExeriseInWorkout(Workout currentWorkout, Exercise oldExercise, Exercise newExercise)
	{
		boolean success = false;
		Log.d(TAG, "replaceExeriseInWorkout (currentWorkout = "+currentWorkout.getName()+ ", oldExercise = " + oldExercise + ", newExercise = " + newExercise + ")");
		// The removal and the addition run in separate calls, not one transaction; if adding
		// fails, the old exercise stays removed and false is returned.
		boolean succeeded = removeExerciseFromWorkout(currentWorkout, oldExercise);
		if(!succeeded)
		{
			Log.d(TAG, "replaceExeriseInWorkout: failed to remove");
		}
		else
		{
			ArrayList<Exercise> newexercises = new ArrayList<Exercise>();
			newexercises.add(newExercise);
			succeeded = addExercisesToWorkout(currentWorkout, newexercises);
			if(!succeeded)
			{
				Log.d(TAG, "replaceExeriseInWorkout: failed to add");
			}
			else
			{
				success = true;
			}
		}
		return success;
	}
}
