/*
 * Stores and reads every record of a workout log in an SQLite database through ORMLite. On a fresh
 * install onCreate builds the current schema and seeds it; on an older install onUpgrade runs one
 * migration step per version until it reaches DATABASE_VERSION. Each entity has a DAO that a
 * synchronized getter creates on first use and caches in a field; every query and write method
 * gets its DAO from those getters and runs against the inherited connectionSource, with most
 * writes inside TransactionManager.callInTransaction. Most public methods catch their own
 * exceptions, report them through ErrorUtil and the log, and return null, false, -1 or 0 instead
 * of throwing, so callers must check those values. dispose clears the cached DAO references so the
 * getters fetch them again.
 */
package com.galberio.sappasportlog.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import com.galberio.core.api.Disposable;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.persistence.entities.BodyCSVEntry;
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
import com.galberio.sappasportlog.persistence.entities.WorkoutCSVEntry;
import com.galberio.sappasportlog.persistence.entities.WorkoutExerciseJoin;
import com.galberio.sappasportlog.utils.ErrorUtil;
import com.galberio.sappasportlog.utils.SharedPrefsUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One helper instance owns the open database plus the cached DAOs below; implementing Disposable
 * lets the owner drop those cached references through dispose without closing the helper itself.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper implements Disposable {

	private static final String TAG = DatabaseHelper.class.getSimpleName();

	private static final String DATABASE_NAME = "sappasportlog_db";
	/**
	 * Compared by the Android open helper with the version stored in the database file: a fresh
	 * database goes to onCreate, an older one to onUpgrade. Raising this number needs a matching
	 * case in onUpgrade, because any version without a case falls into the default branch and
	 * changes nothing.
	 */
	private static final int DATABASE_VERSION = 13;

	/**
	 * Each DAO field stays null until its getter first runs; dispose sets most of them back to
	 * null so the next getter call fetches a fresh DAO from ORMLite.
	 */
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

	/**
	 * Kept for resource lookups (string arrays used by the migrations, the superset word in the
	 * CSV export) and for the shared-preferences error flag set by upgradeError.
	 */
	private final Context context;

	/**
	 * Passing no cursor factory uses the platform default; the name and version decide which file
	 * is opened and whether onCreate or onUpgrade runs on first access.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	/**
	 * Lazy getter pattern shared by all DAO getters: synchronized so two threads cannot both
	 * create the DAO, and on failure the error is only logged, the field stays null and null is
	 * returned, so the next call tries getDao again.
	 */
	public synchronized Dao<SpecialUnitType, Integer> getSpecialUnitTypeDao() {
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

	/**
	 * Same lazy pattern; besides exercise_groups work, the version 8 migration also runs its ALTER
	 * on the exercises table through this DAO, since raw SQL runs on the shared connection
	 * whatever DAO carries it.
	 */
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

	/**
	 * Returns the cached DAO for Goals using the same lazy pattern; despite the name it reads no
	 * goal rows.
	 */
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
	 * Runs only when no database file exists yet; it creates the tables for the current version
	 * directly, so none of the upgradeToVersion steps run on a fresh install.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// The eighteen tables are created one by one outside any transaction; if one fails the
		// catch below logs it and the tables created before it stay in place.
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

			// Seed data is written in its own transaction, so a failure in DatabaseInitializer
			// rolls back the inserted rows while the empty tables from the previous steps remain.
			TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
				@Override
				public Void call() throws Exception {
                    DatabaseInitializer initializer = new DatabaseInitializer(DatabaseHelper.this);
                    initializer.createInitialData(context);
					return null;
				}
			});


		} catch (Exception e) {
			// Any failure here is only logged: the helper does not retry, and the database version
			// is still recorded as current.
			Log.e(TAG, "Cannot create tables or insert initial data", e);
		}
	}

	/**
	 * Runs each missing step in order; the pre-increment means the step for oldVersion itself is
	 * skipped. For example an upgrade from 9 to 13 runs the cases 10, 11, 12 and 13, and one from
	 * 1 runs cases 2 through 13. Each step opens its own transaction, so steps that finished
	 * before a failure stay committed.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		Log.d(TAG, "Upgrading from " + oldVersion + " to " + newVersion);
		try {
			// Run every upgrade step up to the new version; the first failure stops the rest
			while (++oldVersion <= newVersion) {
				// Case N moves the schema from version N-1 to N, so a new database version needs
				// its own case here plus a matching upgradeToVersionN method.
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
				// Versions with no case, including anything above 13, pass through without
				// changes.
				default:
					break;
				}
			}
		} catch (Exception e) {
			// Reached when a step throws; upgradeToVersion2 handles its own exceptions, so only
			// steps 3 to 13 end the loop here, after which the error flag is stored for other code
			// to read.
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error onUpgrade", e);
			upgradeError();
		}
	}

	/**
	 * Records the failed upgrade in shared preferences; nothing in this class reads or clears the
	 * flag.
	 */
	private void upgradeError() {
		Log.d(TAG, "upgradeError()");

		SharedPrefsUtils.setDatabaseError(context, true);
	}

	/**
	 * Adds the license table and two integer columns to settings, all in one transaction so either
	 * every statement applies or none does.
	 */
	private void upgradeToVersion2(ConnectionSource connectionSource) {
		try {
			Log.d(TAG, "Upgrading to 2");
			TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					// The DDL spells out the version-2 shape of the table, with act_date as
					// VARCHAR, which upgradeToVersion9 later rebuilds as a BIGINT column; creating
					// it from the current entity class would give a different shape.
					getLicenseDao()
							.executeRawNoArgs(
									"CREATE TABLE `license` (`act_date` VARCHAR , `product` VARCHAR NOT NULL , `valid` SMALLINT , `id` INTEGER PRIMARY KEY AUTOINCREMENT )");
					getSettingsDao().executeRawNoArgs("ALTER TABLE `settings` ADD COLUMN `appver` INTEGER");
					getSettingsDao().executeRawNoArgs("ALTER TABLE `settings` ADD COLUMN `dbver` INTEGER");
					return null;
				}

			});

		} catch (Exception e) {
			// Unlike the later steps this one swallows its exception, so onUpgrade continues with
			// version 3 even if these statements failed.
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "upgradeToVersion2", e);
		}
	}

	/**
	 * Adds the position column used to sort the exercises of a workout.
	 */
	private void upgradeToVersion3(ConnectionSource connectionSource) throws Exception {
		log("Upgrading to 3");
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				getWorkoutExerciseJoinDao().executeRawNoArgs(
						"ALTER TABLE `workout_exercise_join` ADD COLUMN `ordr` INTEGER");
				// Gives every existing row a position equal to its id, so exercises keep the order
				// in which they were inserted; a row with id 7 gets ordr 7. Later rows then need
				// distinct positions, which addExercisesToWorkout provides by appending after the
				// highest one.
				getWorkoutExerciseJoinDao().executeRawNoArgs(
						"UPDATE `workout_exercise_join` SET ordr=id WHERE ordr IS NULL");
				return null;
			}

		});

	}

	/**
	 * Introduces routines: two new tables plus the workout columns that link a workout to a
	 * routine and hold its notes.
	 */
	private void upgradeToVersion4(ConnectionSource connectionSource) throws Exception {
		log("Upgrading to 4");
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				// IF NOT EXISTS makes the two CREATE statements no-ops when the tables are already
				// present, while the ALTER statements below have no such guard and throw if the
				// columns exist, rolling back the whole step.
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

	/**
	 * Adds the per-exercise rest time column, left NULL for existing exercises; readers such as
	 * getExercisesForWorkout skip setRestTime when it is NULL.
	 */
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
		// First transaction creates the three body-measure tables; it commits on its own, so if
		// the seeding transaction below throws, the tables remain and onUpgrade stops at this
		// version.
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

		// Second transaction seeds the body measures, first making sure the two unit types they
		// refer to exist.
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				// Primary keys of the two unit types, found or created below, that the seeded body
				// measures will point to.
				int poundsUnitId;
				int inchesUnitId;

				// Parallel arrays of long and short unit names; only indexes 0 and 1 are read, so
				// each resource must hold at least two entries.
				String[] unitTypesArray = context.getResources().getStringArray(R.array.bodymeasures_unittypes);
				String[] unitTypesShortArray = context.getResources().getStringArray(
						R.array.bodymeasures_unittypes_short);

				// insert Pound unit
				String name = unitTypesArray[0];
				Dao<UnitType, Integer> dao = getUnitTypeDao();
				// Find-or-create: looks for a non-deleted unit type whose desc equals the name.
				// getFirstResult returns null when no row matches, which sends the code into the
				// insert branch.
				GenericRawResults<String[]> rawResults = dao.queryRaw(
						"SELECT `id` FROM `unit_types` WHERE `deleted` = 0 AND `desc` = ?", name);
				String[] row = rawResults.getFirstResult();
				rawResults.close();
				// After inserting, the same query runs again because the raw INSERT does not
				// return the generated id; the second lookup then finds the new row.
				if (row == null) {
					dao.executeRaw("INSERT INTO `unit_types` (`desc`, `short_desc`, `deleted`) VALUES (?, ?, 0)", name,
							unitTypesShortArray[0]);
					rawResults = dao.queryRaw("SELECT `id` FROM `unit_types` WHERE `deleted` = 0 AND `desc` = ?", name);
					row = rawResults.getFirstResult();
					rawResults.close();
				}

				// The id comes back as a string in column 0 and is parsed here; it serves as the
				// unit for the measure at index 0 below.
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
				// Every entry of the body measures array becomes one row; index 0 is linked to the
				// first unit type and every later index to the second, so an array of five names
				// yields one row with the first unit and four with the second.
				for (int i = 0; i < bodymeasuresArray.length; i++) {
					String bodymeasure = bodymeasuresArray[i];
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

	/**
	 * Adds a notes column to body measure days, left NULL for existing rows.
	 */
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


	/* Database upgrade */
	
	private void upgradeToVersion8(ConnectionSource connectionSource) throws Exception {
		log("Upgrading to 8");

		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				getExerciseGropusDao().executeRawNoArgs("CREATE TABLE `exercise_groups` (`name` VARCHAR , `id` INTEGER PRIMARY KEY AUTOINCREMENT , `deleted` SMALLINT )");
				
				// The DAO only carries the raw SQL; the statement text decides that the exercises
				// table is altered.
				getExerciseGropusDao().executeRaw("ALTER TABLE `exercises` ADD COLUMN `ex_group` INTEGER");
				return null;
			}				
		});

		// Seeding runs in a separate transaction after the schema change has committed, so a
		// failure here leaves the new table and column in place without default groups. Each name
		// from the resource array becomes one row with only its name set.
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				// add some default groups
				String[] ga = context.getResources().getStringArray(R.array.exercise_groups);
				Dao<ExerciseGroup, Integer> dao = getExerciseGropusDao();
				for(String s : ga) {
					dao.executeRaw("INSERT INTO `exercise_groups` (`name`) VALUES (?)", s);
				}

				return null;
			}
			
		});
	}

	/**
	 * Converts every stored date from text to epoch milliseconds in four tables, then introduces
	 * special unit types and moves existing time measures onto them. The two parts run in separate
	 * transactions.
	 */
	private void upgradeToVersion9(ConnectionSource connectionSource) throws Exception {
		log("Upgrading to 9");

		// convert dates to unix timestamp (msec)
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				
				// body measure days table
				Dao<BodyMeasuresDay, Integer> dao = getBodyMeasuresDayDao();
				
				// Same rebuild for each table: copy rows into a temporary backup that has an extra
				// *_long column, compute milliseconds there, drop the original, recreate it with
				// BIGINT columns, copy back and drop the backup.
				dao.executeRawNoArgs("CREATE TEMPORARY TABLE body_measure_days_backup (`date` VARCHAR , `date_long` BIGINT , `notes` VARCHAR , `id` INTEGER) ");
				dao.executeRawNoArgs("INSERT INTO `body_measure_days_backup` (`date`, `notes`, `id`) SELECT `date`,`notes`,`id` FROM `body_measure_days`");
				// strftime('%s') reads the text as a UTC date and returns whole seconds, so a
				// value it turns into 86400 becomes 86400000; text it cannot parse yields NULL.
				// upgradeToVersion10 later shifts these values by the local zone offset.
				dao.executeRawNoArgs("UPDATE `body_measure_days_backup` SET `date_long` = (strftime('%s', `date`) * 1000)");
				// SQLite cannot change a column's type with ALTER TABLE, so the table is dropped
				// and created again with the new column types.
				dao.executeRawNoArgs("DROP TABLE `body_measure_days`");
				dao.executeRawNoArgs("CREATE TABLE `body_measure_days` (`date` BIGINT , `notes` VARCHAR , `id` INTEGER PRIMARY KEY AUTOINCREMENT ) ");
				// Ids are copied explicitly so rows keep their primary keys and references to them
				// from other tables still match.
				dao.executeRawNoArgs("INSERT INTO `body_measure_days` (`date`, `notes`, `id`) SELECT `date_long`, `notes`, `id` FROM `body_measure_days_backup`");
				dao.executeRawNoArgs("DROP TABLE `body_measure_days_backup`");
				
				// license
				Dao<License, Integer> ldao = getLicenseDao();
				
				ldao.executeRawNoArgs("CREATE TEMPORARY TABLE `license_backup` (`act_date` VARCHAR , `act_date_long` BIGINT , `product` VARCHAR NOT NULL , `valid` SMALLINT , `id` INTEGER )  ");
				ldao.executeRawNoArgs("INSERT INTO `license_backup` (`act_date`, `product`, `valid`, `id`) SELECT `act_date`,`product`,`valid`,`id` FROM `license`");
				ldao.executeRawNoArgs("UPDATE `license_backup` SET `act_date_long` = (strftime('%s', `act_date`) * 1000)");
				ldao.executeRawNoArgs("DROP TABLE `license`");
				ldao.executeRawNoArgs("CREATE TABLE `license` (`act_date` BIGINT , `product` VARCHAR NOT NULL , `valid` SMALLINT , `id` INTEGER PRIMARY KEY AUTOINCREMENT )  ");
				ldao.executeRawNoArgs("INSERT INTO `license` (`act_date`, `product`, `valid`, `id`) SELECT `act_date_long`, `product`, `valid`, `id` FROM `license_backup`");
				ldao.executeRawNoArgs("DROP TABLE `license_backup`");
				
				// settings
				Dao<Setting, Integer> sDao = getSettingsDao();
				
				sDao.executeRawNoArgs("CREATE TEMPORARY TABLE `settings_backup` (`install_date` VARCHAR , `install_date_long` BIGINT , `dbver` INTEGER , `appver` INTEGER , `id` INTEGER )   ");
				sDao.executeRawNoArgs("INSERT INTO `settings_backup` (`install_date`, `dbver`, `appver`, `id`) SELECT `install_date`,`dbver`,`appver`,`id` FROM `settings`");
				sDao.executeRawNoArgs("UPDATE `settings_backup` SET `install_date_long` = (strftime('%s', `install_date`) * 1000)");
				sDao.executeRawNoArgs("DROP TABLE `settings`");
				// install_date is NOT NULL in the new table, so a date that strftime could not
				// parse makes this INSERT fail and the whole date transaction roll back; the same
				// holds for workouts.date below.
				sDao.executeRawNoArgs("CREATE TABLE `settings` (`install_date` BIGINT NOT NULL , `dbver` INTEGER , `appver` INTEGER , `id` INTEGER PRIMARY KEY AUTOINCREMENT )  ");
				sDao.executeRawNoArgs("INSERT INTO `settings` (`install_date`, `dbver`, `appver`, `id`) SELECT `install_date_long`, `dbver`, `appver`, `id` FROM `settings_backup`");
				sDao.executeRawNoArgs("DROP TABLE `settings_backup`");
				
				// workouts
				Dao<Workout, Integer> wDao = getWorkoutDao();
				
				wDao.executeRawNoArgs("CREATE TEMPORARY TABLE `workouts_backup` (`end_date` VARCHAR , `end_date_long` BIGINT , `date` VARCHAR , `date_long` BIGINT, `name` VARCHAR NOT NULL , `notes` VARCHAR , `routine_id` INTEGER , `id` INTEGER )   ");
				wDao.executeRawNoArgs("INSERT INTO `workouts_backup` (`end_date`, `date`, `name`, `notes`, `routine_id`, `id`) SELECT `end_date`, `date`, `name`, `notes`, `routine_id`, `id` FROM `workouts`");
				// Unfinished workouts keep a NULL end date, which other queries in this class use
				// to tell unfinished workouts from finished ones.
				wDao.executeRawNoArgs("UPDATE `workouts_backup` SET `end_date_long` = (strftime('%s', `end_date`) * 1000) WHERE `end_date` IS NOT NULL");
				wDao.executeRawNoArgs("UPDATE `workouts_backup` SET `date_long` = (strftime('%s', `date`) * 1000)");
				wDao.executeRawNoArgs("DROP TABLE `workouts`");
				wDao.executeRawNoArgs("CREATE TABLE `workouts` (`end_date` BIGINT , `date` BIGINT NOT NULL , `name` VARCHAR NOT NULL , `notes` VARCHAR , `routine_id` INTEGER , `id` INTEGER PRIMARY KEY AUTOINCREMENT )  ");
				wDao.executeRawNoArgs("INSERT INTO `workouts` (`end_date`, `date`, `name`, `notes`, `routine_id`, `id`) SELECT `end_date_long`, `date_long`, `name`, `notes`, `routine_id`, `id` FROM `workouts_backup`");
				wDao.executeRawNoArgs("DROP TABLE `workouts_backup`");
				
				return null;
			}				
		});
		
		// special unit types
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

			// Second part: special unit types. Adds a link column to measure units, fills the new
			// special_unittypes table, and converts existing time measures so their values are
			// stored in milliseconds.
			@Override
			public Void call() throws Exception {
				getMeasureUnitsDao().executeRawNoArgs("ALTER TABLE `measure_units` ADD COLUMN `special_unittype_id` INTEGER");
				
				getSpecialUnitTypeDao().executeRawNoArgs("CREATE TABLE `special_unittypes` (`name` VARCHAR , `id` INTEGER PRIMARY KEY AUTOINCREMENT , `type` INTEGER NOT NULL )  ");
				
				// populate list of special unit types
				String[] sputa = context.getResources().getStringArray(R.array.special_unittypes);
				// Names and type codes come from two parallel arrays read by index, so they must
				// have the same length; the code at index 0 is the one treated below as the time
				// type.
				String[] sputids = context.getResources().getStringArray(R.array.special_unittypes_ids);
				for(int i = 0; i < sputa.length; i++) {
					String name = sputa[i];
					String id = sputids[i];
					getSpecialUnitTypeDao().executeRaw("INSERT INTO `special_unittypes` (`name`, `type`) VALUES (?, ?)", name, id);
				}
				
				// upgrade existing time measures
				// first, find ID of the time units special unit type
				GenericRawResults<String[]> specialUnittypesResults = getUnitTypeDao().queryRaw("SELECT DISTINCT `id` FROM `special_unittypes` WHERE `type` = ?", sputids[0]);
				// If no special type with the first code exists, sut is null, parsing its first
				// column throws and this transaction rolls back, ending the upgrade.
				String[] sut = specialUnittypesResults.getFirstResult();
				specialUnittypesResults.close();

				// Id of the time special type; converted measure units and the fallback unit
				// created below point to it.
				final int timeSpecialUnitTypeId = Integer.parseInt(sut[0]);
				
				// scan through special units, find all of the units with existing time measurements and update them
				String[] time_units = context.getResources().getStringArray(R.array.time_measuresunit_descs);
				// The long and short time unit names are paired by index, and the index also picks
				// the multiplier below, so the array order must match the cases of the switch.
				String[] time_units_short = context.getResources().getStringArray(R.array.time_measuresunit_shortdescs);
				int totalCount = 0;
				for(int i = 0; i < time_units.length; i++) {
					String desc = time_units[i];
					String short_desc = time_units_short[i];
					
					// get unit ID's for this type
					GenericRawResults<String[]> ids = getExerciseSetDao().queryRaw("SELECT `id` FROM `measure_units` WHERE `unit_id` IN (SELECT DISTINCT `id` FROM `unit_types` WHERE (`desc`=? COLLATE LOCALIZED) AND (`short_desc`=? COLLATE LOCALIZED))", desc, short_desc);
					// Finds measure units whose unit type has both this long and this short name;
					// COLLATE LOCALIZED is the Android collation for locale-aware comparison. All
					// ids are read before the cursor is closed.
					List<Integer> idLIst = new ArrayList<Integer>();
					for(String[] id : ids) {
						idLIst.add(Integer.parseInt(id[0]));
					}
					ids.close();
					
					// Only unit names that some measure unit uses are converted; the others are
					// skipped.
					if(idLIst.size() > 0) {
						// if we have some of such rows, upgrade them
						// find out multiplier, depending on measures
						long multiplier = 1;
						
						// Factor that turns a stored value into milliseconds, for example a
						// minutes value of 2.5 times 60000 gives 150000. An index past 2 keeps the
						// factor 1, so such values stay as they are.
						switch(i) {
						case 0: // hours
							multiplier = 1000 * 3600;
							break;
						case 1: // minutes
							multiplier = 1000 * 60;
							break;
						case 2: // seconds
							multiplier = 1000;
							break;
						} // NOP for msec
						
						// transform array of ints into array of string
						StringBuilder sb = new StringBuilder();
						// Builds a comma-separated id list for the IN clauses, for example ids 4
						// and 9 give "4,9"; the ids were parsed as integers above, so the list
						// holds only digits and commas.
						for(int j = 0; j < idLIst.size(); j++) {
							Integer it = idLIst.get(j);
							sb.append(String.valueOf(it));
							if(j + 1 < idLIst.size()) { // delim
								sb.append(",");
							}
						}
						
						String measures = sb.toString();

						Log.d(TAG, "Upgrading time measure "+desc+"/"+short_desc+". Multiplier = "+multiplier+", iter = "+i+", measures = "+measures);
						
						// Moves these measure units from the plain unit type to the time special
						// type; clearing unit_id means they no longer join to a row of unit_types.
						getMeasureUnitsDao().executeRaw("UPDATE `measure_units` SET `special_unittype_id`=?, `unit_id`=NULL WHERE `id` IN ("+measures+")", String.valueOf(timeSpecialUnitTypeId));
						// update all exercise sets with such measure IDs, multiplying all their values by multiplier
						int upd = getExerciseSetDao()
									.executeRaw(
											"UPDATE `exercise_sets` SET `value`=CAST(CAST(`value` AS REAL) * ? AS REAL) WHERE `measure_id` IN ("+measures+")", 
											String.valueOf(multiplier));
						// upd is the number of exercise_sets rows whose value was multiplied; the
						// CAST to REAL turns text values into numbers before the multiplication.
						totalCount += upd;
					}
				}
				
				Log.d(TAG, "upgradeTo9: time unit rows updated "+totalCount);
				
				// create initial measure unit for time if there was none
				if(totalCount == 0) {
					// totalCount counts converted sets, not measure units, so this fallback also
					// runs when time measures exist but have no sets. It inserts one time measure
					// named after the second entry of the measures array.
					String[] commonMeasures = context.getResources().getStringArray(R.array.measures);
					getMeasureUnitsDao().executeRaw("INSERT INTO `measure_units` (`unit`, `special_unittype_id`, `deleted`) VALUES (?, ?, 0)", commonMeasures[1], String.valueOf(timeSpecialUnitTypeId));
				}
								
				return null;
			}				
		});
	}
	
	/**
	 * Shifts every date stored by version 9 from local wall-clock time to UTC by subtracting the
	 * device's current zone offset.
	 */
	private void upgradeToVersion10(ConnectionSource connectionSource) throws Exception {
		log("Upgrading to 10");

		// get timezone; set everything to UTC
		Calendar c = Calendar.getInstance();
		// Zone offset plus the daylight-saving offset in effect now, in milliseconds; for a zone
		// two hours ahead of UTC this is 7200000. The same value is applied to every row, whatever
		// that row's own date.
		final long timeZoneOffset = (c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)); // milisec
		Log.d(TAG, "upgradeToVersion10(), time zone offset "+timeZoneOffset);		
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				
				Dao<BodyMeasuresDay, Integer> bmdDao = getBodyMeasuresDayDao();
				// Only values ending in three zeros, meaning whole seconds as produced by the
				// strftime conversion, are shifted; a value with non-zero milliseconds is left
				// alone. For example 86400000 with an offset of 7200000 becomes 79200000.
				int modified = bmdDao.executeRaw("UPDATE `body_measure_days` SET `date` = `date` - ? WHERE substr(CAST(`date` AS TEXT), -3) = '000'", String.valueOf(timeZoneOffset));
				Log.d(TAG, "upgrade to 10: Body measure days modified "+modified);
				
				// licence stuff
				Dao<License, Integer> lDao = getLicenseDao();
				modified = lDao.executeRaw("UPDATE `license` SET `act_date` = `act_date` - ? WHERE substr(CAST(`act_date` AS TEXT), -3) = '000'", String.valueOf(timeZoneOffset));
				Log.d(TAG, "upgrade to 10: license modified "+modified);
				
				Dao<Setting, Integer> sDao = getSettingsDao();
				modified = sDao.executeRaw("UPDATE `settings` SET `install_date` = `install_date` - ? WHERE substr(CAST(`install_date` AS TEXT), -3) = '000'", String.valueOf(timeZoneOffset));
				Log.d(TAG, "upgrade to 10: settings modified "+modified);
				
				Dao<Workout, Integer> wDao = getWorkoutDao();
				// A NULL end date casts to NULL, the comparison is not true, and unfinished
				// workouts are not touched.
				modified = wDao.executeRaw("UPDATE `workouts` SET `end_date` = `end_date` - ? WHERE substr(CAST(`end_date` AS TEXT), -3) = '000'", String.valueOf(timeZoneOffset));
				Log.d(TAG, "upgrade to 10: workouts end date modified "+modified);
				
				modified = wDao.executeRaw("UPDATE `workouts` SET `date` = `date` - ? WHERE substr(CAST(`date` AS TEXT), -3) = '000'", String.valueOf(timeZoneOffset));
				Log.d(TAG, "upgrade to 10: workouts start date modified "+modified);
				
				return null;
			}				
		});
	}

	/**
	 * Adds a free-text description column both to exercises and to each workout's copy of an
	 * exercise, left NULL for existing rows.
	 */
	private void upgradeToVersion11(ConnectionSource connectionSource) throws Exception {
		log("Upgrading to 11");
		Log.d(TAG, "upgradeToVersion11()");
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				
				Dao<Exercise, Integer> exDao = getExerciseDao();
				exDao.executeRawNoArgs("ALTER TABLE `exercises` ADD COLUMN `description` VARCHAR");

				Dao<WorkoutExerciseJoin, Integer> weDao = getWorkoutExerciseJoinDao();
				weDao.executeRawNoArgs("ALTER TABLE `workout_exercise_join` ADD COLUMN `description` VARCHAR");
				
				return null;
			}				
		});
	}
	
	/**
	 * Creates the goals table with a notes column and a generated id.
	 */
	private void upgradeToVersion12(ConnectionSource connectionSource) throws Exception {
		log("Upgrading to 12");
		Log.d(TAG, "upgradeToVersion12()");
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				
				Dao<Goals, Integer> glDao = getGoals();
				glDao.executeRawNoArgs("CREATE TABLE `goals` (`notes` VARCHAR , `id` INTEGER PRIMARY KEY AUTOINCREMENT)");
				
				return null;
			}				
		});
	}
	
	/**
	 * Adds the superset flag to both join tables; existing rows get NULL, which readers such as
	 * getExercisesForRoutine treat as not set.
	 */
	private void upgradeToVersion13(ConnectionSource connectionSource) throws Exception {
		log("Upgrading to 13");
		Log.d(TAG, "upgradeToVersion13()");
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				
				getRoutineExerciseJoinDao().executeRawNoArgs("ALTER TABLE `routine_exercise_join` ADD COLUMN `super_set` SMALLINT");
				getWorkoutExerciseJoinDao().executeRawNoArgs("ALTER TABLE `workout_exercise_join` ADD COLUMN `super_set` SMALLINT");
				
				return null;
			}				
		});
	}
	
	/**
	 * Debug logging under this class's tag.
	 */
	private void log(String string) {
		Log.d(TAG, string);
	}

	/**
	 * Only drops the cached DAO references; the helper and its connection stay open, and any
	 * getter called later fetches the DAO again.
	 */
	@Override
	public void dispose() {
		exerciseDao = null;
		exerciseMeasureJoinDao = null;
		measureUnitsDao = null;
		unitTypeDao = null;
		
		exerciseDao = null;
		measureUnitsDao = null;
		unitTypeDao = null;
		exerciseMeasureJoinDao = null;
		exerciseResultDao = null;
		workoutDao = null;
		workoutExerciseJoinDao = null;
		exerciseSetDao = null;
		settingsDao = null;
		exerciseGroupsDao = null;
		licenseDao = null;

		routineDao = null;
		bodyMeasureDao = null;
		bodyMeasuresDay = null;
		bodyMeasureValueDao = null;
		routineExercisJoinDao = null;
		specialUnitTypeDao = null;
	}

	/**
	 * Inserts the result and then each of its sets in one transaction, so a failure while writing
	 * a set also removes the result. Returns the passed object, with the id ORMLite assigned on
	 * create, or null on failure.
	 */
	public ExerciseResult createExerciseResult(final ExerciseResult exerciseResult) {
		ExerciseResult result = null;
		try {
			result = TransactionManager
					.callInTransaction(connectionSource,
							new Callable<ExerciseResult>() {

								@Override
								public ExerciseResult call() throws Exception {
									Dao<ExerciseResult, Integer> dao = getExerciseResultDao();
									dao.create(exerciseResult);
									
									// create all of the sets of this result
									Dao<ExerciseSet, Integer> setDao = getExerciseSetDao();
									// getSets() must return a collection; a null here throws, the
									// transaction rolls back and the method returns null.
									for(ExerciseSet set : exerciseResult.getSets())
										setDao.create(set);
									
									return exerciseResult;
								}
							});
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error adding ExerciseResult", e);
		}

		return result;
	}

	/**
	 * Inserts the workout and one join row per exercise in one transaction, so either the workout
	 * and all its exercise links are stored or none. Returns the passed object or null on failure.
	 */
	public Workout createWorkout(final Workout workout) {
		Workout result = null;
		
		try {
			result = TransactionManager
					.callInTransaction(connectionSource,
							new Callable<Workout>() {

								@Override
								public Workout call() throws Exception {
									Dao<Workout, Integer> dao = getWorkoutDao();
									dao.create(workout);

									// create all of workout exercise joins
									Dao<WorkoutExerciseJoin, Integer> weJoinDao = getWorkoutExerciseJoinDao();
									Collection<Exercise> exercises = workout.getExercises();
									if(exercises != null) {
										// o is the fallback position used only for exercises whose
										// order is -1; for orders -1, 5, -1 the join rows get 0, 5
										// and 1, because o advances only when it is used.
										int o = 0;
										for(Exercise exercise : workout.getExercises()) {
											WorkoutExerciseJoin wej = new WorkoutExerciseJoin();
											wej.setExercise(exercise);
											wej.setWorkout(workout);
                                            // The superset flag is copied from the exercise object
                                            // onto the join row, since the flag belongs to the
                                            // exercise within this workout.
                                            wej.setSuperSet(exercise.isSuperSet());
											if(exercise.getOrder() != -1) // position stuff
												wej.setOrder(exercise.getOrder());
											else
												wej.setOrder(o++);
											weJoinDao.create(wej);
										}										
									}
									
									return workout;
								}
							});
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error adding workout", e);
		}

		return result;
	}

    /**
     * Non-deleted exercises sorted by name. Like most list methods here, the result is copied into
     * a CopyOnWriteArrayList, which lets callers iterate it while other code adds or removes
     * entries; null is returned on error.
     */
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
     * Body measure days, newest first; -1 for offset or limit leaves that clause out. With offset
     * 20 and limit 10 the caller gets the 21st to 30th newest days.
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

    /**
     * Every stored body measure value, unsorted and unfiltered.
     */
    public List<BodyMeasureValue> getAllBodyMeasureValues() {
        List<BodyMeasureValue> bodyMeasureValues;
        try {
            Dao<BodyMeasureValue, Integer> bodyMeasureValuesDao = getBodyMeasureValueDao();
            List<BodyMeasureValue> exercisesList = bodyMeasureValuesDao.queryForAll();
            bodyMeasureValues = new CopyOnWriteArrayList<>(exercisesList);
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Cannot fetch all body measure joins", e);
            bodyMeasureValues = null;
        }
        return bodyMeasureValues;
    }

    /**
     * Finds the non-deleted routine used by the most workouts, ties broken by name; HAVING drops
     * routines with no workouts, so null means no routine has been used yet. The returned Routine
     * carries only id, name and a false deleted flag.
     */
    public Routine getFavoriteRoutine() {
        Log.d(TAG, "getFavoriteRoutine()");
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
                // The query is limited to one row, so the loop builds at most one routine and
                // stops.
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
     * Two-step query: the inner builder selects the measure ids linked to the exercise in the join
     * table, and the outer one loads those measure units, optionally only non-deleted ones, sorted
     * by unit name. Returns null on error.
     */
    public List<MeasureUnit> getMeasuresForExercise(Exercise arg, boolean onlyActive) {
        List<MeasureUnit> measures = null;
        try {
            Log.d(TAG, "getMeasuresForExercise(" + arg.getName() + ", " + onlyActive + ")");
            Dao<ExerciseMeasureJoin, Integer> exerciseMeasureDao = getExerciseMeasureJoinDao();
            QueryBuilder<ExerciseMeasureJoin, Integer> exerciseMeasure = exerciseMeasureDao.queryBuilder();
            exerciseMeasure.selectColumns("measure_id");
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
     * Returns the join rows of the exercise with only the selected measure_id column filled in, so
     * callers should read no other field from them.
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
     * Reverse lookup: exercises linked to a measure unit, sorted by name and including deleted
     * ones. Unlike most methods here it lets exceptions reach the caller.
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

    /**
     * Loads the exercises of a workout in their saved order through raw SQL, adding the
     * per-workout notes and superset flag from the join row. Result columns by index: 0 id, 1
     * name, 2 deleted, 3 rest_time, 4 exercise description, 5 ordr, 6 join description, 7
     * super_set.
     */
    public List<Exercise> getExercisesForWorkout(Workout arg, boolean onlyActive) {
        List<Exercise> exercises = null;
        GenericRawResults<String[]> genericResults = null;
        try {
            Log.d(TAG, "getExercisesForWorkout(" + arg.getName() + ", " + onlyActive + ")");
            Dao<Exercise, Integer> exercisesDao = getExerciseDao();
            String query = "select exercises.id,exercises.name,exercises.deleted,exercises.rest_time,exercises.description," +
                    "workout_exercise_join.ordr ," +
                    "workout_exercise_join.description ," +
                    "workout_exercise_join.super_set " +
                    "from exercises " +
                    "left join workout_exercise_join on (workout_exercise_join.exercise_id = exercises.id) " +
                    "where (workout_exercise_join.workout_id = " + arg.getId() + ") ";
            // With onlyActive, exercises marked deleted after being added to the workout are left
            // out.
            if (onlyActive) {
                query += "and (exercises.deleted = 0) ";
            }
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
                        // parseInt of a NULL deleted column throws, and the whole method then
                        // returns null instead of a partial list.
                        exercise.setDeleted(Integer.parseInt(f[2]) == 1);
                        if (f[3] != null) {
                            exercise.setRestTime(Integer.parseInt(f[3]));
                        }
                        exercise.setDescription(f[4]);
                        // Column 5 (ordr) only drives the ORDER BY and is not copied; column 6 is
                        // the description stored on the join row for this workout.
                        exercise.setWorkoutNotes(f[6]);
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

    /**
     * Includes exercises that were later marked deleted.
     */
    public List<Exercise> getExercisesForWorkout(Workout arg) {
        return getExercisesForWorkout(arg, false);
    }

    /**
     * Writes every field of the measure unit to its row by id in a transaction; returns the same
     * object or null on failure.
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
     * Returns this exercise's results from the most recent earlier finished workout that contains
     * it, restricted to the same routine when the workout has one. Three nested builders form one
     * SQL statement; an empty list means there is no such workout, null means an error.
     */
    public List<ExerciseResult> getExerciseResultsFromPrevWorkout(Workout workout, Exercise exercise)  {
        Log.d(TAG, "getExerciseResultsFromPrevWorkout(workout=" + workout.getId() + ", exercise=" + exercise.getId() + ")");
        List<ExerciseResult> exerciseResults = null;
        try {
            Dao<WorkoutExerciseJoin, Integer> wes = getWorkoutExerciseJoinDao();
            QueryBuilder<WorkoutExerciseJoin, Integer> weBuilder = wes.queryBuilder();
            // Innermost subquery: ids of every workout that has this exercise.
            weBuilder.selectColumns("workout_id")
                    .where()
                        .eq("exercise_id", new SelectArg(exercise.getId()));

            Dao<Workout, Integer> workoutDao = getWorkoutDao();
            QueryBuilder<Workout, Integer> wqbuilder = workoutDao.queryBuilder();
            Where<Workout, Integer> wWhere = wqbuilder.selectColumns("id").where();
            // Middle subquery: finished workouts that started strictly before this one and contain
            // the exercise; ordered newest first and limited to one, it yields a single workout
            // id.
            wWhere
                    .lt("date", new SelectArg(workout.getStartDate()))
                    .and()
                    .isNotNull("end_date")
                    .and()
                    .in("id", weBuilder);
            if (workout.getRoutine() != null) {
                wWhere.and().eq("routine_id", new SelectArg(workout.getRoutine().getId()));
            }
            wqbuilder.orderBy("date", false);
            wqbuilder.limit(1L);

            Dao<ExerciseResult, Integer> erDao = getExerciseResultDao();
            QueryBuilder<ExerciseResult, Integer> erBuilder = erDao.queryBuilder();
            Where<ExerciseResult, Integer> erWhere = erBuilder.where();
            // Outer query: results of this exercise within that one workout.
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

    /**
     * Results of one exercise in one workout, matched on both ids.
     */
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

    /**
     * All results of a workout, for every exercise in it.
     */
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

    /**
     * Excludes measure units marked deleted.
     */
    public List<MeasureUnit> getAllMeasureUnits() {
        return getAllMeasureUnits(false);
    }

    /**
     * editMode true returns deleted units as well, for screens that edit the list; both variants
     * sort by unit name.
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

    /**
     * Non-deleted unit types sorted by their description.
     */
    public List<UnitType> getAllUnitTypes() {
        List<UnitType> unitTypes;
        try {
            Log.d(TAG, "getAllUnitTypes()");
            Dao<UnitType, Integer> genericDao = getUnitTypeDao();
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
     * Special unit types have no deleted filter; they are sorted by name.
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
     * Inserts the measure unit in a transaction; ORMLite sets the generated id on the passed
     * object, which is returned, or null on failure.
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
     * Returns an Exercise holding only the highest id, or null when the table is empty or the
     * query fails; deleted rows count too.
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
     * Returns a Workout holding only the highest id, finished or not, or null when there are none.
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
     * Inserts the unit type in a transaction and returns it with its generated id, or null on
     * failure.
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
     * Writes every field of the unit type by id; returns it or null on failure.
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

    /**
     * Writes every field of the body measure by id; returns it or null on failure.
     */
    public BodyMeasure updateBodyMeasure(final BodyMeasure bodyMeasure) {
        try {

            Log.d(TAG, "updateBodyMeasure(" + bodyMeasure.getName() + ")" );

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
            return null;
        }
    }


    /**
     * Performs a row update, not a removal: the row stays, and whatever the caller changed on the
     * object, such as its deleted flag, is what gets saved.
     */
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

    /**
     * Removes the measure's values first and then the measure, in one transaction so a failure
     * keeps both. Returns true only when the measure row itself was deleted.
     */
    public boolean deleteBodyMeasure(final BodyMeasure bodyMeasure) {
        try {

            Log.d(TAG, "deleteBodyMeasure(" + bodyMeasure.getName() + ")" );

            return TransactionManager.callInTransaction(connectionSource, new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {

                    Dao<BodyMeasure, Integer> bodyMeasureDao = getBodyMeasureDao();
                    Dao<BodyMeasureValue, Integer> bodyMeasureValueDao = getBodyMeasureValueDao();

                    DeleteBuilder<BodyMeasureValue, Integer> bdb = bodyMeasureValueDao.deleteBuilder();
                    bdb.where().eq("body_measure", new SelectArg(bodyMeasure));
                    bdb.delete();

                    int deleteStatus = bodyMeasureDao.delete(bodyMeasure);

                    return deleteStatus > 0;
                }
            });
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error deleteBodyMeasure", e);
            return false;
        }
    }

    /**
     * Inserts the exercise and one join row per measure unit in one transaction; getMeasureUnits()
     * must not be null, or the loop throws, everything rolls back and null is returned.
     */
    public Exercise createExercise(final Exercise exercise) {
        try {

            Log.d(TAG, "createExercise(" + exercise.getName() + ")" );

            return TransactionManager.callInTransaction(connectionSource, new Callable<Exercise>() {
                @Override
                public Exercise call() throws Exception {

                    Dao<Exercise, Integer> exerciseDao = getExerciseDao();
                    exerciseDao.create(exercise);

                    Dao<ExerciseMeasureJoin, Integer> exerciseMeasureJoinDao = getExerciseMeasureJoinDao();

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
     * Returns null both when no exercise has this id and when the query fails.
     */
    public Exercise getExerciseByID(int exID) {
        try {

            Log.d(TAG, "getExerciseByID(" + exID + ")" );

            Dao<Exercise, Integer> dao = getExerciseDao();
            return dao.queryForId(exID);

        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getting exercise by id", e);
            return null;
        }
    }

    /**
     * Loads the exercises whose ids are in the list, deleted ones included, in no set order.
     */
    public List<Exercise> getExercisesByID(List<Integer> exIDs) {
        try {

            Log.d(TAG, "getExercisesByID" );

            Dao<Exercise, Integer> dao = getExerciseDao();
            QueryBuilder qb = dao.queryBuilder();
            qb.where().in("id", exIDs);
            List<Exercise> exercises = qb.query();

            return new CopyOnWriteArrayList<Exercise>(exercises);

        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getting exercises by id", e);
            return null;
        }
    }


    /**
     * Saves the exercise and replaces its measure links: all old join rows are deleted and new
     * ones created from getMeasureUnits(). Both steps share one transaction, so a failure restores
     * the previous links.
     */
    public Exercise updateExercise(final Exercise exercise) {
        try {

            Log.d(TAG, "updateExercise(" + exercise.getName() + ")" );

            return TransactionManager.callInTransaction(connectionSource, new Callable<Exercise>() {
                @Override
                public Exercise call() throws Exception {


                    Dao<Exercise, Integer> exerciseDao = getExerciseDao();
                    exerciseDao.update(exercise);

                    Dao<ExerciseMeasureJoin, Integer> exerciseMeasureJoinDao = getExerciseMeasureJoinDao();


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


    /**
     * Performs a row update, not a removal; marking the exercise deleted is done by the caller on
     * the object, and its join rows and results are left untouched.
     */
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

    /**
     * -1 means no limit.
     */
    public List<Workout> getAllWorkouts() {
        return getAllWorkouts(-1);
    }

    /**
     * Finished workouts, newest first; any limit from 0 up is applied, so a limit of 0 returns an
     * empty list.
     */
    public List<Workout>getAllWorkouts(long limit) {
        try {

            Log.d(TAG, "getAllWorkouts(" + limit + ")" );

            Dao<Workout, Integer> dao = getWorkoutDao();
            QueryBuilder qb = dao.queryBuilder();
            qb.where().isNotNull("end_date");
            if (limit > -1) qb.limit(limit);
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
     * Counts finished workouts that started at or after now minus daysBack calendar days; with
     * daysBack 7 the bound is the same clock time seven days ago. Returns -1 on error.
     */
    public int getWorkoutsCount(int daysBack) {

        Log.d(TAG, "getAllWorkouts(daysBack=" + daysBack );

        try {

            Dao<Workout, Integer> dao = getWorkoutDao();
            Calendar currentDate = Calendar.getInstance();
            currentDate.setTime(new Date());
            currentDate.add(Calendar.DATE, -daysBack);
            Date dateBefore = currentDate.getTime();

            QueryBuilder qb = dao.queryBuilder().setCountOf(true);
            Where cond =  qb.where().isNotNull("end_date").and().ge("date", new SelectArg(dateBefore));
            long count = dao.countOf(cond.prepare());
            return (int)count;

        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getting all workouts", e);
            return -1;
        }
    }

    /**
     * Counts every finished workout; returns -1 on error.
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
     * One page of finished workouts, newest first; with fetchRoutines each workout's routine
     * reference is replaced by the full routine row, one query per workout. All reads run in one
     * transaction.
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
                    qb.orderBy("date", false);
                    qb.limit(count);
                    qb.offset(offset);
                    List<Workout> workoutList = qb.query();

                    if (fetchRoutines) {

                        for (Workout workout : workoutList) {
                            if (workout.getRoutine() != null) {
                                // getRoutineByID returns null when the row is missing, so such a
                                // workout ends up with no routine.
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

    /**
     * Loads the workout and then its full routine. An unknown id gives a null workout, the routine
     * check then throws, and the method returns null.
     */
    public Workout getWorkoutByID(int workoutID) {
        try {
            Log.d(TAG, "getWorkoutByID(" + workoutID + ")" );

            Dao<Workout, Integer> dao = getWorkoutDao();
            Workout w = dao.queryForId(workoutID);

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
     * Batch variant: one query loads the workouts newest first, a second loads all their routines
     * at once, and the nested loop attaches each routine to every workout that refers to it.
     * Returns a plain list, or null on error.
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

    /**
     * Writes every field of the workout by id; returns it or null on failure.
     */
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

    /**
     * Latest finished workout that started before this one, from any routine; null when none
     * exists.
     */
    public Workout getPreviousWorkout(Workout workout) {
        try {
            Log.d(TAG, "getPreviousWorkout(), workout id = " + workout.getId());

            Dao<Workout, Integer> dao = getWorkoutDao();
            QueryBuilder qb = dao.queryBuilder();
            qb.where().lt("date", new SelectArg(workout.getStartDate())).and().isNotNull("end_date");
            qb.orderBy("date", false);
            return (Workout)qb.queryForFirst();
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getting previous workout", e);
            return null;
        }
    }


    /**
     * Same as getPreviousWorkout but limited to the workout's routine; a workout without a routine
     * makes getRoutine().getId() throw, and null is returned.
     */
    public Workout getPreviousWorkoutWithRoutine(Workout workout) {
        try {
            Log.d(TAG, "getPreviousWOrkoutForRoutine(), w = " + workout.getId() + ", r = " + workout.getRoutine());

            Dao<Workout, Integer> dao = getWorkoutDao();
            QueryBuilder qb = dao.queryBuilder();
            Where<Workout, Integer> cond = qb.where().lt("date", new SelectArg(workout.getStartDate())).and().isNotNull("end_date").and().eq("routine_id", new SelectArg(workout.getRoutine().getId()));
            qb.orderBy("date", false);
            return (Workout)qb.queryForFirst();
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getPreviousWorkoutForRoutine", e);
            return null;
        }
    }

    /**
     * Deletes the result's sets before the result itself, in one transaction so either both go or
     * neither does.
     */
    public void deleteExerciseResult(final ExerciseResult result) {
        try {
            Log.d(TAG, "deleteExerciseResult(" + result.getId() + ")");

            TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
                @Override
                public Void call() throws Exception {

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
     * Writes every field of the set by id; errors are only reported.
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

    /**
     * Non-deleted exercises sorted by name, minus the ones passed in. For excluded ids 3 and 8 the
     * condition reads id <> 3 AND id <> 8 AND deleted = false; an empty list leaves only the
     * deleted check.
     */
    public List<Exercise> getAllExercisesExcept(List<Exercise> excludes) {
        try {
            Log.d(TAG, "getAllExercisesExcept()");

            Dao<Exercise, Integer> dao = getExerciseDao();

            int[] ids = new int[excludes.size()];
            int index = 0;
            for (Exercise e : excludes) {
                ids[index++] = e.getId();
            }

            QueryBuilder qb = dao.queryBuilder();
            qb.orderBy("name", true);

            Where cond = qb.where();
            for (int i = 0; i < ids.length; i++) {
                cond.ne("id", new SelectArg(ids[i]));
                if (i + 1 < ids.length) cond.and();
            }

            // "and" needs a preceding clause, so only join when ids were added
            if (ids.length > 0) cond.and();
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
     * Updates only the end_date column, so other unsaved changes on the object are not written; a
     * null end date makes the workout count as unfinished again in the queries of this class.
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


    /**
     * Updates start and end date only, leaving the other columns as stored.
     */
    public void updateWorkoutDates(final Workout workout) {
        try {

            Log.d(TAG, "updateWorkoutDates(" + workout.getName() + ")");

            TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
                @Override
                public Void call() throws Exception {

                    Dao<Workout, Integer> wDao = getWorkoutDao();
                    UpdateBuilder<Workout, Integer> ub = wDao.updateBuilder();
                    Where cond = ub.where();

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

	/**
	 * Appends the exercises after the highest existing position: if the largest ordr in the
	 * workout is 4, two new exercises get 5 and 6, and an empty workout starts at 0. The superset
	 * flag is not set on the new rows. Returns false on failure.
	 */
	public boolean addExercisesToWorkout(final Workout workout, final List<Exercise> exercises) {
		boolean added = false;
		try {
			Log.d(TAG, "addExercisesToWorkout(" + workout.getName() + ")");

			final Dao<WorkoutExerciseJoin, Integer> dao = getWorkoutExerciseJoinDao();
			QueryBuilder<WorkoutExerciseJoin, Integer> qBuilder = dao.queryBuilder();
			qBuilder.orderBy("ordr", false);
			qBuilder.limit(1L);
			qBuilder.where().eq("workout_id", new SelectArg(workout.getId()));
			// The highest position is read before the transaction opens; only the inserts below
			// run inside it.
			List<WorkoutExerciseJoin> weJoin = qBuilder.query();
			int order = 0;
			if (weJoin != null && weJoin.size() > 0) {
				order = weJoin.get(0).getOrder() + 1;
			}
			final int finalOrder = order;
			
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
	
  /**
   * Up to limit workouts with no end date, in no set order; null on error.
   */
  public List<Workout> getUnfinishedWorkouts(final long limit) {
    List<Workout> unifnishedWorkouts = null;
    try {
      Log.d(TAG, "getUnfinishedWorkouts(" + limit + ")");

      final Dao<Workout, Integer> dao = getWorkoutDao();
      QueryBuilder<Workout, Integer> queryBuilder = dao.queryBuilder();
      queryBuilder.where().isNull("end_date");
      queryBuilder.limit(limit);
      List<Workout> unf = queryBuilder.query();
      unifnishedWorkouts = new CopyOnWriteArrayList<Workout>(unf);
    } catch (Exception e) {
      ErrorUtil.handleSilentException(e);
      Log.e(TAG, "Error getting unfinished workouts", e);
    }
    return unifnishedWorkouts;
  }

  /**
   * Same query as getUnfinishedWorkouts with a limit of one, but it rethrows any exception, so
   * callers can use it to find out whether the database can be read at all.
   */
  public List<Workout> checkDatabase() throws Exception {
    List<Workout> unifnishedWorkouts = null;
    Log.d(TAG, "checkDatabase()");

    try {
      final Dao<Workout, Integer> dao = getWorkoutDao();
      QueryBuilder<Workout, Integer> queryBuilder = dao.queryBuilder();
      queryBuilder.where().isNull("end_date");
      queryBuilder.limit(1L);// check just only one
      List<Workout> unf = queryBuilder.query();
      unifnishedWorkouts = new CopyOnWriteArrayList<Workout>(unf);
    } catch (Exception e) {
      throw e;
    }
    return unifnishedWorkouts;
  }

  /**
   * Removes an exercise from a workout with everything recorded for it there: its sets, its
   * results and the join row, in that order and in one transaction. Returns false on failure.
   */
  public boolean removeExerciseFromWorkout(final Workout workout, final Exercise exercise) {
    boolean removed = false;
    try {
      Log.d(TAG, "removeExerciseFromWorkout(workout " + workout.getName() + ", exercise " + exercise.getName() + ")");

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
          // The results are loaded with only their id column, which is enough for the delete by id
          // below; erBuilder is then reused unchanged as the subquery for the sets.
          final List<ExerciseResult> exerciseResultsDelete = erBuilder.query();

          // delete the sets of those results
          final Dao<ExerciseSet, Integer> exsDao = getExerciseSetDao();
          final QueryBuilder<ExerciseSet, Integer> setsQueryBuilder = exsDao.queryBuilder();
          setsQueryBuilder.selectColumns("id");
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

  /**
   * Deletes a workout with all its data in one transaction: sets, results, join rows and finally
   * the workout row, so no child row is left pointing at a missing parent.
   */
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

  /**
   * Sets belonging to any of the given results, across all measures; returns a plain list, or null
   * on error.
   */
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
      setsQueryBuilder.where().in("result_id", exerciseResultIds);
      exerciseResultsSet = setsQueryBuilder.query();
    } catch (Exception ex) {
      ErrorUtil.handleSilentException(ex);
      Log.e(TAG, "Error getting all sets for all results for one exercise", ex);
    }
    return exerciseResultsSet;
  }

  /**
   * Sets that belong to one of the given results and also use one of the selected measure units.
   */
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
      setsQueryBuilder.where().in("measure_id", measureIds).and()
          .in("result_id", exerciseResultIds);
      exerciseResultsSet = setsQueryBuilder.query();
    } catch (Exception ex) {
      ErrorUtil.handleSilentException(ex);
      Log.e(TAG, "Error getting all sets for all results for one exercise and one measure", ex);
    }
    return exerciseResultsSet;
  }

  /**
   * queryForSameId reads only the id from the probe object, so an otherwise empty MeasureUnit is
   * enough to look the row up; null when missing.
   */
  public MeasureUnit getMeasureByID(int measureID) {
    MeasureUnit measure = null;
    try {
      Log.d(TAG, "getMeasureByID(measureID=" + measureID + ")");

      final Dao<MeasureUnit, Integer> dao = getMeasureUnitsDao();
      final MeasureUnit measureIdentifier = new MeasureUnit();
      measureIdentifier.setId(measureID);
      measure = dao.queryForSameId(measureIdentifier);
    } catch (Exception e) {
      ErrorUtil.handleSilentException(e);
      Log.e(TAG, "Error getting measure by id", e);
    }
    return measure;
  }

  /**
   * Same probe-object lookup for body measures.
   */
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

  /**
   * Marks the unit type deleted on both the passed object and its row; only the deleted column is
   * written, so the row stays for the measures that still refer to it. The object keeps the flag
   * even if the update fails.
   */
  public UnitType deleteUnitType(final UnitType unitType) {
    UnitType unit = null;
    try {
      Log.d(TAG, "deleteUnitType(" + unitType.getDesc() + ")");

      unit = TransactionManager.callInTransaction(connectionSource, new Callable<UnitType>() {
        public UnitType call() throws Exception {
          final Dao<UnitType, Integer> dao = getUnitTypeDao();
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

  /**
   * Every result of the exercise across all workouts, finished or not.
   */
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

  /**
   * Values of one body measure recorded on days from limit onward and, when limitT is given, up to
   * and including limitT, oldest first. Each value gets a minimal day object holding id and date,
   * and every value shares the passed bodyMeasure instance.
   */
  public List<BodyMeasureValue> getBodyMeasureValues(BodyMeasure bodyMeasure, java.util.Date limit, java.util.Date limitT) {
    List<BodyMeasureValue> measureValue = null;
    GenericRawResults<String[]> rawResults = null;
    try {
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
        // A NULL value column leaves the BigDecimal unset instead of failing.
        if (value != null) {
        	measureBody.setValue(new BigDecimal(value));
        }
        measureBody.setBodyMeasure(bodyMeasure);
        measureDay = new BodyMeasuresDay();
        measureDay.setId(Integer.parseInt(resultArray[1]));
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
   * Same as the ranged variant without date bounds; a value whose day row is missing has a NULL
   * day id, which parseInt rejects, and the method then returns null.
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

	// Helps accessing DB/Table data
    public List<Integer> getLastWorkoutIds(Exercise ex, int count, Date startDate) {
        List<Integer> resultsWorkoutId = null;

        GenericRawResults<String[]> rawResults = null;

        try {
            Log.d(TAG, "getLastWorkoutIds(exercise=" + ex.getId() + ", workoutsCount=" + count + ", sinceDate = " + startDate + ")");
            Dao<ExerciseResult, Integer> rDao = getExerciseResultDao();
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
                    // Column 1 is the workout id; the result id in column 0 and the date in column
                    // 2 are not used.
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

    /**
     * Same as the variant above with no date bound and no limit.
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

    /**
     * Results of one exercise in workouts starting from limit to limitTo inclusive, oldest first.
     * The bounds are written as quoted text, but because workouts.date is a BIGINT column SQLite
     * compares them as numbers. Each result gets the exercise plus a minimal workout holding only
     * id and start date; sets are not loaded.
     */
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
                    ExerciseResult result = new ExerciseResult();
                    result.setId(Integer.parseInt(resultArray[0]));
                    result.setExercise(ex);
                    Workout w = new Workout();
                    w.setId(Integer.parseInt(resultArray[1]));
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
     * Unlike most list methods this one returns an empty list instead of null on error.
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

    /**
     * Counts all workouts when includeUnfinished is true, otherwise only those with an end date;
     * -1 on error.
     */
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
            total = (int) workoutDao.countOf(queryBuilder.prepare());
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error requesting total workouts", e);
            total = -1;
        }
        return total;
    }

    /**
     * Counts body measure days; -1 on error.
     */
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

    /**
     * Popularity counts join rows, meaning how many workouts include the exercise, not how many
     * results were recorded. The returned Exercise has only id, name, rest time and a false
     * deleted flag; null when no exercise has been used.
     */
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
                for (String[] resultArray : queryResults) {
                    ex = new Exercise();
                    ex.setId(Integer.parseInt(resultArray[0]));
                    ex.setName(resultArray[1]);
                    if (resultArray[2] != null) {
                        ex.setRestTime(Integer.parseInt(resultArray[2]));
                    }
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
     * Id of the workout with the earliest start date, finished or not; -1 when there are no
     * workouts or on error.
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

    /**
     * Finished workout with the latest start date; null when there is none.
     */
    public Workout getLatestWorkout() {
        Workout workout = null;
        try {
            Log.d(TAG, "getLatestWorkout()");
            Dao<Workout, Integer> wDao = getWorkoutDao();
            QueryBuilder<Workout, Integer> qb = wDao.queryBuilder();
            qb.limit(1L);
            qb.orderBy("date", false);
            qb.where().isNotNull("end_date");
            workout = qb.queryForFirst();
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "error getting latest workout", e);
        }
        return workout;
    }

    /**
     * Returns the first row of the settings table as read, with no ORDER BY; null when the table
     * is empty or on error.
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
     * Inserts a settings row in a transaction; errors are only reported.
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

    /**
     * Writes every field of the settings row by id; errors are only reported.
     */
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
     * Moves one exercise within a workout from oldOrder to newOrder and shifts the ones in
     * between. Moving from 1 to 3 lowers positions 2 and 3 to 1 and 2; moving from 3 to 1 raises 1
     * and 2 to 2 and 3. When both orders are equal, the range from newOrder to oldOrder-1 is empty
     * and only the moved row is rewritten. Both updates share one transaction.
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
                    int rowsChanged = updateBuilder.update();

                    // A fresh builder is needed because the first one still carries its own SET
                    // and WHERE parts.
                    updateBuilder = workOutExJoin.updateBuilder();

                    updateBuilder.updateColumnValue("ordr", new SelectArg(newOrder))
                            .where()
                            .eq("workout_id", new SelectArg(workout.getId()))
                            .and()
                            .eq("exercise_id", new SelectArg(exercise.getId()));

                    int rowsChanged2 = updateBuilder.update();

                    Log.d(TAG, "changeExerciseOrder() rowsChanged1 = " + rowsChanged + ", rowsChanged2 = " + rowsChanged2);

                    return true;
                }
            });

        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error changeExerciseOrder", e);
        }
        return result;
    }

    /**
     * Loads the sets of an exercise within a workout with only id and measure_id filled in, using
     * the result ids as a subquery.
     */
    public List<ExerciseSet> getAllExerciseSetsForWorkoutExercise(Workout workout, Exercise exercise) {
        List<ExerciseSet> resultsList = null;

        try {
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
     * Single-workout wrapper; returns null on error.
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

    /**
     * Results of the workouts for every exercise, with their sets attached.
     */
    public List<ExerciseResult> getExerciseResultsWithSetsForWorkouts(List<Integer> workouts) {
        return getExerciseResultsWithSetsForWorkouts(workouts, null);
    }

	/**
	 * Loads the matching results, then every set of those results in one query, and attaches the
	 * sets to their results through a map keyed by result id; results with no sets get null
	 * instead of an empty list.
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
			if (exerciseIds != null) {
				where.and().in("exercise_id", exerciseIds);
			}
			results = exerciseResultQueryBuilder.query();

			// reuse the builder as a sub-query selecting only result ids
			exerciseResultQueryBuilder.selectColumns("id");
			Dao<ExerciseSet, Integer> exerciseSetDao = getExerciseSetDao();
			QueryBuilder<ExerciseSet, Integer> exerciseSetQueryBuilder = exerciseSetDao
					.queryBuilder();
			exerciseSetQueryBuilder.where().in("result_id",
					exerciseResultQueryBuilder);
			List<ExerciseSet> sets = exerciseSetQueryBuilder.query();
			// Groups sets by result id; sets of results 5, 5 and 7 give 5 -> [a, b] and 7 -> [c].
			Map<Integer, List<ExerciseSet>> map = new HashMap<Integer, List<ExerciseSet>>();
			for (ExerciseSet set : sets) {
				List<ExerciseSet> list = map.get(set.getResult().getId());
				if (list == null) {
					list = new ArrayList<ExerciseSet>();
					map.put(set.getResult().getId(), list);
				}
				list.add(set);
			}
			for (ExerciseResult result : results) {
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
	 * Despite the name it writes every field of the workout, not only the notes column.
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
	 * Inserts the routine and one join row per exercise in one transaction, using the same
	 * ordering rule as createWorkout: an exercise's own order when it is not -1, otherwise a
	 * counter that advances only when used. Returns the routine or null on failure.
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
		return created;
	}

	/**
	 * Non-deleted routines sorted by name; null on error.
	 */
	public List<Routine> getAllRoutines() {
		Log.d(TAG, "getAllRoutines");
		List<Routine> list = null;
		try {
			Dao<Routine, Integer> rDao = getRoutineDao();
			List<Routine> routines = rDao.queryBuilder()
					.orderBy("name", true).where()
					.eq("deleted", false).query();

			list = new CopyOnWriteArrayList<Routine>(routines);
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error getAllRoutines", e);
		}
		return list;
	}

	/**
	 * Non-deleted routines with a workout date each, ordered by that date descending; routines
	 * with no workouts have a NULL date, which SQLite places last in a descending sort, and their
	 * Routine date stays unset.
	 */
	public List<Routine> getAllRoutinesLatestFirst() {
		Log.d(TAG, "getAllRoutinesLatestFirst");
		List<Routine> list = null;
		GenericRawResults<String[]> results = null;
		try {
			Dao<Routine, Integer> dao = getRoutineDao();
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
	 * Returns the same list as getAllRoutines, sorted by name.
	 */
	public List<Routine> getAllRoutinesPopularFirst() {
		Log.d(TAG, "getAllRoutinesPopularFirst");
		return getAllRoutines();
	}

	/**
	 * Marks the routine deleted without removing its row, so workouts that refer to it keep a
	 * valid reference. The flag is set on the object first and set back to false if the update
	 * fails, keeping the object in step with the database.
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
			// If routine is null, the first setDeleted already threw; the inner try keeps this
			// second call from throwing out of the catch block.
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

	/**
	 * Returns null when no routine has this id or on error.
	 */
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

	/**
	 * Includes exercises marked deleted.
	 */
	public List<Exercise> getExercisesForRoutine(final Routine routine) {
		return getExercisesForRoutine(routine, false);
	}

	/**
	 * Loads a routine's exercises in their saved order through raw SQL. Result columns by index: 0
	 * id, 1 name, 2 deleted, 3 rest_time, 4 ordr, 5 super_set; the position only drives the ORDER
	 * BY and descriptions are not loaded.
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
						exercise.setDeleted(Integer.parseInt(row[2]) == 1);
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
	 * Exercise ids of the routine in their saved order; getExercise() holds only the foreign id
	 * here, which is all that is read. Returns null on error.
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
	 * Returns a Routine holding only the highest id, deleted rows included; null when there are
	 * none.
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
	 * Saves the routine and syncs its join rows with getExercises(): each listed exercise gets its
	 * list index as position plus its superset flag, missing rows are created, and rows for
	 * exercises no longer listed are deleted. For old rows {A, B, C} and list [C, A, D], C gets 0,
	 * A gets 1, D is created with 2 and B is removed. Everything runs in one transaction.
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
							// Ids are collected as strings for the notIn clause of the delete
							// below.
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

								// An exercise listed twice hits the same join row both times, so
								// it ends up with the later index.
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
	 * Swaps the positions of two exercises in a routine by exchanging their ordr values, for
	 * example 2 and 5 become 5 and 2. If either exercise has no join row, queryForFirst returns
	 * null, the swap throws, the transaction rolls back and false is returned.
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
	 * Appends the exercise after the highest position in the routine, or at 0 for an empty
	 * routine, reading and inserting in one transaction. The superset flag is not set; errors are
	 * only reported and nothing is returned.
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
	 * Counts every workout linked to the routine, finished or not; -1 on error.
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

			i = (int) dao.countOf(prepare);
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error getWorkoutsCountForRoutine", e);
			i = -1;
		}
		return i;
	}

	/**
	 * Writes only the rest_time column; true when a row with the exercise's id was updated.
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
	 * Licenses whose valid column is true, as a plain list; null on error.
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

	/**
	 * Inserts the body measure and returns it with its generated id, or null on failure.
	 */
	public BodyMeasure createBodyMeasure(final BodyMeasure bodyMeasure) {
		Log.d(TAG, "createBodyMeasure");
		BodyMeasure measure = null;
		try {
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
	 * Every body measure sorted by name; there is no deleted filter.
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

	/**
	 * Inserts the day and then each of its values that holds a number, in one transaction; values
	 * with a null number are skipped rather than stored empty.
	 */
	public BodyMeasuresDay createBodyMeasuresDay(final BodyMeasuresDay day) {
		Log.d(TAG, "createBodyMeasuresDay");
		BodyMeasuresDay out = null;
		try {
			out = TransactionManager.callInTransaction(connectionSource, new Callable<BodyMeasuresDay>() {
				@Override
				public BodyMeasuresDay call() throws Exception {
					Dao<BodyMeasuresDay, Integer> rDao = getBodyMeasuresDayDao();
					rDao.create(day);
					Dao<BodyMeasureValue, Integer> joinDao = getBodyMeasureValueDao();
					List<BodyMeasureValue> bmvList = day.getBodyMeasureValues();
					if (bmvList != null) {
						for (BodyMeasureValue measureValue : bmvList) {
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
	
	/**
	 * The day ids go into a set, so passing the same day twice adds no duplicate to the IN list.
	 */
	public List<BodyMeasureValue> getBodyMeasureValuesForDays(List<BodyMeasuresDay> days) {
		Log.d(TAG, "getBodyMeasureValuesForDays");
		List<BodyMeasureValue> out = null;
		try {
			Dao<BodyMeasureValue, Integer> dao = getBodyMeasureValueDao();
			QueryBuilder<BodyMeasureValue, Integer> queryBuilder = dao.queryBuilder();
			Set<Integer> daysIds = new HashSet<Integer>();
			for (BodyMeasuresDay bodyMeasuresDay : days) {
				daysIds.add(bodyMeasuresDay.getId());
			}
			queryBuilder.where().in("body_measures_day", daysIds);
			out = queryBuilder.query();
			out = new CopyOnWriteArrayList<BodyMeasureValue>(out);
		}
		catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error getBodyMeasureValuesForDays", e);
		}
		return out;
	}

	/**
	 * Highest value per body measure. CAST to number makes the comparison numeric: as text "9"
	 * sorts above "80", as numbers 80 wins. Each result holds only the measure id and the value; a
	 * measure whose values are all NULL yields a NULL maximum, new BigDecimal then throws, and the
	 * method returns null.
	 */
	public List<BodyMeasureValue> getMaxBodyMeasureValues() {
		Log.d(TAG, "getMaxBodyMeasureValues");
		List<BodyMeasureValue> out = null;
		GenericRawResults<String[]> rawResults = null;
		try {
			Dao<BodyMeasureValue, Integer> dao = getBodyMeasureValueDao();
			QueryBuilder<BodyMeasureValue, Integer> queryBuilder = dao.queryBuilder();
			queryBuilder.selectRaw("body_measure","MAX(CAST(value as number))");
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
				Log.e(TAG, "Error getMaxBodyMeasureValues", f);
			}
			Log.e(TAG, "Error getMaxBodyMeasureValues", e);
		}
		
		return out;
	}
	
	/**
	 * Lowest value per body measure, built the same way as getMaxBodyMeasureValues.
	 */
	public List<BodyMeasureValue> getMinBodyMeasureValues() {
		Log.d(TAG, "getMinBodyMeasureValues");
		List<BodyMeasureValue> out = null;
		GenericRawResults<String[]> rawResults = null;
		try {
			Dao<BodyMeasureValue, Integer> dao = getBodyMeasureValueDao();
			QueryBuilder<BodyMeasureValue, Integer> queryBuilder = dao.queryBuilder();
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
	
	/**
	 * First non-deleted unit type whose desc matches the name exactly; null when none.
	 */
	public UnitType getUnitTypeByName(String name) {
		Log.d(TAG, "getUnitTypeByName(" + name + ")");
		UnitType out = null;
		try {
			Dao<UnitType, Integer> dao = getUnitTypeDao();
			QueryBuilder<UnitType, Integer> queryBuilder = dao.queryBuilder();
			queryBuilder.where().eq("deleted", false).and().eq("desc", new SelectArg(name));
			out = queryBuilder.queryForFirst();
		}
		catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error getUnitTypeByName", e);
		}
		return out;
	}
	
	/**
	 * Returns null when no day has this id or on error.
	 */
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
	
	/**
	 * Some day whose date lies between start and end, both ends included; with several matches the
	 * query has no ORDER BY, so which one is returned is not fixed.
	 */
	public BodyMeasuresDay getBodyMeasuresDayBetween(Date start, Date end) {
		Log.d(TAG, "getBodyMeasuresDayBetween(start = " + start + ", end = " + end + ")");
		BodyMeasuresDay out = null;
		try {
			Dao<BodyMeasuresDay, Integer> dao = getBodyMeasuresDayDao();
			QueryBuilder<BodyMeasuresDay, Integer> queryBuilder = dao.queryBuilder();
			queryBuilder.where().between("date", new SelectArg(start), new SelectArg(end)); 
			out = queryBuilder.queryForFirst();
		}
		catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error getBodyMeasuresDayById", e);
		}
		return out;
	}
	
	/**
	 * Writes only the date column of the day.
	 */
	public void updateBodyMeasuresDayDate(final BodyMeasuresDay day) {
		Log.d(TAG, "updateBodyMeasuresDayDate");
		try {
			TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					Dao<BodyMeasuresDay, Integer> dao = getBodyMeasuresDayDao();
					UpdateBuilder<BodyMeasuresDay, Integer> updateBuilder = dao.updateBuilder();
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
	
	/**
	 * createOrUpdate inserts the value when its id is not in the table and updates it otherwise.
	 */
	public void updateBodyMeasureValue(final BodyMeasureValue value) {
		Log.d(TAG, "updateBodyMeasureValue");
		try {
			TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
				
				@Override
				public Void call() throws Exception {
					Dao<BodyMeasureValue, Integer> dao = getBodyMeasureValueDao();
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
	
	/**
	 * Removes the day's values first and then the day, in one transaction; true when the day row
	 * was deleted.
	 */
	public boolean deleteBodyMeasuresDay(final BodyMeasuresDay day) {
		Log.d(TAG, "deleteBodyMeasuresDay");
		boolean out = false;
		try {
			out = TransactionManager.callInTransaction(connectionSource, new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					Dao<BodyMeasureValue, Integer> joinDao = getBodyMeasureValueDao();
					DeleteBuilder<BodyMeasureValue, Integer> del = joinDao.deleteBuilder();
					del.where().eq("body_measures_day", new SelectArg(day.getId()));
					del.delete();
					Dao<BodyMeasuresDay, Integer> dao = getBodyMeasuresDayDao();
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
	
	/**
	 * Latest day strictly before the given date; null when none.
	 */
	public BodyMeasuresDay getBodyMeasuresDayBefore(Date date) {
		Log.d(TAG, "getBodyMeasuresDayBefore " + date);
		BodyMeasuresDay out = null;
		try {
			Dao<BodyMeasuresDay, Integer> dao = getBodyMeasuresDayDao();
			QueryBuilder<BodyMeasuresDay, Integer> queryBuilder = dao.queryBuilder();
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
	
	/**
	 * Day with the latest date; null when there are none.
	 */
	public BodyMeasuresDay getLatestBodyMeasureDay() {
		Log.d(TAG, "getLatestBodyMeasureDay");
		BodyMeasuresDay out = null;
		try {
			Dao<BodyMeasuresDay, Integer> dao = getBodyMeasuresDayDao();
			QueryBuilder<BodyMeasuresDay, Integer> queryBuilder = dao.queryBuilder();
			queryBuilder.limit((long) 1);
			queryBuilder.orderBy("date", false);
			out = queryBuilder.queryForFirst();
		}
		catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error getLatestBodyMeasureDay", e);
		}
		return out;
	}
	
	/**
	 * Returns [max, min] of all set values of an exercise, compared as numbers. An aggregate
	 * without GROUP BY yields one row even when there are no sets, with both columns NULL, and the
	 * list then stays empty; null only on error.
	 */
	public List<BigDecimal> getExerciseMinMax(Exercise exercise) {
		Log.d(TAG, "getExerciseMinMax");
		List<BigDecimal> out = null;
		GenericRawResults<String[]> rawResults = null;
		try {
			Dao<ExerciseSet, Integer> dao = getExerciseSetDao();
			int id = exercise.getId();
			String rawQuery = "select MAX(CAST(exercise_sets.value as number)), MIN(CAST(exercise_sets.value as number)) from exercise_sets left join exercise_results on (exercise_sets.result_id = exercise_results.id) where (exercise_results.exercise_id = "+id+")";
			rawResults = dao.queryRaw(rawQuery);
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
	
	/**
	 * Same [max, min] result for one body measure's values, empty when the measure has no values.
	 */
	public List<BigDecimal> getBodyeasureMinMax(BodyMeasure bodyMeasure) {
		Log.d(TAG, "getBodyeasureMinMax");
		List<BigDecimal> out = null;
		GenericRawResults<String[]> rawResults = null;
		try {
			Dao<BodyMeasureValue, Integer> dao = getBodyMeasureValueDao();
			QueryBuilder<BodyMeasureValue, Integer> queryBuilder = dao.queryBuilder();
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
	
	/**
	 * Writes only the notes column; true when the day's row was updated.
	 */
	public Boolean saveBodyMeasureDayNotes(final BodyMeasuresDay day) {
		Log.d(TAG, "saveBodyMeasureDayNotes");
		Boolean out = false;
		try {
			out = TransactionManager.callInTransaction(connectionSource, new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					Dao<BodyMeasuresDay, Integer> dao = getBodyMeasuresDayDao();
					UpdateBuilder<BodyMeasuresDay, Integer> updateBuilder = dao.updateBuilder();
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
	
	/**
	 * Marks every exercise deleted in one statement with no WHERE clause; rows, results and links
	 * are kept.
	 */
	public void deleteAllExercises() {
		Log.d(TAG, "deleteAllExercises");
		try {
			TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					Dao<Exercise, Integer> dao = getExerciseDao();
					UpdateBuilder<Exercise, Integer> updateBuilder = dao.updateBuilder();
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
	
	/**
	 * Inserts the group in a transaction; errors are only reported.
	 */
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
	
	/**
	 * Groups sorted by name; showDeleted true includes groups marked deleted.
	 */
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
	
	/**
	 * Marks the group deleted and clears the group reference of its exercises in one transaction.
	 * The flag is set on the object first and set back to false if the transaction fails.
	 */
	public boolean deleteExerciseGroup(final ExerciseGroup group) {
		boolean out = false;
		try {
			Log.d(TAG, "deleteExerciseGroup(" + group.getId() + ")");
			group.setDeleted(true);
			out = TransactionManager.callInTransaction(connectionSource, new Callable<Boolean>() {
				@Override
				public Boolean call() throws Exception {
					{
						Dao<ExerciseGroup, Integer> dao = getExerciseGropusDao();
						UpdateBuilder<ExerciseGroup, Integer> updateBuilder = dao.updateBuilder();
						updateBuilder.updateColumnValue("deleted", new SelectArg(group.isDeleted()));
						updateBuilder.where().eq("id", new SelectArg(group.getId()));
						updateBuilder.update();
					}
					{
						// exercises of the deleted group are left without a group
						Dao<Exercise, Integer> dao = getExerciseDao();
						UpdateBuilder<Exercise, Integer> updateBuilder = dao.updateBuilder();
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
			group.setDeleted(false);
			Log.e(TAG, "Error deleteExerciseGroup", e);
		}
		return out;
	}

	/**
	 * Returns null when no group has this id or on error.
	 */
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

	/**
	 * Writes every field of the group by id; false on failure.
	 */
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


	/**
	 * Builds the workout CSV export, one entry per recorded set of a finished workout, skipping
	 * deleted exercises and measure units, sorted by exercise name, group, workout date and result
	 * id. Inner joins drop sets whose result, workout, exercise or measure row is missing; left
	 * joins keep sets without a group, unit type or special type.
	 */
	public List<WorkoutCSVEntry> getWorkoutResultsCSV()
	{
		Log.d(TAG, "getWorkoutResultsCSV()");

		GenericRawResults<String[]> rawResults = null;
		try {
			// The *1.0 forces real division before rounding: 1500 ms gives 1.5 and rounds to 2
			// seconds, where integer division would give 1. The start time is shown in local time,
			// and time() renders the duration as a time of day, so 5400000 ms becomes 01:30:00 and
			// 90000 seconds wraps to 01:00:00.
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
				if(resultArray[5] != null)
				{
					// The stored flag "1" becomes the localized word; any other value, or NULL,
					// gives an empty cell.
					isSuperSet = "1".equals(resultArray[5])?yesWord: "" ;
				}
				// The fifteen columns are passed by position in the SELECT order, with column 5
				// replaced by the superset text.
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

	/**
	 * Builds the body-measure CSV export, one entry per stored value, sorted by day and measure
	 * name; the left joins keep values whose measure or unit type row is missing, with those cells
	 * NULL. The workout DAO only carries the raw query.
	 */
	public List<BodyCSVEntry> getBodyMeasurementResultsCSV()
	{
		Log.d(TAG, "getBodyMeasurementResultsCSV()");

		GenericRawResults<String[]> rawResults = null;
		try {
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

	/**
	 * Writes only the description column, outside any transaction; true when a row was updated.
	 */
	public boolean updateExerciseDescription(Exercise currentExercise)
	{
		boolean success = false;
		try {
			Dao<Exercise, Integer> dao = getExerciseDao();
			UpdateBuilder<Exercise, Integer> updateBuilder = dao.updateBuilder();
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

	/**
	 * Sets the description stored on the exercise's join row for one workout, which
	 * getExercisesForWorkout returns as the workout notes; true when a row matched.
	 */
	public boolean updateExerciseWorkoutNotes(int workoutId, int exerciseId, String newNote)
	{
		boolean success = false;
		Log.d(TAG, "updateExerciseWorkoutNotes (workoutId= "+workoutId+", exerciseId = "+ exerciseId + ", notes ="+ newNote + ")");
		try {
			Dao<WorkoutExerciseJoin, Integer> dao = getWorkoutExerciseJoinDao();
			UpdateBuilder<WorkoutExerciseJoin, Integer> updateBuilder = dao.updateBuilder();
			updateBuilder.updateColumnValue("description", new SelectArg(newNote)).where().eq("exercise_id", new SelectArg(exerciseId)).and().eq("workout_id", new SelectArg(workoutId));
			int updatedRowsCount = updateBuilder.update(); 
			success = updatedRowsCount>0;
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error updateExerciseWorkoutNotes", e);
		}
		return success;
	}

	/**
	 * Join rows of one exercise across the given workouts, carrying the per-workout notes. The ids
	 * are copied into an Object array so they go to the varargs form of in().
	 */
	public List<WorkoutExerciseJoin> getWorkoutExerciseNotes(List<Integer>workoutIds, int exerciseId)
	{
		Log.d(TAG, "getWorkoutExerciseNotes ("+workoutIds+", id = "+ exerciseId + ")");
		List<WorkoutExerciseJoin> ret = null;
		try {
			Dao<WorkoutExerciseJoin, Integer> dao = getWorkoutExerciseJoinDao();

			Object []workoutIdsP =  new Object[workoutIds.size()];
			workoutIdsP = workoutIds.toArray(workoutIdsP);

			QueryBuilder<WorkoutExerciseJoin, Integer> queryBuilder = dao.queryBuilder();
			queryBuilder.where().eq("exercise_id", new SelectArg(exerciseId)).and().in("workout_id", workoutIdsP);
			List<WorkoutExerciseJoin> wejList = queryBuilder.query();
			ret = new CopyOnWriteArrayList<WorkoutExerciseJoin>(wejList);
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error getWorkoutExerciseNotes", e);
		}
		return ret;
	}
	
	/**
	 * Deletes one value by id without a transaction; errors are only reported.
	 */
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
	
	/**
	 * createOrUpdate inserts the goal when its id is not yet stored and otherwise overwrites that
	 * row.
	 */
	public void createGoal(Goals goal)
	{
		Log.d(TAG, "createGoal");
		try {
			Dao<Goals, Integer> dao = getGoals();
			dao.createOrUpdate(goal);
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error createGoal", e);
		}
	}
	
	/**
	 * First goal row as read, with no ordering; null when none or on error.
	 */
	public Goals getGoal()
	{
		try {
			Dao<Goals, Integer> dao = getGoals();
			QueryBuilder<Goals, Integer> queryBuilder = dao.queryBuilder();
			return queryBuilder.queryForFirst();
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error getGoal", e);
		}
		return null;
	}
	
	/**
	 * Counts every exercise result; returns 0 on error, which callers cannot tell from an empty
	 * table.
	 */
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
		return 0;
	}

	/**
	 * Sum of end minus start over all finished workouts, in milliseconds; workouts of 3600000 and
	 * 1800000 give 5400000. With no finished workouts SUM yields NULL and the method returns 0.
	 */
	public long getTotalWorkoutsDuration()
	{
		GenericRawResults<String[]> rawResults = null;
		try{
			Log.d(TAG, "getTotalWorkoutsDuration");
			Dao<Workout, Integer> dao = getWorkoutDao();
			QueryBuilder<Workout, Integer> qb = dao.queryBuilder();
			rawResults = qb.selectRaw("SUM(end_date - date)").where().isNotNull("end_date").queryRaw();
			for (String[] resultArray : rawResults) {
				String firstColumnResult = resultArray[0]; // this will return the long sum
				if(firstColumnResult != null)
				{
					return Long.parseLong(firstColumnResult);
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
	
	
	/**
	 * The inner query collects, for each body measure, its latest day date before the given date;
	 * the outer query keeps values recorded on any of those dates and groups by measure, so each
	 * measure appears at most once. Columns by index: 0 day id, 1 day date, 2 value, 3 measure id,
	 * 4 value id.
	 */
	public List<BodyMeasureValue> getBodyMeasureValuesBefore(Date date)
	{
		GenericRawResults<String[]> rawResults = null;
		try
		{
			Log.d(TAG, "getBodyMeasureValuesForDay(date=" + date.toString() + ")");
			Dao<BodyMeasuresDay, Integer> dao = getBodyMeasuresDayDao();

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
					if(value != null)
					{
						bmv.setValue(new BigDecimal(resultArray[2]));
					}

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
				return new CopyOnWriteArrayList<BodyMeasureValue>(resultsArray);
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
				Log.e(TAG, "Error getBodyMeasureValues()", e);
			}
		}
		return null;
	}

	/**
	 * Writes only the superset flag of one exercise's join row in one workout; true when a row
	 * matched.
	 */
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

	/**
	 * Rewrites each listed exercise's position to its list index, so [B, A, C] gives B 0, A 1 and
	 * C 2. Exercises of the workout missing from the list keep their old ordr, and all updates
	 * share one transaction.
	 */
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
					for(int i = 0; i < exerciseOrder.size(); ++i) {
						Exercise exercise = exerciseOrder.get(i);
						UpdateBuilder<WorkoutExerciseJoin, Integer> queryBuilder = dao.updateBuilder();
						queryBuilder.updateColumnValue("ordr", new SelectArg(i)).where().eq("exercise_id", new SelectArg(exercise.getId())).and().eq("workout_id", new SelectArg(currentWorkout.getId()));

						int rowsChanged = queryBuilder.update();
						Log.d(TAG, "changeExerciseOrder() exercise = "+exercise.getName() + ", order = "+ i + ", rowsChanged? "+rowsChanged);
					}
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

	/**
	 * Removes the old exercise with its results and sets, then appends the new one at the end of
	 * the workout rather than at the old position. The two calls use separate transactions, so if
	 * adding fails the old exercise stays removed and false is returned.
	 */
	public boolean replaceExeriseInWorkout(Workout currentWorkout, Exercise oldExercise, Exercise newExercise)
	{
		boolean success = false;
		Log.d(TAG, "replaceExeriseInWorkout (currentWorkout = "+currentWorkout.getName()+ ", oldExercise = " + oldExercise + ", newExercise = " + newExercise + ")");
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
