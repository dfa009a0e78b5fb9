/*
 * Checks DatabaseHelper, reached through DatabaseManager.getHelper(), on SQLite under Robolectric.
 * A new database is filled from the app's string arrays, and a workout with its exercises, results
 * and sets reads back as stored. A database file written with the first schema at version 1 is
 * upgraded to version 13 with its rows kept and converted. The upgrade test writes that file at
 * the app's database path before asking for the helper, so the helper opens it instead of starting
 * empty.
 */
package com.galberio.sappasportlog.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;

import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.apps.GymGymApp;
import com.galberio.sappasportlog.models.conf.Conf;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseResult;
import com.galberio.sappasportlog.persistence.entities.ExerciseSet;
import com.galberio.sappasportlog.persistence.entities.MeasureUnit;
import com.galberio.sappasportlog.persistence.entities.Workout;
import com.galberio.sappasportlog.utils.SharedPrefsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	/**
	 * The application context, used for resources, the database path and shared preferences.
	 */
	private final Context context = GymGymApp.getContext();

	@After
	public void closeDatabase() throws Exception {
		// Runs after each test, so every test asks for its helper after a reset of the manager.
		DatabaseManager.reset();
	}

	private static List<String> names(List<Exercise> exercises) {
		// Keeps the order of the list it is given, which the round-trip test relies on.
		List<String> names = new ArrayList<String>();
		for (Exercise exercise : exercises) {
			names.add(exercise.getName());
		}
		return names;
	}

	@Test
	public void newDatabaseIsSeededFromTheArrays() {
		Resources res = context.getResources();
		DatabaseHelper helper = DatabaseManager.getHelper();

		// Both lists are sorted before comparing, so only which names are stored matters, not the
		// order the helper returns them in.
		List<String> exercises = new ArrayList<String>(Arrays.asList(res.getStringArray(R.array.exercises)));
		Collections.sort(exercises);
		List<String> stored = names(helper.getAllExercises());
		Collections.sort(stored);
		assertEquals(exercises, stored);
		// The other seeded tables are checked only by count against their arrays, and the settings
		// row must exist.
		assertEquals(res.getStringArray(R.array.measures).length, helper.getAllMeasureUnits().size());
		assertEquals(res.getStringArray(R.array.exercise_groups).length, helper.getAllExerciseGroups(false).size());
		assertEquals(res.getStringArray(R.array.bodymeasures).length, helper.getAllBodyMeasures().size());
		assertEquals(res.getStringArray(R.array.routines).length, helper.getAllRoutines().size());
		assertNotNull(helper.getSetting());

		// The first exercise records time and distance; time has no unit type but the stopwatch.
		Exercise first = helper.getExerciseByID(1);
		List<MeasureUnit> measures = helper.getMeasuresForExercise(first, false);
		assertEquals(2, measures.size());
		String[] measureNames = res.getStringArray(R.array.measures);
		// The two measures may come back in either order, so time is picked by its unit name.
		MeasureUnit time = measures.get(0).getUnit().equals(measureNames[1]) ? measures.get(0) : measures.get(1);
		assertEquals(measureNames[1], time.getUnit());
		assertNull(time.getUnitType());
		assertEquals(1, time.getSpecialUnitType().getType());
	}

	@Test
	public void workoutIsStoredAndReadBackInOrder() {
		DatabaseHelper helper = DatabaseManager.getHelper();
		Exercise benchPress = helper.getExerciseByID(9);
		Exercise backSquat = helper.getExerciseByID(10);
		MeasureUnit weight = helper.getMeasureByID(1);
		MeasureUnit reps = helper.getMeasureByID(3);

		Workout workout = new Workout();
		workout.setName("Monday");
		// Start and end lie 3,600,000 ms, one hour, apart, and the exact millisecond values must
		// survive storage.
		workout.setStartDate(new Date(1700000000000L));
		workout.setEndDate(new Date(1700003600000L));
		// Back squat is listed before bench press, so reading that same order back shows the order
		// is kept.
		workout.setExercises(new ArrayList<Exercise>(Arrays.asList(backSquat, benchPress)));
		assertNotNull(helper.createWorkout(workout));

		ExerciseResult result = new ExerciseResult();
		result.setWorkout(workout);
		result.setExercise(benchPress);
		List<ExerciseSet> sets = new ArrayList<ExerciseSet>();
		// Weight 100.5 and 8 reps, given as measure and value pairs.
		for (Object[] row : new Object[][] {{weight, "100.5"}, {reps, "8"}}) {
			ExerciseSet set = new ExerciseSet();
			set.setMeasure((MeasureUnit) row[0]);
			set.setValue(new BigDecimal((String) row[1]));
			set.setResult(result);
			sets.add(set);
		}
		result.setSets(sets);
		assertNotNull(helper.createExerciseResult(result));

		Workout read = helper.getWorkoutByID(workout.getId());
		assertEquals("Monday", read.getName());
		assertEquals(1700000000000L, read.getStartDate().getTime());
		assertEquals(1700003600000L, read.getEndDate().getTime());
		assertEquals(Arrays.asList(backSquat.getName(), benchPress.getName()), names(helper.getExercisesForWorkout(read)));

		List<ExerciseResult> results = helper.getExerciseResultsWithSetsForWorkout(read);
		assertEquals(1, results.size());
		assertEquals(benchPress.getId(), results.get(0).getExercise().getId());
		List<String> values = new ArrayList<String>();
		for (ExerciseSet set : results.get(0).getSets()) {
			// stripTrailingZeros makes the check independent of the scale the value is read back
			// with, so 100.50 and 100.5 both give 100.5.
			values.add(set.getMeasure().getId() + "=" + set.getValue().stripTrailingZeros().toPlainString());
		}
		assertEquals(Arrays.asList("1=100.5", "3=8"), values);
	}

	/** The tables as the first version of the app had them, with one finished workout. */
	private static final String[] VERSION_1 = {
			"CREATE TABLE `unit_types` (`desc` VARCHAR , `short_desc` VARCHAR , `deleted` SMALLINT , `id` INTEGER PRIMARY KEY AUTOINCREMENT )",
			"CREATE TABLE `measure_units` (`unit` VARCHAR , `unit_id` INTEGER , `deleted` SMALLINT , `id` INTEGER PRIMARY KEY AUTOINCREMENT )",
			"CREATE TABLE `exercises` (`name` VARCHAR , `deleted` SMALLINT , `id` INTEGER PRIMARY KEY AUTOINCREMENT )",
			"CREATE TABLE `exercise_measure_join` (`exercise_id` INTEGER , `measure_id` INTEGER , `id` INTEGER PRIMARY KEY AUTOINCREMENT )",
			"CREATE TABLE `workouts` (`end_date` VARCHAR , `date` VARCHAR NOT NULL , `name` VARCHAR NOT NULL , `id` INTEGER PRIMARY KEY AUTOINCREMENT )",
			"CREATE TABLE `exercise_results` (`workout_id` INTEGER , `exercise_id` INTEGER , `id` INTEGER PRIMARY KEY AUTOINCREMENT )",
			"CREATE TABLE `workout_exercise_join` (`workout_id` INTEGER , `exercise_id` INTEGER , `id` INTEGER PRIMARY KEY AUTOINCREMENT )",
			"CREATE TABLE `exercise_sets` (`value` VARCHAR , `measure_id` INTEGER , `result_id` INTEGER , `id` INTEGER PRIMARY KEY AUTOINCREMENT )",
			"CREATE TABLE `settings` (`install_date` VARCHAR NOT NULL , `id` INTEGER PRIMARY KEY AUTOINCREMENT )",
			"INSERT INTO `unit_types` (`desc`, `short_desc`, `deleted`) VALUES ('kilogram', 'kg', 0), ('minutes', 'min', 0)",
			"INSERT INTO `measure_units` (`unit`, `unit_id`, `deleted`) VALUES ('Weight', 1, 0), ('Time', 2, 0)",
			"INSERT INTO `exercises` (`name`, `deleted`) VALUES ('Bench press', 0)",
			"INSERT INTO `exercise_measure_join` (`exercise_id`, `measure_id`) VALUES (1, 1), (1, 2)",
			"INSERT INTO `settings` (`install_date`) VALUES ('2019-12-01 08:00:00.000000')",
			"INSERT INTO `workouts` (`date`, `end_date`, `name`) VALUES ('2020-01-02 10:00:00.000000', '2020-01-02 11:00:00.000000', 'Monday')",
			"INSERT INTO `exercise_results` (`workout_id`, `exercise_id`) VALUES (1, 1)",
			"INSERT INTO `workout_exercise_join` (`workout_id`, `exercise_id`) VALUES (1, 1)",
			"INSERT INTO `exercise_sets` (`value`, `measure_id`, `result_id`) VALUES ('80', 1, 1), ('2', 2, 1)",
	};

	@Test
	public void oldDatabaseIsUpgradedWithItsDataKept() throws Exception {
		File file = context.getDatabasePath(Conf.DATABASE_NAME);
		file.getParentFile().mkdirs();
		// Writes the old schema straight into the file the helper will open. It is marked as
		// version 1 and closed, so the helper opens it and upgrades it.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		for (String sql : VERSION_1) {
			old.execSQL(sql);
		}
		old.setVersion(1);
		old.close();

		DatabaseHelper helper = DatabaseManager.getHelper();
		// Reading the version through the helper's writable database confirms the upgrade reached
		// 13.
		assertEquals(13, helper.getWritableDatabase().getVersion());
		// No database error is flagged in shared preferences after the upgrade.
		assertFalse(SharedPrefsUtils.isDatabaseError(context));

		// Dates became milliseconds (read as UTC, then shifted by the time zone in version 10).
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		Calendar c = Calendar.getInstance();
		// The offset is that of the current moment, including any daylight saving now in effect.
		// Example: at UTC+1 it is 3,600,000, so the stored start is 10:00 UTC on that date minus
		// one hour.
		long offset = c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
		Workout workout = helper.getWorkoutByID(1);
		assertEquals("Monday", workout.getName());
		assertEquals(utc.parse("2020-01-02 10:00:00").getTime() - offset, workout.getStartDate().getTime());
		assertEquals(utc.parse("2020-01-02 11:00:00").getTime() - offset, workout.getEndDate().getTime());
		assertEquals(Arrays.asList("Bench press"), names(helper.getExercisesForWorkout(workout)));

		// The time measure left its unit type for the stopwatch, and its values became milliseconds.
		MeasureUnit time = helper.getMeasureByID(2);
		assertNull(time.getUnitType());
		assertEquals(1, time.getSpecialUnitType().getType());
		List<String> values = new ArrayList<String>();
		for (ExerciseSet set : helper.getExerciseResultsWithSetsForWorkout(workout).get(0).getSets()) {
			values.add(set.getValue().stripTrailingZeros().toPlainString());
		}
		// The weight value 80 is unchanged, while the time value 2 (minutes in version 1) became 2
		// x 60,000 = 120,000 ms.
		assertEquals(Arrays.asList("80", "120000"), values);

		// The tables added on the way are there, with their first data (version 8 stores its
		// groups without a deleted flag).
		Resources res = context.getResources();
		assertEquals(res.getStringArray(R.array.exercise_groups).length, helper.getAllExerciseGroups(true).size());
		assertEquals(res.getStringArray(R.array.bodymeasures).length, helper.getAllBodyMeasures().size());
		// No routines and no goal exist after the upgrade, since the old database had none.
		assertEquals(0, helper.getAllRoutines().size());
		assertNull(helper.getGoal());
		// The install date went through the same conversion as the workout dates.
		assertEquals(utc.parse("2019-12-01 08:00:00").getTime() - offset, helper.getSetting().getInstallDate().getTime());
	}
}
