package com.galberio.sappasportlog.persistence;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * An ORMLite open helper that caches one DAO per entity. It also holds the raw SQL steps that
 * bring older databases up to versions 8 through 13.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper implements Disposable {
	private static final String TAG = DatabaseHelper.class.getSimpleName();
	
	private final Context context;

	private Dao<Routine, Integer> routineDao = null;
	private Dao<RoutineExerciseJoin, Integer> routineExercisJoinDao = null;
	private Dao<Exercise, Integer> exerciseDao = null;
	private Dao<Workout, Integer> workoutDao = null;

	private Dao<WorkoutExerciseJoin, Integer> workoutExerciseJoinDao = null;
	private Dao<BodyMeasuresDay, Integer> bodyMeasuresDay = null;
	private Dao<BodyMeasure, Integer> bodyMeasureDao = null;
	private Dao<BodyMeasureValue, Integer> bodyMeasureValueDao = null;
	private Dao<ExerciseSet, Integer> exerciseSetDao = null;
	private Dao<UnitType, Integer> unitTypeDao = null;
	private Dao<MeasureUnit, Integer> measureUnitsDao = null;
	private Dao<ExerciseMeasureJoin, Integer> exerciseMeasureJoinDao = null;
	private Dao<ExerciseResult, Integer> exerciseResultDao = null;
	private Dao<Setting, Integer> settingsDao = null;
	private Dao<ExerciseGroup, Integer> exerciseGroupsDao = null;
	private Dao<License, Integer> licenseDao = null;
	private Dao<SpecialUnitType, Integer> specialUnitTypeDao = null;

	/* Database upgrade */
	
	private void upgradeToVersion8(ConnectionSource connectionSource) throws Exception {
		log("Upgrading to 8");

		// Each upgradeToVersionN assumes the schema left by version N-1. Callers must run them in
		// ascending order, and each runs only once because CREATE TABLE and ADD COLUMN fail when
		// repeated.
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// Creating the table and adding the column share one transaction. Defaults are
				// inserted in a second one, so a failed insert leaves the schema change in place.
				getExerciseGropusDao().executeRawNoArgs("CREATE TABLE `exercise_groups` (`name` VARCHAR , `id` INTEGER PRIMARY KEY AUTOINCREMENT , `deleted` SMALLINT )");
				
				getExerciseGropusDao().executeRaw("ALTER TABLE `exercises` ADD COLUMN `ex_group` INTEGER");
				return null;
			}				
		});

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

	private void upgradeToVersion9(ConnectionSource connectionSource) throws Exception {
		log("Upgrading to 9");

		// convert dates to unix timestamp (msec)
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				
				// body measure days table
				Dao<BodyMeasuresDay, Integer> dao = getBodyMeasuresDayDao();
				
				// SQLite cannot change a column type in place. Each table is copied into a
				// temporary backup, dropped, recreated with BIGINT dates, and refilled with ids
				// kept so references still resolve. The steps must run in this order inside one
				// transaction.
				dao.executeRawNoArgs("CREATE TEMPORARY TABLE body_measure_days_backup (`date` VARCHAR , `date_long` BIGINT , `notes` VARCHAR , `id` INTEGER) ");
				dao.executeRawNoArgs("INSERT INTO `body_measure_days_backup` (`date`, `notes`, `id`) SELECT `date`,`notes`,`id` FROM `body_measure_days`");
				// strftime('%s') gives whole seconds, so the product is milliseconds with the last
				// three digits always 000. A date SQLite cannot parse gives NULL.
				dao.executeRawNoArgs("UPDATE `body_measure_days_backup` SET `date_long` = (strftime('%s', `date`) * 1000)");
				dao.executeRawNoArgs("DROP TABLE `body_measure_days`");
				dao.executeRawNoArgs("CREATE TABLE `body_measure_days` (`date` BIGINT , `notes` VARCHAR , `id` INTEGER PRIMARY KEY AUTOINCREMENT ) ");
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
				sDao.executeRawNoArgs("CREATE TABLE `settings` (`install_date` BIGINT NOT NULL , `dbver` INTEGER , `appver` INTEGER , `id` INTEGER PRIMARY KEY AUTOINCREMENT )  ");
				sDao.executeRawNoArgs("INSERT INTO `settings` (`install_date`, `dbver`, `appver`, `id`) SELECT `install_date_long`, `dbver`, `appver`, `id` FROM `settings_backup`");
				sDao.executeRawNoArgs("DROP TABLE `settings_backup`");
				
				// workouts
				Dao<Workout, Integer> wDao = getWorkoutDao();
				
				wDao.executeRawNoArgs("CREATE TEMPORARY TABLE `workouts_backup` (`end_date` VARCHAR , `end_date_long` BIGINT , `date` VARCHAR , `date_long` BIGINT, `name` VARCHAR NOT NULL , `notes` VARCHAR , `routine_id` INTEGER , `id` INTEGER )   ");
				wDao.executeRawNoArgs("INSERT INTO `workouts_backup` (`end_date`, `date`, `name`, `notes`, `routine_id`, `id`) SELECT `end_date`, `date`, `name`, `notes`, `routine_id`, `id` FROM `workouts`");
				// end_date may be NULL for a workout that has not ended, so only set rows are
				// converted. date is NOT NULL in the new table, so every row needs a parsable
				// date.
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

			@Override
			public Void call() throws Exception {
				getMeasureUnitsDao().executeRawNoArgs("ALTER TABLE `measure_units` ADD COLUMN `special_unittype_id` INTEGER");
				
				getSpecialUnitTypeDao().executeRawNoArgs("CREATE TABLE `special_unittypes` (`name` VARCHAR , `id` INTEGER PRIMARY KEY AUTOINCREMENT , `type` INTEGER NOT NULL )  ");
				
				// populate list of special unit types
				String[] sputa = context.getResources().getStringArray(R.array.special_unittypes);
				String[] sputids = context.getResources().getStringArray(R.array.special_unittypes_ids);
				// Both arrays are indexed by i, so special_unittypes_ids must be at least as long
				// as special_unittypes.
				for(int i = 0; i < sputa.length; i++) {
					String name = sputa[i];
					String id = sputids[i];
					getSpecialUnitTypeDao().executeRaw("INSERT INTO `special_unittypes` (`name`, `type`) VALUES (?, ?)", name, id);
				}
				
				// upgrade existing time measures
				// first, find ID of the time units special unit type
				GenericRawResults<String[]> specialUnittypesResults = getUnitTypeDao().queryRaw("SELECT DISTINCT `id` FROM `special_unittypes` WHERE `type` = ?", sputids[0]);
				String[] sut = specialUnittypesResults.getFirstResult();
				specialUnittypesResults.close();

				final int timeSpecialUnitTypeId = Integer.parseInt(sut[0]);
				
				// scan through special units, find all of the units with existing time measurements and update them
				String[] time_units = context.getResources().getStringArray(R.array.time_measuresunit_descs);
				String[] time_units_short = context.getResources().getStringArray(R.array.time_measuresunit_shortdescs);
				int totalCount = 0;
				// Indexes time_measuresunit_shortdescs in step with time_measuresunit_descs, so
				// the two arrays must be the same length and in the same order.
				for(int i = 0; i < time_units.length; i++) {
					String desc = time_units[i];
					String short_desc = time_units_short[i];
					
					// get unit ID's for this type
					GenericRawResults<String[]> ids = getExerciseSetDao().queryRaw("SELECT `id` FROM `measure_units` WHERE `unit_id` IN (SELECT DISTINCT `id` FROM `unit_types` WHERE (`desc`=? COLLATE LOCALIZED) AND (`short_desc`=? COLLATE LOCALIZED))", desc, short_desc);
					List<Integer> idLIst = new ArrayList<Integer>();
					for(String[] id : ids) {
						idLIst.add(Integer.parseInt(id[0]));
					}
					ids.close();
					
					if(idLIst.size() > 0) {
						// if we have some of such rows, upgrade them
						// find out multiplier, depending on measures
						long multiplier = 1;
						
						// The index into time_measuresunit_descs picks the factor. Index 0 is
						// hours, 1 minutes and 2 seconds; any later index keeps 1, for values
						// already in milliseconds. For example, 1.5 hours becomes 1.5 * 3600000 =
						// 5400000. Reordering that array changes which factor each unit gets.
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
						for(int j = 0; j < idLIst.size(); j++) {
							Integer it = idLIst.get(j);
							sb.append(String.valueOf(it));
							if(j + 1 < idLIst.size()) { // delim
								sb.append(",");
							}
						}
						
						String measures = sb.toString();

						Log.d(TAG, "Upgrading time measure "+desc+"/"+short_desc+". Multiplier = "+multiplier+", iter = "+i+", measures = "+measures);
						
						// Ids are joined into the IN list as digits only, since each one came from
						// Integer.parseInt. Only the special unit type id is bound. Setting
						// unit_id to NULL detaches these rows from unit_types, so later iterations
						// of this loop no longer match them.
						getMeasureUnitsDao().executeRaw("UPDATE `measure_units` SET `special_unittype_id`=?, `unit_id`=NULL WHERE `id` IN ("+measures+")", String.valueOf(timeSpecialUnitTypeId));
						// update all exercise sets with such measure IDs, multiplying all their values by multiplier
						int upd = getExerciseSetDao()
									.executeRaw(
											"UPDATE `exercise_sets` SET `value`=CAST(CAST(`value` AS REAL) * ? AS REAL) WHERE `measure_id` IN ("+measures+")", 
											String.valueOf(multiplier));
						totalCount += upd;
					}
				}
				
				Log.d(TAG, "upgradeTo9: time unit rows updated "+totalCount);
				
				// create initial measure unit for time if there was none
				if(totalCount == 0) {
					String[] commonMeasures = context.getResources().getStringArray(R.array.measures);
					// Uses the second entry of the measures array as the unit name, so that array
					// needs at least two items.
					getMeasureUnitsDao().executeRaw("INSERT INTO `measure_units` (`unit`, `special_unittype_id`, `deleted`) VALUES (?, ?, 0)", commonMeasures[1], String.valueOf(timeSpecialUnitTypeId));
				}
								
				return null;
			}				
		});
	}
	
	private void upgradeToVersion10(ConnectionSource connectionSource) throws Exception {
		log("Upgrading to 10");

		// get timezone; set everything to UTC
		Calendar c = Calendar.getInstance();
		// The offset is read once, outside the transaction, so every table is shifted by the same
		// amount.
		final long timeZoneOffset = (c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)); // milisec
		Log.d(TAG, "upgradeToVersion10(), time zone offset "+timeZoneOffset);		
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				
				Dao<BodyMeasuresDay, Integer> bmdDao = getBodyMeasuresDayDao();
				// The '000' suffix check limits the shift to values whose last three digits are
				// zero, as produced by the version 9 conversion (seconds * 1000). Millisecond
				// values with other endings are left as they are. The offset is local zone plus
				// DST at upgrade time. In UTC+2 with no DST, for example, 7200000 is subtracted.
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
				modified = wDao.executeRaw("UPDATE `workouts` SET `end_date` = `end_date` - ? WHERE substr(CAST(`end_date` AS TEXT), -3) = '000'", String.valueOf(timeZoneOffset));
				Log.d(TAG, "upgrade to 10: workouts end date modified "+modified);
				
				modified = wDao.executeRaw("UPDATE `workouts` SET `date` = `date` - ? WHERE substr(CAST(`date` AS TEXT), -3) = '000'", String.valueOf(timeZoneOffset));
				Log.d(TAG, "upgrade to 10: workouts start date modified "+modified);
				
				return null;
			}				
		});
	}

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
	
	private void upgradeToVersion12(ConnectionSource connectionSource) throws Exception {
		log("Upgrading to 12");
		Log.d(TAG, "upgradeToVersion12()");
		TransactionManager.callInTransaction(connectionSource, new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				
				// Goals gets its table here by raw SQL, yet dispose() has no Goals field to clear.
				Dao<Goals, Integer> glDao = getGoals();
				glDao.executeRawNoArgs("CREATE TABLE `goals` (`notes` VARCHAR , `id` INTEGER PRIMARY KEY AUTOINCREMENT)");
				
				return null;
			}				
		});
	}
	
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
	
	private void log(String string) {
		Log.d(TAG, string);
	}

	@Override
	public void dispose() {
		// Drops the cached DAOs so the getters build them again on next use. Several fields are
		// cleared twice; this does no harm.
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
	 * The result row and all of its sets are written in one transaction, so a failed set insert
	 * also rolls back the result. The method returns null on any failure and never throws.
	 * getSets() is iterated without a null check.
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
	 * Creates the workout, then one join row per exercise, in one transaction. Returns null if
	 * anything fails. A null exercise collection gives a workout with no joins.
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
										int o = 0;
										for(Exercise exercise : workout.getExercises()) {
											// The workout must be created first so the join can
											// reference its generated id.
											WorkoutExerciseJoin wej = new WorkoutExerciseJoin();
											wej.setExercise(exercise);
											wej.setWorkout(workout);
                                            wej.setSuperSet(exercise.isSuperSet());
											// An order of -1 means unset. Those exercises get a
											// running counter starting at 0, which counts only the
											// unset ones, so it may repeat an explicit order
											// value.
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
}
