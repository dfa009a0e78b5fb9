package com.galberio.sappasportlog.persistence;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.galberio.core.api.Disposable;
import com.galberio.sappasportlog.persistence.entities.BodyMeasure;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseResult;
import com.galberio.sappasportlog.persistence.entities.ExerciseSet;
import com.galberio.sappasportlog.persistence.entities.License;
import com.galberio.sappasportlog.persistence.entities.Routine;
import com.galberio.sappasportlog.persistence.entities.RoutineExerciseJoin;
import com.galberio.sappasportlog.persistence.entities.Workout;
import com.galberio.sappasportlog.utils.ErrorUtil;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper implements Disposable {

	private static final String TAG = DatabaseHelper.class.getSimpleName();

	private Dao<ExerciseSet, Integer> exerciseSetDao;
	private Dao<ExerciseResult, Integer> exerciseResultDao;

	/**
	 * Returns the results of the given workouts, each with its sets attached, or null if anything
	 * fails.
	 */
	public List<ExerciseResult> getExerciseResultsWithSetsForWorkouts(
			final List<Integer> workoutIds, List<Integer> exerciseIds) {
		Log.d(TAG, "getResultsWithSetsForWorkout(workoutIds = " + workoutIds
				+ ", exercises = " + exerciseIds + ")");
		List<ExerciseResult> results = null;
		try {
			Dao<ExerciseResult, Integer> exerciseResultDao = getExerciseResultDao();

			QueryBuilder<ExerciseResult, Integer> exerciseResultQueryBuilder = exerciseResultDao
					.queryBuilder();
			Where<ExerciseResult, Integer> where = exerciseResultQueryBuilder
					.where();
			where.in("workout_id", workoutIds);
			// A null exerciseIds means no exercise filter, so all results of the given workouts
			// are returned.
			if (exerciseIds != null) {
				where.and().in("exercise_id", exerciseIds);
			}
			// This must run before selectColumns("id") below, because the builder is reused and
			// would otherwise return results with only the id filled.
			results = exerciseResultQueryBuilder.query();

			// reuse the builder as a sub-query selecting only result ids
			exerciseResultQueryBuilder.selectColumns("id");
			Dao<ExerciseSet, Integer> exerciseSetDao = getExerciseSetDao();
			QueryBuilder<ExerciseSet, Integer> exerciseSetQueryBuilder = exerciseSetDao
					.queryBuilder();
			// The id-only ExerciseResult query is embedded as an IN sub-query, so the sets are
			// fetched in one statement and the same workout and exercise filters apply to both
			// queries.
			exerciseSetQueryBuilder.where().in("result_id",
					exerciseResultQueryBuilder);
			List<ExerciseSet> sets = exerciseSetQueryBuilder.query();
			Map<Integer, List<ExerciseSet>> map = new HashMap<Integer, List<ExerciseSet>>();
			// Sets are grouped by result id so each result is matched in one pass, rather than one
			// query per result.
			for (ExerciseSet set : sets) {
				List<ExerciseSet> list = map.get(set.getResult().getId());
				if (list == null) {
					list = new ArrayList<ExerciseSet>();
					map.put(set.getResult().getId(), list);
				}
				list.add(set);
			}
			for (ExerciseResult result : results) {
				// A result with no sets gets null here, not an empty list, because map.get returns
				// null for unknown ids.
				result.setSets(map.get(result.getId()));
			}
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "getResultsWithSetsForWorkout", e);
			results = null;
		}
		return results;
	}

	/**
	 * Writes the whole workout row, not only the notes column; a failure is logged and swallowed,
	 * so callers get no signal.
	 */
	public void updateWorkoutNotes(final Workout workout) {
		try {
			Log.d(TAG, "updateWorkoutNotes(" + workout.getName() + ")");
			TransactionManager.callInTransaction(connectionSource,
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<Workout, Integer> wDao = getWorkoutDao();
							wDao.update(workout);

							return null;
						}
					});
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error updating workout notes", e);
		}
	}

	/**
	 * Creates the routine first so it has an id, then one join row per exercise, all in one
	 * transaction so a failed join also rolls back the routine.
	 */
	public Routine createRoutine(final Routine routine) {
		Routine created;
		try {
			Log.d(TAG, "createRoutine(" + routine.getName() + ")");
			created = TransactionManager.callInTransaction(connectionSource,
					new Callable<Routine>() {
						@Override
						public Routine call() throws Exception {
							Dao<Routine, Integer> rDao = getRoutineDao();
							rDao.create(routine);
							Dao<RoutineExerciseJoin, Integer> joinDao = getRoutineExerciseJoinDao();
							List<Exercise> exercises = routine.getExercises();
							if (exercises != null) {
								int order = 0;
								for (Exercise exercise : exercises) {
									RoutineExerciseJoin join = new RoutineExerciseJoin();
									join.setExercise(exercise);
									join.setRoutine(routine);
									join.setSuperSet(exercise.isSuperSet());
									// An order of -1 marks an exercise without an explicit
									// position; it then gets the next running counter value. The
									// counter only advances for such exercises, so explicit and
									// implicit orders can repeat.
									if (exercise.getOrder() != -1) {
										join.setOrder(exercise.getOrder());
									} else {
										join.setOrder(order++);
									}
									joinDao.create(join);
								}
							}

							return routine;
						}
					});
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error createRoutine", e);
			created = null;
		}
		// Null means the transaction failed and was rolled back.
		return created;
	}

	public List<Routine> getAllRoutines() {
		Log.d(TAG, "getAllRoutines");
		List<Routine> list = null;
		try {
			Dao<Routine, Integer> rDao = getRoutineDao();
			// Soft-deleted routines are filtered out; rows are kept in the table with deleted set.
			List<Routine> routines = rDao.queryBuilder()
					.orderBy("name", true).where()
					.eq("deleted", false).query();

			// Copied into a CopyOnWriteArrayList so callers can iterate while others change the
			// list.
			list = new CopyOnWriteArrayList<Routine>(routines);
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error getAllRoutines", e);
		}
		return list;
	}

	public List<Routine> getAllRoutinesLatestFirst() {
		Log.d(TAG, "getAllRoutinesLatestFirst");
		List<Routine> list = null;
		GenericRawResults<String[]> results = null;
		try {
			Dao<Routine, Integer> dao = getRoutineDao();
			// The left join keeps routines that have no workouts; their date column is null and
			// they get no date. Grouping by routine id yields one row per routine; which workout
			// date SQLite reports for a group is not fixed by this query.
			String queryString = "select routines.id, routines.name, workouts.date "
					+ "from routines left join workouts on (routines.id = workouts.routine_id) "
					+ "where routines.deleted = 0 "
					+ "group by routines.id "
					+ "order by workouts.date desc";

			results = dao.queryRaw(queryString);
			List<Routine> routines = new ArrayList<Routine>();
			if (results != null) {
				List<String[]> rows = results.getResults();
				if (rows != null) {
					for (String[] row : rows) {
						Routine routine = new Routine();
						routine.setId(Integer.parseInt(row[0]));
						routine.setName(row[1]);
						if (row[2] != null) {
							// The date column is read as epoch milliseconds, for example "1000"
							// becomes one second after the epoch.
							routine.setDate(new Date(Long.parseLong(row[2])));
						}
						routines.add(routine);
					}
				}
			}
			list = new CopyOnWriteArrayList<Routine>(routines);
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error getting exercises for getAllRoutinesLatestFirst",
					e);
		} finally {
			// Raw results hold an open cursor, so they are closed even when parsing fails.
			if (results != null) {
				try {
					results.close();
				} catch (Exception e) {
					Log.e(TAG, "Error getAllRoutinesLatestFirst", e);
				}
			}
		}
		return list;
	}

	/**
	 * Currently orders the same as getAllRoutines, by name.
	 */
	public List<Routine> getAllRoutinesPopularFirst() {
		Log.d(TAG, "getAllRoutinesPopularFirst");
		return getAllRoutines();
	}

	/**
	 * Soft delete: only the deleted flag is set, join rows and workouts stay. The in-memory flag
	 * is set first and reset if the transaction fails, so the object matches the database.
	 */
	public boolean deleteRoutine(final Routine routine) {
		Log.d(TAG, "deleteRoutine");
		boolean success = true;
		try {
			routine.setDeleted(true);
			success = TransactionManager.callInTransaction(connectionSource,
					new Callable<Boolean>() {
						@Override
						public Boolean call() throws Exception {
							Dao<Routine, Integer> rDao = getRoutineDao();
							UpdateBuilder<Routine, Integer> updateBuilder = rDao
									.updateBuilder();
							updateBuilder.updateColumnValue(
									"deleted", true);
							updateBuilder
									.where()
									.eq("id",
											new SelectArg(routine.getId()));
							updateBuilder.update();

							return true;
						}
					});
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			// routine is null when the first setDeleted threw, which is why this call is guarded.
			try {
				routine.setDeleted(false);
			} catch (Exception e1) {
				Log.e(TAG, "Error deleding routine, routine was null", e1);
			}
			Log.e(TAG, "Error deleteRoutine", e);
			success = false;
		}
		return success;

	}

	public Routine getRoutineByID(int routineID) {
		Log.d(TAG, "getRoutineByID " + routineID);
		Routine routine = null;
		try {
			Dao<Routine, Integer> rDao = getRoutineDao();
			routine = rDao.queryForId(routineID);
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error getting routine by id", e);
		}
		return routine;
	}

	public List<Exercise> getExercisesForRoutine(final Routine routine) {
		return getExercisesForRoutine(routine, false);
	}

	/**
	 * The routine id is concatenated into the SQL, not bound. Rows come back in join order, then
	 * by name for equal orders.
	 */
	public List<Exercise> getExercisesForRoutine(
			final Routine routine, boolean excludeDeleted) {
		List<Exercise> list = null;
		GenericRawResults<String[]> results = null;
		try {
			Dao<Exercise, Integer> dao = getExerciseDao();

			String queryString = "select exercises.id,"
					+ "exercises.name,exercises.deleted,exercises.rest_time,"
					+ "routine_exercise_join.ordr,routine_exercise_join.super_set "
					+ "from exercises left join routine_exercise_join on ("
					+ "routine_exercise_join.exercise_id = exercises.id) "
					+ "where (routine_exercise_join.routine_id = " + routine.getId()
					+ ") ";
			// Without this flag soft-deleted exercises are also returned.
			if (excludeDeleted) {
				queryString = queryString + "and (exercises.deleted = 0) ";
			}
			queryString = queryString + "order by "
					+ "routine_exercise_join.ordr asc, exercises.name asc";

			results = dao.queryRaw(queryString);
			List<Exercise> exercises = new ArrayList<Exercise>();
			if (results != null) {
				List<String[]> rows = results.getResults();
				if (rows != null) {
					for (String[] row : rows) {
						Exercise exercise = new Exercise();
						exercise.setId(Integer.parseInt(row[0]));
						exercise.setName(row[1]);
						// SQLite stores booleans as 0 or 1, so 1 means true.
						exercise.setDeleted(Integer.parseInt(row[2]) == 1);
						// Column 5 is super_set and column 3 is rest_time; both may be null and
						// then leave the exercise defaults.
						if (row[5] != null) {
							exercise.setSuperSet(Integer.parseInt(row[5]) == 1);
						}
						if (row[3] != null) {
							exercise.setRestTime(Integer.parseInt(row[3]));
						}
						exercises.add(exercise);
					}
				}
			}
			list = new CopyOnWriteArrayList<Exercise>(exercises);
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error getting exercises for routine", e);
		} finally {
			if (results != null) {
				try {
					results.close();
				} catch (Exception e) {
					Log.e(TAG, "Error getExercisesForRoutine", e);
				}
			}
		}
		return list;
	}

	/**
	 * Returns ids in join order, or null on failure.
	 */
	public List<Integer> getExerciseIDsForRoutine(Routine routine) {
		Log.d(TAG, "getExerciseIDsForRoutine");
		try {

			Dao<RoutineExerciseJoin, Integer> routineExercisesJD = getRoutineExerciseJoinDao();
			QueryBuilder<RoutineExerciseJoin, Integer> routineExercisesQueryBuilder = routineExercisesJD
					.queryBuilder();
			routineExercisesQueryBuilder.selectColumns("exercise_id");
			routineExercisesQueryBuilder.where().eq("routine_id",
					new SelectArg(routine.getId()));
			routineExercisesQueryBuilder.orderBy("ordr", true);
			List<RoutineExerciseJoin> list = routineExercisesQueryBuilder
					.query();
			if (list != null) {
				List<Integer> ids = new ArrayList<Integer>();
				for (RoutineExerciseJoin routineExerciseJoin : list) {
					ids.add(routineExerciseJoin.getExercise().getId());
				}
				return new CopyOnWriteArrayList<Integer>(ids);
			}
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error getting exercises for routine", e);
		}
		return null;
	}

	/**
	 * Returns a Routine with only the id filled, the highest one, or null if there are no routines
	 * or on error.
	 */
	public Routine getMaxRoutineID() {
		Log.d(TAG, "getMaxRoutineID");
		Routine routine = null;
		try {
			Dao<Routine, Integer> rDao = getRoutineDao();

			QueryBuilder<Routine, Integer> queryBuilder = rDao.queryBuilder()
					.orderBy("id", false).limit(Long.valueOf(1))
					.selectColumns("id");
			routine = rDao.queryForFirst(queryBuilder.prepare());
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error getting max routine", e);
		}
		return routine;
	}

	/**
	 * Syncs the join rows to the exercise list: list position i becomes the order, missing joins
	 * are created, and joins for exercises not in the list are deleted. All of it runs in one
	 * transaction. A null exercise list throws and rolls back.
	 */
	public void updateRoutine(final Routine editableRoutine) {
		Log.d(TAG, "updateRoutine()");
		try {
			TransactionManager.callInTransaction(connectionSource,
					new Callable<Void>() {
						@Override
						public Void call() throws Exception {
							Dao<Routine, Integer> rDao = getRoutineDao();
							rDao.update(editableRoutine);

							Dao<RoutineExerciseJoin, Integer> reDao = getRoutineExerciseJoinDao();
							int updatedRows;
							List<Exercise> exercises = editableRoutine
									.getExercises();
							// Ids are collected as strings for the notIn filter in the delete
							// step.
							List<String> ids = new ArrayList<String>();
							for (int i = 0; i < exercises.size(); i++) {
								Exercise exercise = exercises.get(i);
								ids.add(String.valueOf(exercise.getId()));
								UpdateBuilder<RoutineExerciseJoin, Integer> reUpdate = reDao
										.updateBuilder();

								reUpdate.updateColumnValue("ordr",
										new SelectArg(i));
								reUpdate.updateColumnValue("super_set",
										new SelectArg(exercise.isSuperSet()));
								reUpdate.where()
										.eq("exercise_id",
												new SelectArg(exercise.getId()))
										.and()
										.eq("routine_id",
												new SelectArg(editableRoutine
														.getId()));

								updatedRows = reUpdate.update();
								// no existing join row for this exercise, so create one
								if (updatedRows == 0) {
									RoutineExerciseJoin routineExerciseJoin = new RoutineExerciseJoin();
									routineExerciseJoin.setExercise(exercise);
									routineExerciseJoin
											.setRoutine(editableRoutine);
									routineExerciseJoin.setOrder(i);
									routineExerciseJoin.setSuperSet(exercise
											.isSuperSet());
									reDao.create(routineExerciseJoin);
								}
							}

							// remove joins of exercises no longer in the routine
							DeleteBuilder<RoutineExerciseJoin, Integer> reDelete = reDao
									.deleteBuilder();
							reDelete.where()
									.notIn("exercise_id", ids)
									.and()
									.eq("routine_id",
											new SelectArg(editableRoutine
													.getId()));
							reDelete.delete();

							return null;
						}

					});
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "updateRoutine", e);
		}

	}

	/**
	 * Swaps the order values of two exercises' join rows in one transaction. A missing join row
	 * makes the call throw, and false is returned.
	 */
	public boolean changeRoutineOrder(final Routine routine,
			final Exercise activeExercise, final Exercise replacableExercise) {
		boolean success;
		try {
			Log.d(TAG, "changeRoutineOrder(" + routine.getName()
					+ ", activeExercise " + activeExercise.getName()
					+ ", replacableExercise " + replacableExercise.getName()
					+ ")");
			success = TransactionManager.callInTransaction(connectionSource,
					new Callable<Boolean>() {
						@Override
						public Boolean call() throws Exception {
							Dao<RoutineExerciseJoin, Integer> exerciseJoinDao = getRoutineExerciseJoinDao();

							QueryBuilder<RoutineExerciseJoin, Integer> queryBuilder = exerciseJoinDao
									.queryBuilder();
							queryBuilder
									.where()
									.eq("exercise_id",
											new SelectArg(activeExercise
													.getId()))
									.and()
									.eq("routine_id",
											new SelectArg(routine.getId()));
							RoutineExerciseJoin activeJoin = queryBuilder
									.queryForFirst();

							queryBuilder = exerciseJoinDao.queryBuilder();
							queryBuilder
									.where()
									.eq("exercise_id",
											new SelectArg(
													replacableExercise.getId()))
									.and()
									.eq("routine_id",
											new SelectArg(routine.getId()));
							RoutineExerciseJoin replacableJoin = queryBuilder
									.queryForFirst();

							// The old value is saved because activeJoin's order is overwritten on
							// the next line.
							int activeOrder = activeJoin.getOrder();
							activeJoin.setOrder(replacableJoin.getOrder());
							replacableJoin.setOrder(activeOrder);
							exerciseJoinDao.update(activeJoin);
							exerciseJoinDao.update(replacableJoin);

							return true;
						}
					});
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error changeRoutineOrder", e);
			success = false;
		}
		return success;

	}

	/**
	 * Appends the exercise after the current highest order, or at 0 for an empty routine; e.g.
	 * highest 4 gives 5. Super-set is not set on the new join.
	 */
	public void addExerciseToRoutine(final Routine routine,
			final Exercise exercise) {
		try {
			Log.d(TAG, "addExerciseToRoutine(routine " + routine.getName()
					+ ", exercise " + exercise.getName() + ")");
			TransactionManager.callInTransaction(connectionSource,
					new Callable<Boolean>() {
						@Override
						public Boolean call() throws Exception {
							Dao<RoutineExerciseJoin, Integer> dao = getRoutineExerciseJoinDao();
							QueryBuilder<RoutineExerciseJoin, Integer> qBuilder = dao
									.queryBuilder();
							// Descending by order with limit 1 reads only the current maximum.
							qBuilder.orderBy("ordr", false);
							qBuilder.limit(Long.valueOf(1));
							qBuilder.where().eq("routine_id",
									new SelectArg(routine.getId()));
							List<RoutineExerciseJoin> query = qBuilder.query();
							int order = 0;
							if (query != null && query.size() > 0) {
								order = query.get(0).getOrder() + 1;
							}

							RoutineExerciseJoin join = new RoutineExerciseJoin();
							join.setExercise(exercise);
							join.setRoutine(routine);
							join.setOrder(order);

							dao.create(join);

							return true;
						}
					});
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error adding exercise for routine", e);
		}

	}

	/**
	 * Returns -1 on error, so callers can tell a failure from zero workouts.
	 */
	public int getWorkoutsCountForRoutine(Routine routine) {
		Log.d(TAG, "getWorkoutsCountForRoutine");
		int i;
		try {
			Dao<Workout, Integer> dao = getWorkoutDao();
			QueryBuilder<Workout, Integer> queryBuilder = dao.queryBuilder()
					.setCountOf(true);
			Where<Workout, Integer> where = queryBuilder.where().eq(
					"routine_id",
					new SelectArg(routine.getId()));
			PreparedQuery<Workout> prepare = where.prepare();

			// The count is narrowed to int; counts above Integer.MAX_VALUE would wrap.
			i = (int) dao.countOf(prepare);
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error getWorkoutsCountForRoutine", e);
			i = -1;
		}
		return i;
	}

	/**
	 * Returns true only if a row with this id was updated, and false when none matched or on
	 * error.
	 */
	public boolean updateExerciseRestTime(final Exercise selectedExercise) {
		Log.d(TAG, "updateExerciseRestTime");
		boolean success = false;
		try {
			success = TransactionManager.callInTransaction(connectionSource,
					new Callable<Boolean>() {
						@Override
						public Boolean call() throws Exception {
							Dao<Exercise, Integer> dao = getExerciseDao();
							UpdateBuilder<Exercise, Integer> updateBuilder = dao
									.updateBuilder();

							updateBuilder.updateColumnValue(
									"rest_time", new SelectArg(
											selectedExercise.getRestTime()));
							updateBuilder.where().idEq(selectedExercise.getId());
							int updated = updateBuilder.update();
							return updated > 0;
						}
					});
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error updateExerciseRestTime", e);
		}
		return success;
	}

	/**
	 * Only SQLException is caught here, unlike the other methods; returns null on failure.
	 */
	public List<License> getValidLicenses() {
		List<License> list = null;
		try {
			Dao<License, Integer> dao = getLicenseDao();
			QueryBuilder<License, Integer> queryBuilder = dao.queryBuilder();
			queryBuilder.where().eq("valid", true);
			list = queryBuilder.query();
		} catch (SQLException e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error getValidLicenses", e);
		}
		return list;
	}

	public BodyMeasure createBodyMeasure(final BodyMeasure bodyMeasure) {
		Log.d(TAG, "createBodyMeasure");
		BodyMeasure measure = null;
		try {
			// Returns the same object after create, or null if the insert failed.
			measure = TransactionManager.callInTransaction(connectionSource,
					new Callable<BodyMeasure>() {
						@Override
						public BodyMeasure call() throws Exception {
							Dao<BodyMeasure, Integer> rDao = getBodyMeasureDao();
							rDao.create(bodyMeasure);

							return bodyMeasure;
						}
					});
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error createBodyMeasure", e);
		}
		return measure;
	}

	/**
	 * Sorted by name; null on failure.
	 */
	public List<BodyMeasure> getAllBodyMeasures() {
		Log.d(TAG, "getAllBodyMeasures()");
		List<BodyMeasure> list = null;
		try {
			Dao<BodyMeasure, Integer> dao = getBodyMeasureDao();
			QueryBuilder<BodyMeasure, Integer> queryBuilder = dao
					.queryBuilder().orderBy("name", true);
			List<BodyMeasure> exercisesList = queryBuilder.query();
			list = new CopyOnWriteArrayList<BodyMeasure>(exercisesList);

		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Cannot fetch all body measures", e);
		}

		return list;
	}

}
