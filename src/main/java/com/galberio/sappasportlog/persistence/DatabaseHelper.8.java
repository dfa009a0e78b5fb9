package com.galberio.sappasportlog.persistence;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.galberio.core.api.Disposable;
import com.galberio.sappasportlog.persistence.entities.BodyMeasure;
import com.galberio.sappasportlog.persistence.entities.BodyMeasureValue;
import com.galberio.sappasportlog.persistence.entities.BodyMeasuresDay;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseGroup;
import com.galberio.sappasportlog.persistence.entities.ExerciseSet;
import com.galberio.sappasportlog.persistence.entities.UnitType;
import com.galberio.sappasportlog.utils.ErrorUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every public method catches its own exceptions, reports them through ErrorUtil and logs them,
 * then returns null, false or nothing. Callers must treat null or false as "failed or not found",
 * because no exception reaches them.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper implements Disposable {

	private static final String TAG = DatabaseHelper.class.getSimpleName();
	
	private Dao<BodyMeasuresDay, Integer> bodyMeasuresDay = null;
	
	public BodyMeasuresDay createBodyMeasuresDay(final BodyMeasuresDay day) {
		Log.d(TAG, "createBodyMeasuresDay");
		BodyMeasuresDay out = null;
		try {
			// The day and its values are written in one transaction, so a failure at any step
			// leaves neither stored and the method returns null.
			out = TransactionManager.callInTransaction(connectionSource, new Callable<BodyMeasuresDay>() {
				@Override
				public BodyMeasuresDay call() throws Exception {
					Dao<BodyMeasuresDay, Integer> rDao = getBodyMeasuresDayDao();
					// The day is inserted first so it has its generated id before the values that
					// point to it through body_measures_day are inserted.
					rDao.create(day);
					Dao<BodyMeasureValue, Integer> joinDao = getBodyMeasureValueDao();
					List<BodyMeasureValue> bmvList = day.getBodyMeasureValues();
					if (bmvList != null) {
						for (BodyMeasureValue measureValue : bmvList) {
							// Values without a number are skipped, so blank measures on the day
							// are never stored as rows.
							if (measureValue.getValue() != null) {
								joinDao.create(measureValue);
							}
						}
					}
					return day;
				}
			});
		}
		catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error createBodyMeasuresDay", e);
		}
		return out;
	}
	
	public List<BodyMeasureValue> getBodyMeasureValuesForDays(List<BodyMeasuresDay> days) {
		Log.d(TAG, "getBodyMeasureValuesForDays");
		List<BodyMeasureValue> out = null;
		try {
			Dao<BodyMeasureValue, Integer> dao = getBodyMeasureValueDao();
			QueryBuilder<BodyMeasureValue, Integer> queryBuilder = dao.queryBuilder();
			// A set is used so that a day passed twice adds its id to the IN list only once.
			Set<Integer> daysIds = new HashSet<Integer>();
			for (BodyMeasuresDay bodyMeasuresDay : days) {
				daysIds.add(bodyMeasuresDay.getId());
			}
			queryBuilder.where().in("body_measures_day", daysIds);
			out = queryBuilder.query();
			// The result is copied into a copy-on-write list so callers can iterate over it while
			// other code adds or removes entries.
			out = new CopyOnWriteArrayList<BodyMeasureValue>(out);
		}
		catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error getBodyMeasureValuesForDays", e);
		}
		return out;
	}

	public List<BodyMeasureValue> getMaxBodyMeasureValues() {
		Log.d(TAG, "getMaxBodyMeasureValues");
		List<BodyMeasureValue> out = null;
		GenericRawResults<String[]> rawResults = null;
		try {
			Dao<BodyMeasureValue, Integer> dao = getBodyMeasureValueDao();
			QueryBuilder<BodyMeasureValue, Integer> queryBuilder = dao.queryBuilder();
			// The value is cast so that MAX compares numbers, not text. As text, "9" would rank
			// above "10".
			queryBuilder.selectRaw("body_measure","MAX(CAST(value as number))");
			queryBuilder.groupBy("body_measure");
			rawResults = dao.queryRaw(queryBuilder.prepareStatementString());
			List<BodyMeasureValue> bmvList = new ArrayList<BodyMeasureValue>();
			// Each row holds the body measure id at [0] and its largest value at [1]. Only the id
			// is filled in on the BodyMeasure, and its other fields keep their defaults.
			for (String[] resultArray : rawResults) {
				BodyMeasureValue v = new BodyMeasureValue();
				BodyMeasure bm = new BodyMeasure();
				bm.setId(Integer.parseInt(resultArray[0]));
				v.setBodyMeasure(bm);
				// A row whose value cannot be parsed throws here, and then the whole method
				// returns null instead of a partial list.
				v.setValue(new BigDecimal(resultArray[1]));
				bmvList.add(v);
			}
			out = new CopyOnWriteArrayList<BodyMeasureValue>(bmvList);
		}
		catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			// On failure the results are closed before the original error is logged. A failure
			// while closing is logged separately and does not replace the first error.
			try {
				if (rawResults != null) {
					rawResults.close();
				}
			}
			catch (Exception f) {
				Log.e(TAG, "Error getMaxBodyMeasureValues", f);
			}
			Log.e(TAG, "Error getMaxBodyMeasureValues", e);
		}
		
		return out;
	}
	
	public List<BodyMeasureValue> getMinBodyMeasureValues() {
		Log.d(TAG, "getMinBodyMeasureValues");
		List<BodyMeasureValue> out = null;
		GenericRawResults<String[]> rawResults = null;
		try {
			Dao<BodyMeasureValue, Integer> dao = getBodyMeasureValueDao();
			QueryBuilder<BodyMeasureValue, Integer> queryBuilder = dao.queryBuilder();
			// As in getMaxBodyMeasureValues, the cast makes MIN compare numbers, and each row is
			// [body measure id, smallest value].
			queryBuilder.selectRaw("body_measure","MIN(CAST(value as number))");
			queryBuilder.groupBy("body_measure");
			rawResults = dao.queryRaw(queryBuilder.prepareStatementString());
			List<BodyMeasureValue> bmvList = new ArrayList<BodyMeasureValue>();
			for (String[] resultArray : rawResults) {
				BodyMeasureValue v = new BodyMeasureValue();
				BodyMeasure bm = new BodyMeasure();
				bm.setId(Integer.parseInt(resultArray[0]));
				v.setBodyMeasure(bm);
				v.setValue(new BigDecimal(resultArray[1]));
				bmvList.add(v);
			}
			out = new CopyOnWriteArrayList<BodyMeasureValue>(bmvList);
		}
		catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			try {
				if (rawResults != null) {
					rawResults.close();
				}
			}
			catch (Exception f) {
				Log.e(TAG, "Error getMinBodyMeasureValues", f);
			}
			Log.e(TAG, "Error getMinBodyMeasureValues", e);
		}
		return out;
	}
	
	public UnitType getUnitTypeByName(String name) {
		Log.d(TAG, "getUnitTypeByName(" + name + ")");
		UnitType out = null;
		try {
			Dao<UnitType, Integer> dao = getUnitTypeDao();
			QueryBuilder<UnitType, Integer> queryBuilder = dao.queryBuilder();
			// Only unit types not flagged as deleted are matched. The name is bound as a
			// parameter, not written into the SQL text.
			queryBuilder.where().eq("deleted", false).and().eq("desc", new SelectArg(name));
			out = queryBuilder.queryForFirst();
		}
		catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error getUnitTypeByName", e);
		}
		return out;
	}
	
	public BodyMeasuresDay getBodyMeasuresDayById(int id) {
		Log.d(TAG, "getBodyMeasuresDayById(" + id + ")");
		BodyMeasuresDay out = null;
		try {
			Dao<BodyMeasuresDay, Integer> dao = getBodyMeasuresDayDao();
			QueryBuilder<BodyMeasuresDay, Integer> queryBuilder = dao.queryBuilder();
			queryBuilder.where().eq("id", new SelectArg(id));
			out = queryBuilder.queryForFirst();
		}
		catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error getBodyMeasuresDayById", e);
		}
		return out;
	}
	
	public BodyMeasuresDay getBodyMeasuresDayBetween(Date start, Date end) {
		Log.d(TAG, "getBodyMeasuresDayBetween(start = " + start + ", end = " + end + ")");
		BodyMeasuresDay out = null;
		try {
			Dao<BodyMeasuresDay, Integer> dao = getBodyMeasuresDayDao();
			QueryBuilder<BodyMeasuresDay, Integer> queryBuilder = dao.queryBuilder();
			// BETWEEN includes both bounds. If several days fall in the range, only the first row
			// returned is used.
			queryBuilder.where().between("date", new SelectArg(start), new SelectArg(end)); 
			out = queryBuilder.queryForFirst();
		}
		catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error getBodyMeasuresDayById", e);
		}
		return out;
	}
	
	public void updateBodyMeasuresDayDate(final BodyMeasuresDay day) {
		Log.d(TAG, "updateBodyMeasuresDayDate");
		try {
			TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					Dao<BodyMeasuresDay, Integer> dao = getBodyMeasuresDayDao();
					UpdateBuilder<BodyMeasuresDay, Integer> updateBuilder = dao.updateBuilder();
					// Only the date column is written, so other changes held on the object are not
					// saved here.
					updateBuilder.updateColumnValue("date", new SelectArg(day.getDate())).where().eq("id", new SelectArg(day.getId()));
					updateBuilder.update();
					return null;
				}
			});
		}
		catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error updateBodyMeasuresDayDate", e);
		}
	}
	
	public void updateBodyMeasureValue(final BodyMeasureValue value) {
		Log.d(TAG, "updateBodyMeasureValue");
		try {
			TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
				
				@Override
				public Void call() throws Exception {
					Dao<BodyMeasureValue, Integer> dao = getBodyMeasureValueDao();
					// If no row with this value's id exists, a new row is inserted, otherwise the
					// existing row is updated.
					dao.createOrUpdate(value);
					return null;
				}
			});
		}
		catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error updateBodyMeasureValue", e);
		}
	}
	
	public boolean deleteBodyMeasuresDay(final BodyMeasuresDay day) {
		Log.d(TAG, "deleteBodyMeasuresDay");
		boolean out = false;
		try {
			out = TransactionManager.callInTransaction(connectionSource, new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					Dao<BodyMeasureValue, Integer> joinDao = getBodyMeasureValueDao();
					DeleteBuilder<BodyMeasureValue, Integer> del = joinDao.deleteBuilder();
					// The day's values are removed first, in the same transaction, so no value is
					// left pointing at a deleted day.
					del.where().eq("body_measures_day", new SelectArg(day.getId()));
					del.delete();
					Dao<BodyMeasuresDay, Integer> dao = getBodyMeasuresDayDao();
					// This is true only if the day row itself was removed. A day whose values were
					// deleted but whose row was missing gives false.
					return dao.delete(day) > 0;
				}
			});
		}
		catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error deleteBodyMeasuresDay", e);
		}
		return out;
	}
	
	public BodyMeasuresDay getBodyMeasuresDayBefore(Date date) {
		Log.d(TAG, "getBodyMeasuresDayBefore " + date);
		BodyMeasuresDay out = null;
		try {
			Dao<BodyMeasuresDay, Integer> dao = getBodyMeasuresDayDao();
			QueryBuilder<BodyMeasuresDay, Integer> queryBuilder = dao.queryBuilder();
			// The comparison is strictly before the given date. Ordering by date descending makes
			// the first row the closest earlier day.
			queryBuilder.where().lt("date", new SelectArg(date));
			queryBuilder.limit((long) 1);
			queryBuilder.orderBy("date", false);
			out = queryBuilder.queryForFirst();
		}
		catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error getBodyMeasuresDayBefore", e);
		}
		return out;
	}
	
	public BodyMeasuresDay getLatestBodyMeasureDay() {
		Log.d(TAG, "getLatestBodyMeasureDay");
		BodyMeasuresDay out = null;
		try {
			Dao<BodyMeasuresDay, Integer> dao = getBodyMeasuresDayDao();
			QueryBuilder<BodyMeasuresDay, Integer> queryBuilder = dao.queryBuilder();
			queryBuilder.limit((long) 1);
			// Newest date first, so the single row returned is the latest day, or null when there
			// are no days.
			queryBuilder.orderBy("date", false);
			out = queryBuilder.queryForFirst();
		}
		catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error getLatestBodyMeasureDay", e);
		}
		return out;
	}
	
	public List<BigDecimal> getExerciseMinMax(Exercise exercise) {
		Log.d(TAG, "getExerciseMinMax");
		List<BigDecimal> out = null;
		GenericRawResults<String[]> rawResults = null;
		try {
			Dao<ExerciseSet, Integer> dao = getExerciseSetDao();
			int id = exercise.getId();
			// The aggregates always produce a single row. Both columns are null when the exercise
			// has no sets.
			String rawQuery = "select MAX(CAST(exercise_sets.value as number)), MIN(CAST(exercise_sets.value as number)) from exercise_sets left join exercise_results on (exercise_sets.result_id = exercise_results.id) where (exercise_results.exercise_id = "+id+")";
			rawResults = dao.queryRaw(rawQuery);
			List<String[]> results = rawResults.getResults();
			// The result is null on error, an empty list when there is no data, and otherwise
			// exactly two elements: [max, min].
			if (results != null) {
				out = new ArrayList<BigDecimal>();
				// only the first row holds the max and min values
				for (String[] strings : results) {
					if (strings[0] != null && strings[1] != null) {
						BigDecimal v = new BigDecimal(strings[0]);
						out.add(v);
						v = new BigDecimal(strings[1]);
						out.add(v);
					}
					// Only the first row is read. With aggregates and no GROUP BY there is no
					// second row.
					break;
				}
				
			}
		}
		catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error getExerciseMinMax", e);
		}
		finally {
			try {
				if (rawResults != null) {
					rawResults.close();
				}
			}
			catch (Exception e) {
				Log.e(TAG, "Error getExerciseMinMax", e);
			}
		}
		return out;
	}
	
	public List<BigDecimal> getBodyeasureMinMax(BodyMeasure bodyMeasure) {
		Log.d(TAG, "getBodyeasureMinMax");
		List<BigDecimal> out = null;
		GenericRawResults<String[]> rawResults = null;
		try {
			Dao<BodyMeasureValue, Integer> dao = getBodyMeasureValueDao();
			QueryBuilder<BodyMeasureValue, Integer> queryBuilder = dao.queryBuilder();
			// With no sets recorded for this measure both aggregates are null, so the list stays
			// empty. Otherwise it holds [max, min], compared as numbers.
			queryBuilder.selectRaw("MAX(CAST(body_measure_values.value as number)), MIN(CAST(body_measure_values.value as number))");
			queryBuilder.where().eq("body_measure", bodyMeasure.getId());
			rawResults = dao.queryRaw(queryBuilder.prepareStatementString());
			List<String[]> results = rawResults.getResults();
			if (results != null) {
				out = new ArrayList<BigDecimal>();
				// only the first row holds the max and min values
				for (String[] strings : results) {
					if (strings[0] != null && strings[1] != null) {
						BigDecimal v = new BigDecimal(strings[0]);
						out.add(v);
						v = new BigDecimal(strings[1]);
						out.add(v);
					}
					break;
				}
				
			}
		}
		catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error getBodyeasureMinMax", e);
		}
		finally {
			try {
				if (rawResults != null) {
					rawResults.close();
				}
			}
			catch (Exception e) {
				Log.e(TAG, "Error getBodyeasureMinMax", e);
			}
		}
		return out;
	}
	
	public Boolean saveBodyMeasureDayNotes(final BodyMeasuresDay day) {
		Log.d(TAG, "saveBodyMeasureDayNotes");
		// This stays false if the transaction fails. It is true only when a row with the day's id
		// had its notes updated.
		Boolean out = false;
		try {
			out = TransactionManager.callInTransaction(connectionSource, new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					Dao<BodyMeasuresDay, Integer> dao = getBodyMeasuresDayDao();
					UpdateBuilder<BodyMeasuresDay, Integer> updateBuilder = dao.updateBuilder();
					// Only the notes column is written, and other fields on the object are not
					// saved.
					updateBuilder.updateColumnValue("notes", new SelectArg(day.getNotes()));
					updateBuilder.where().eq("id", new SelectArg(day.getId()));
					int c = updateBuilder.update();
					return (c > 0);
				}
			});
		}
		catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error saveBodyMeasureDayNotes", e);
		}
		
		return out;
	}
	
	public void deleteAllExercises() {
		Log.d(TAG, "deleteAllExercises");
		try {
			TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					Dao<Exercise, Integer> dao = getExerciseDao();
					UpdateBuilder<Exercise, Integer> updateBuilder = dao.updateBuilder();
					// This is a soft delete with no WHERE clause. Every exercise row is flagged as
					// deleted, and no rows are removed.
					updateBuilder.updateColumnValue("deleted", true);
					updateBuilder.update();
					return null;
				}
			});
		}
		catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error deleteAllExercises", e);
		}
	}
	
	public void createExerciseGroup(final ExerciseGroup group) {
		try {
			Log.d(TAG, "createExerciseGroup(" + group.getName() + ")");
			TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					Dao<ExerciseGroup, Integer> dao = getExerciseGropusDao();
					dao.create(group);
					return null;
				}
			});
		}
		catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error createExerciseGroup", e);
		}
	}
	
	public List<ExerciseGroup> getAllExerciseGroups(boolean showDeleted) {
		List<ExerciseGroup> out = null;
		try {
			Log.d(TAG, "getAllExerciseGroups()");
			Dao<ExerciseGroup, Integer> dao = getExerciseGropusDao();
			QueryBuilder<ExerciseGroup, Integer> queryBuilder = dao.queryBuilder();
			queryBuilder.orderBy("name", true);
			if (!showDeleted) {
				queryBuilder.where().eq("deleted", false);
			}
			out = queryBuilder.query();
			out = new CopyOnWriteArrayList<ExerciseGroup>(out);
		}
		catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Cannot getAllExerciseGroups", e);
		}
		return out;
	}
	
	public boolean deleteExerciseGroup(final ExerciseGroup group) {
		boolean out = false;
		try {
			Log.d(TAG, "deleteExerciseGroup(" + group.getId() + ")");
			// The flag is set on the object before the write and reset on failure, so the object
			// matches what is stored.
			group.setDeleted(true);
			out = TransactionManager.callInTransaction(connectionSource, new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					{
						Dao<ExerciseGroup, Integer> dao = getExerciseGropusDao();
						UpdateBuilder<ExerciseGroup, Integer> updateBuilder = dao.updateBuilder();
						// This is a soft delete. The group row stays and is hidden only by queries
						// that filter on deleted.
						updateBuilder.updateColumnValue("deleted", new SelectArg(group.isDeleted()));
						updateBuilder.where().eq("id", new SelectArg(group.getId()));
						updateBuilder.update();
					}
					{
						// exercises of the deleted group are left without a group
						Dao<Exercise, Integer> dao = getExerciseDao();
						UpdateBuilder<Exercise, Integer> updateBuilder = dao.updateBuilder();
						// Exercises of the deleted group are left without a group, in the same
						// transaction as the flag update.
						updateBuilder.updateColumnValue("ex_group", null);
						updateBuilder.where().eq("ex_group", new SelectArg(group.getId()));
						updateBuilder.update();
						return true;
					}
				}
			});
		}
		catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			// The transaction rolled back, so the in-memory flag is reverted to match the stored
			// row.
			group.setDeleted(false);
			Log.e(TAG, "Error deleteExerciseGroup", e);
		}
		return out;
	}
}
