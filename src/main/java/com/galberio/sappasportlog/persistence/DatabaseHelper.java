package com.galberio.sappasportlog.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.galberio.core.api.Disposable;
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
import com.galberio.sappasportlog.persistence.entities.License;
import com.galberio.sappasportlog.persistence.entities.MeasureUnit;
import com.galberio.sappasportlog.persistence.entities.Routine;
import com.galberio.sappasportlog.persistence.entities.RoutineExerciseJoin;
import com.galberio.sappasportlog.persistence.entities.Setting;
import com.galberio.sappasportlog.persistence.entities.SpecialUnitType;
import com.galberio.sappasportlog.persistence.entities.UnitType;
import com.galberio.sappasportlog.persistence.entities.Workout;
import com.galberio.sappasportlog.persistence.entities.WorkoutExerciseJoin;
import com.galberio.sappasportlog.utils.ErrorUtil;
import com.galberio.sappasportlog.utils.SharedPrefsUtils;
import java.util.concurrent.Callable;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper implements Disposable {

	private static final String TAG = DatabaseHelper.class.getSimpleName();

	private static final String DATABASE_NAME = "sappasportlog_db";
	/**
	 * Raising this number makes onUpgrade run for existing installs; each new version needs a
	 * matching case there and its upgrade step.
	 */
	private static final int DATABASE_VERSION = 13;

	private Dao<UnitType, Integer> unitTypeDao;

	private Dao<WorkoutExerciseJoin, Integer> workoutExerciseJoinDao;

	private Dao<Exercise, Integer> exerciseDao;
	private Dao<MeasureUnit, Integer> measureUnitsDao;
	private Dao<ExerciseMeasureJoin, Integer> exerciseMeasureJoinDao;
	private Dao<ExerciseResult, Integer> exerciseResultDao;
	private Dao<ExerciseSet, Integer> exerciseSetDao;
	private Dao<Workout, Integer> workoutDao;
	private Dao<Setting, Integer> settingsDao;
	private Dao<License, Integer> licenseDao;
	private Dao<BodyMeasuresDay, Integer> bodyMeasuresDay;
	private Dao<BodyMeasureValue, Integer> bodyMeasureValueDao;
	private Dao<BodyMeasure, Integer> bodyMeasureDao;
	private Dao<Routine, Integer> routineDao;
	private Dao<RoutineExerciseJoin, Integer> routineExercisJoinDao;
	private Dao<ExerciseGroup, Integer> exerciseGroupsDao;
	private Dao<SpecialUnitType, Integer> specialUnitTypeDao;
	private Dao<Goals, Integer> goalsDao;

	private final Context context;

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	public synchronized Dao<SpecialUnitType, Integer> getSpecialUnitTypeDao() {
		// The DAO is created on first use and cached; synchronized keeps two threads from both
		// creating it. If creation fails the error is logged and null is returned, and the next
		// call tries again.
		if (specialUnitTypeDao == null) {
			try {
				specialUnitTypeDao = getDao(SpecialUnitType.class);
			} catch (Exception e) {
				Log.e(TAG, "Cannot get getSpecialUnitTypeDao dao", e);
			}
		}
		return specialUnitTypeDao;
	}

	public synchronized Dao<BodyMeasuresDay, Integer> getBodyMeasuresDayDao() {
		if (bodyMeasuresDay == null) {
			try {
				bodyMeasuresDay = getDao(BodyMeasuresDay.class);
			} catch (Exception e) {
				Log.e(TAG, "Cannot get bodyMeasuresDay dao", e);
			}
		}
		return bodyMeasuresDay;
	}

	public synchronized Dao<BodyMeasureValue, Integer> getBodyMeasureValueDao() {
		if (bodyMeasureValueDao == null) {
			try {
				bodyMeasureValueDao = getDao(BodyMeasureValue.class);
			} catch (Exception e) {
				Log.e(TAG, "Cannot get getBodyMeasureValueDao dao", e);
			}
		}
		return bodyMeasureValueDao;
	}

	public synchronized Dao<RoutineExerciseJoin, Integer> getRoutineExerciseJoinDao() {
		if (routineExercisJoinDao == null) {
			try {
				routineExercisJoinDao = getDao(RoutineExerciseJoin.class);
			} catch (Exception e) {
				Log.e(TAG, "Cannot get RoutineExerciseJoin dao", e);
			}
		}
		return routineExercisJoinDao;
	}

	public synchronized Dao<Routine, Integer> getRoutineDao() {
		if (routineDao == null) {
			try {
				routineDao = getDao(Routine.class);
			} catch (Exception e) {
				Log.e(TAG, "Cannot get Routine dao", e);
			}
		}
		return routineDao;
	}

	public synchronized Dao<BodyMeasure, Integer> getBodyMeasureDao() {
		if (bodyMeasureDao == null) {
			try {
				bodyMeasureDao = getDao(BodyMeasure.class);
			} catch (Exception e) {
				Log.e(TAG, "Cannot get BodyMeasure dao", e);
			}
		}
		return bodyMeasureDao;
	}

	public synchronized Dao<Exercise, Integer> getExerciseDao() {
		if (exerciseDao == null) {
			try {
				exerciseDao = getDao(Exercise.class);
			} catch (Exception e) {
				Log.e(TAG, "Cannot get Exercise dao", e);
			}
		}
		return exerciseDao;
	}

	public synchronized Dao<License, Integer> getLicenseDao() {
		if (licenseDao == null) {
			try {
				licenseDao = getDao(License.class);
			} catch (Exception e) {
				Log.e(TAG, "Cannot get License dao", e);
			}
		}
		return licenseDao;
	}

	public synchronized Dao<ExerciseGroup, Integer> getExerciseGropusDao() {
		if (exerciseGroupsDao == null) {
			try {
				exerciseGroupsDao = getDao(ExerciseGroup.class);
			} catch (Exception e) {
				Log.e(TAG, "Cannot get ExerciseGroup dao", e);
			}
		}
		return exerciseGroupsDao;
	}

	public synchronized Dao<Setting, Integer> getSettingsDao() {
		if (settingsDao == null) {
			try {
				settingsDao = getDao(Setting.class);
			} catch (Exception e) {
				Log.e(TAG, "Cannot get Settings dao", e);
			}
		}
		return settingsDao;
	}

	public synchronized Dao<ExerciseSet, Integer> getExerciseSetDao() {
		if (exerciseSetDao == null) {
			try {
				exerciseSetDao = getDao(ExerciseSet.class);
			} catch (Exception e) {
				Log.e(TAG, "Cannot get ExerciseSet dao", e);
			}
		}
		return exerciseSetDao;
	}

	public synchronized Dao<MeasureUnit, Integer> getMeasureUnitsDao() {
		if (measureUnitsDao == null) {
			try {
				measureUnitsDao = getDao(MeasureUnit.class);
			} catch (Exception e) {
				Log.e(TAG, "Cannot get MeasureUnit dao", e);
			}
		}
		return measureUnitsDao;
	}

	public synchronized Dao<Workout, Integer> getWorkoutDao() {
		if (workoutDao == null) {
			try {
				workoutDao = getDao(Workout.class);
			} catch (Exception e) {
				Log.e(TAG, "Cannot get Workout dao", e);
			}
		}
		return workoutDao;
	}

	public synchronized Dao<WorkoutExerciseJoin, Integer> getWorkoutExerciseJoinDao() {
		if (workoutExerciseJoinDao == null) {
			try {
				workoutExerciseJoinDao = getDao(WorkoutExerciseJoin.class);
			} catch (Exception e) {
				Log.e(TAG, "Cannot get WorkoutExerciseJoin dao", e);
			}
		}
		return workoutExerciseJoinDao;
	}

	public synchronized Dao<ExerciseResult, Integer> getExerciseResultDao() {
		if (exerciseResultDao == null) {
			try {
				exerciseResultDao = getDao(ExerciseResult.class);
			} catch (Exception e) {
				Log.e(TAG, "Cannot get ExerciseResult dao", e);
			}
		}
		return exerciseResultDao;
	}

	public synchronized Dao<UnitType, Integer> getUnitTypeDao() {
		if (unitTypeDao == null) {
			try {
				unitTypeDao = getDao(UnitType.class);
			} catch (Exception e) {
				Log.e(TAG, "Cannot get UnitType dao", e);
			}
		}
		return unitTypeDao;
	}

	public synchronized Dao<ExerciseMeasureJoin, Integer> getExerciseMeasureJoinDao() {
		if (exerciseMeasureJoinDao == null) {
			try {
				exerciseMeasureJoinDao = getDao(ExerciseMeasureJoin.class);
			} catch (Exception e) {
				Log.e(TAG, "Cannot get ExerciseMeasureJoin dao", e);
			}
		}
		return exerciseMeasureJoinDao;
	}

	public synchronized Dao<Goals,Integer> getGoals() {
		if(goalsDao == null) {
            try {
                goalsDao = getDao(Goals.class);
            } catch (Exception e) {
                Log.e(TAG, "Cannot get Goals dao", e);
            }
        }
        return goalsDao;
    }

	/**
	 * Runs only for a fresh install and creates every table at the current schema, so the upgrade
	 * steps are never applied to it; any change made in an upgrade step must also be reflected in
	 * the entity classes used here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, UnitType.class);
			TableUtils.createTable(connectionSource, MeasureUnit.class);
			TableUtils.createTable(connectionSource, Exercise.class);
			TableUtils.createTable(connectionSource, ExerciseMeasureJoin.class);
			TableUtils.createTable(connectionSource, Workout.class);
			TableUtils.createTable(connectionSource, ExerciseResult.class);
			TableUtils.createTable(connectionSource, WorkoutExerciseJoin.class);
			TableUtils.createTable(connectionSource, ExerciseSet.class);
			TableUtils.createTable(connectionSource, Setting.class);
			TableUtils.createTable(connectionSource, License.class);
			TableUtils.createTable(connectionSource, Routine.class);
			TableUtils.createTable(connectionSource, RoutineExerciseJoin.class);
			TableUtils.createTable(connectionSource, BodyMeasure.class);
			TableUtils.createTable(connectionSource, BodyMeasureValue.class);
			TableUtils.createTable(connectionSource, BodyMeasuresDay.class);
			TableUtils.createTable(connectionSource, ExerciseGroup.class);
			TableUtils.createTable(connectionSource, SpecialUnitType.class);
			TableUtils.createTable(connectionSource, Goals.class);

			// The initial data is written in one transaction, so a failure partway leaves no
			// partial seed data, though the tables created above remain.
			TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
				@Override
				public Void call() throws Exception {
                    DatabaseInitializer initializer = new DatabaseInitializer(DatabaseHelper.this);
                    initializer.createInitialData(context);
					return null;
				}
			});


		} catch (Exception e) {
			// Failures here are only logged; unlike an upgrade failure, no database error flag is
			// stored.
			Log.e(TAG, "Cannot create tables or insert initial data", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		Log.d(TAG, "Upgrading from " + oldVersion + " to " + newVersion);
		try {
			// Run every upgrade step up to the new version; the first failure stops the rest
			while (++oldVersion <= newVersion) {
				switch (oldVersion) {
				case 2:
					upgradeToVersion2(connectionSource);
					break;
				case 3:
					upgradeToVersion3(connectionSource);
					break;
				case 4:
					upgradeToVersion4(connectionSource);
					break;
				case 5:
					upgradeToVersion5(connectionSource);
					break;
				case 6:
					upgradeToVersion6(connectionSource);
					break;
				case 7:
					upgradeToVersion7(connectionSource);
					break;
				case 8:
					upgradeToVersion8(connectionSource);
					break;
				case 9:
					upgradeToVersion9(connectionSource);
					break;
				case 10:
					upgradeToVersion10(connectionSource);
					break;
				case 11:
					upgradeToVersion11(connectionSource);
					break;
				case 12:
					upgradeToVersion12(connectionSource);
					break;
	            case 13:
	                upgradeToVersion13(connectionSource);
	                break;
				default:
					break;
				}
			}
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error onUpgrade", e);
			// Any step that throws ends the loop, leaving the schema at whatever the last
			// completed step produced; the flag stored here is the only record that the upgrade
			// did not finish.
			upgradeError();
		}
	}

	/**
	 * Stores a flag in shared preferences so that the failed upgrade can be noticed after
	 * onUpgrade returns.
	 */
	private void upgradeError() {
		Log.d(TAG, "upgradeError()");

		SharedPrefsUtils.setDatabaseError(context, true);
	}

	private void upgradeToVersion2(ConnectionSource connectionSource) {
		// Unlike the later steps, this one catches its own failures, so an error here is logged
		// but the loop still moves on to version 3.
		try {
			Log.d(TAG, "Upgrading to 2");
			TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					getLicenseDao()
							.executeRawNoArgs(
									"CREATE TABLE `license` (`act_date` VARCHAR , `product` VARCHAR NOT NULL , `valid` SMALLINT , `id` INTEGER PRIMARY KEY AUTOINCREMENT )");
					getSettingsDao().executeRawNoArgs("ALTER TABLE `settings` ADD COLUMN `appver` INTEGER");
					getSettingsDao().executeRawNoArgs("ALTER TABLE `settings` ADD COLUMN `dbver` INTEGER");
					return null;
				}

			});

		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "upgradeToVersion2", e);
		}
	}

	private void upgradeToVersion3(ConnectionSource connectionSource) throws Exception {
		log("Upgrading to 3");
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				getWorkoutExerciseJoinDao().executeRawNoArgs(
						"ALTER TABLE `workout_exercise_join` ADD COLUMN `ordr` INTEGER");
				// Existing rows get their id as their order, so the order they had before the
				// column existed is kept; rows that already have an order are left alone.
				getWorkoutExerciseJoinDao().executeRawNoArgs(
						"UPDATE `workout_exercise_join` SET ordr=id WHERE ordr IS NULL");
				return null;
			}

		});

	}

	private void upgradeToVersion4(ConnectionSource connectionSource) throws Exception {
		log("Upgrading to 4");
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				// IF NOT EXISTS lets this step run where the routine tables already exist, whereas
				// the ALTER TABLE statements below fail if the columns are already there.
				getRoutineDao()
						.executeRawNoArgs(
								"CREATE TABLE IF NOT EXISTS `routines` (`name` VARCHAR , `id` INTEGER PRIMARY KEY AUTOINCREMENT , `deleted` SMALLINT )");
				getRoutineDao()
						.executeRawNoArgs(
								"CREATE TABLE IF NOT EXISTS `routine_exercise_join` (`exercise_id` INTEGER , `routine_id` INTEGER , `ordr` INTEGER , `id` INTEGER PRIMARY KEY AUTOINCREMENT )");
				getWorkoutDao().executeRawNoArgs("ALTER TABLE `workouts` ADD COLUMN `notes` VARCHAR");
				getWorkoutDao().executeRawNoArgs("ALTER TABLE `workouts` ADD COLUMN `routine_id` INTEGER");
				return null;
			}

		});

	}

	private void upgradeToVersion5(ConnectionSource connectionSource) throws Exception {
		log("Upgrading to 5");
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				getExerciseDao().executeRawNoArgs("ALTER TABLE `exercises` ADD COLUMN `rest_time` INTEGER");
				return null;
			}

		});
	}

	/**
	 * Adds tables to support body measures and fills them with the initial body measures
	 */
	private void upgradeToVersion6(ConnectionSource connectionSource) throws Exception {
		log("Upgrading to 6");
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				getBodyMeasureDao()
						.executeRawNoArgs(
								"CREATE TABLE `body_measures` (`name` VARCHAR , `unit` INTEGER , `id` INTEGER PRIMARY KEY AUTOINCREMENT ) ");
				getBodyMeasureValueDao()
						.executeRawNoArgs(
								"CREATE TABLE `body_measure_values` (`body_measure` INTEGER , `body_measures_day` INTEGER , `value` VARCHAR , `id` INTEGER PRIMARY KEY AUTOINCREMENT )");
				getBodyMeasuresDayDao()
						.executeRawNoArgs(
								"CREATE TABLE `body_measure_days` (`date` VARCHAR , `id` INTEGER PRIMARY KEY AUTOINCREMENT ) ");
				return null;
			}

		});

		// The seed data runs in a second transaction, so if it fails the new body measure tables
		// stay created while no measures are inserted.
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				int poundsUnitId;
				int inchesUnitId;

				// Index 0 of both arrays is taken as the pound unit and index 1 as the inch unit;
				// the long and short arrays must stay in the same order.
				String[] unitTypesArray = context.getResources().getStringArray(R.array.bodymeasures_unittypes);
				String[] unitTypesShortArray = context.getResources().getStringArray(
						R.array.bodymeasures_unittypes_short);

				// insert Pound unit
				String name = unitTypesArray[0];
				Dao<UnitType, Integer> dao = getUnitTypeDao();
				// An existing, not deleted unit with the same description is reused instead of
				// inserting a duplicate.
				GenericRawResults<String[]> rawResults = dao.queryRaw(
						"SELECT `id` FROM `unit_types` WHERE `deleted` = 0 AND `desc` = ?", name);
				String[] row = rawResults.getFirstResult();
				rawResults.close();
				if (row == null) {
					dao.executeRaw("INSERT INTO `unit_types` (`desc`, `short_desc`, `deleted`) VALUES (?, ?, 0)", name,
							unitTypesShortArray[0]);
					// The id is read back by description after the insert, so the value parsed
					// below is the row the lookup would find on a later run.
					rawResults = dao.queryRaw("SELECT `id` FROM `unit_types` WHERE `deleted` = 0 AND `desc` = ?", name);
					row = rawResults.getFirstResult();
					rawResults.close();
				}

				// If the insert still produces no matching row, row is null here and the exception
				// rolls back this transaction.
				poundsUnitId = Integer.parseInt(row[0]);

				// insert Inches unit
				name = unitTypesArray[1];
				dao = getUnitTypeDao();
				rawResults = dao.queryRaw("SELECT `id` FROM `unit_types` WHERE `deleted` = 0 AND `desc` = ?", name);
				row = rawResults.getFirstResult();
				rawResults.close();
				if (row == null) {
					dao.executeRaw("INSERT INTO `unit_types` (`desc`, `short_desc`, `deleted`) VALUES (?, ?, 0)", name,
							unitTypesShortArray[1]);
					rawResults = dao.queryRaw("SELECT `id` FROM `unit_types` WHERE `deleted` = 0 AND `desc` = ?", name);
					row = rawResults.getFirstResult();
					rawResults.close();
				}

				inchesUnitId = Integer.parseInt(row[0]);

				// insert initial body measures
				String[] bodymeasuresArray = context.getResources().getStringArray(R.array.bodymeasures);

				// insert to body_measures table
				Dao<BodyMeasure, Integer> bDao = getBodyMeasureDao();
				for (int i = 0; i < bodymeasuresArray.length; i++) {
					String bodymeasure = bodymeasuresArray[i];
					// Only the first entry of the body measures array is linked to pounds; every
					// other entry is linked to inches, so the weight entry must stay first in that
					// array.
					switch (i) {
					case 0:
						// weight - should be linked with pound unit
						bDao.executeRaw("INSERT INTO `body_measures` (`name`, `unit`) VALUES (?, ?)", bodymeasure,
								String.valueOf(poundsUnitId));
						break;

					default:
						// all others linked with Inches unit
						bDao.executeRaw("INSERT INTO `body_measures` (`name`, `unit`) VALUES (?, ?)", bodymeasure,
								String.valueOf(inchesUnitId));
						break;
					}
				}
				return null;
			}

		});

	}

	private void upgradeToVersion7(ConnectionSource connectionSource) throws Exception {
		log("Upgrading to 7");

		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				getBodyMeasuresDayDao().executeRawNoArgs("ALTER TABLE `body_measure_days` ADD COLUMN `notes` VARCHAR");
				return null;
			}

		});

	}

}
