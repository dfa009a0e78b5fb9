/*
 * Robolectric tests for the backup and restore screen: backing up the database under a typed name,
 * restoring from a file chosen in FileDialog, bringing older backups up to the current database
 * version, and exporting workouts and body measures as CSV. Each test reaches the screen through
 * openBackupRestore from SettingsActivityTest, which marks the app as bought first. The restore
 * helper goes through the warning dialog, the picker and the handing back of its result in that
 * order. Checks look at toasts, files on disk and what the database holds afterwards. Both default
 * folders are deleted after each test.
 */
package com.galberio.sappasportlog.activities;

import static com.galberio.sappasportlog.AppTest.addWorkout;
import static com.galberio.sappasportlog.AppTest.benchPress;
import static com.galberio.sappasportlog.AppTest.click;
import static com.galberio.sappasportlog.AppTest.closeScreens;
import static com.galberio.sappasportlog.AppTest.dialog;
import static com.galberio.sappasportlog.AppTest.idle;
import static com.galberio.sappasportlog.AppTest.settle;
import static com.galberio.sappasportlog.AppTest.start;
import static com.galberio.sappasportlog.AppTest.toast;
import static com.galberio.sappasportlog.AppTest.workoutNames;
import static com.galberio.sappasportlog.activities.SettingsActivityTest.openBackupRestore;
import static com.galberio.sappasportlog.activities.SettingsActivityTest.returnResult;
import static com.galberio.sappasportlog.activities.SettingsActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galberio.sappasportlog.AppTest;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.controllers.SettingsBackupRestoreController;
import com.galberio.sappasportlog.persistence.DatabaseHelper;
import com.galberio.sappasportlog.persistence.DatabaseManager;
import com.galberio.sappasportlog.persistence.entities.BodyMeasure;
import com.galberio.sappasportlog.persistence.entities.BodyMeasureValue;
import com.galberio.sappasportlog.persistence.entities.BodyMeasuresDay;
import com.lamerman.FileDialog;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import au.com.bytecode.opencsv.CSVReader;

@RunWith(RobolectricTestRunner.class)
public class SettingsBackupRestoreActivityTest {

	@After
	public void close() throws Exception {
		closeScreens();
		// Both folders are removed so that a file written by one test, such as week.db, neither
		// appears in the next test's picker nor counts as already existing.
		FileUtils.deleteDirectory(SettingsBackupRestoreController.DEFAULT_BACKUP_DIR);
		FileUtils.deleteDirectory(SettingsBackupRestoreController.DEFAULT_EXPORT_DIR);
	}

	/** Taps Restore (and OK on the first-time warning), then the file's row in the picker. */
	private static void restore(ActivityController<SettingsBackupRestoreActivity> controller, String name, boolean warning, Runnable beforeTap) throws Exception {
		Activity screen = controller.get();
		click(screen, "restore");
		if (warning) {
			AlertDialog dialog = dialog();
			assertEquals(screen.getString(R.string.settings_restore_warning), shadowOf(dialog).getMessage());
			// The warning is confirmed with its neutral button; it is only expected the first time
			// a restore is asked for on a screen.
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			idle();
		}
		// The file picker is started for a result, so the test starts it by hand from the recorded
		// intent.
		Intent pick = AppTest.startedForResult(screen, FileDialog.class);
		FileDialog picker = start(FileDialog.class, pick).get();
		// The file list is found by its place in the layout: the second child of the first child
		// of the content view.
		ListView files = (ListView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		int row = 0;
		// The adapter's items are compared with the name, so the file has to exist when the picker
		// is built or the row is never found.
		while (!name.equals(files.getAdapter().getItem(row))) {
			row++;
		}
		// Runs after the list has been built but before the tap, so a test can change the file in
		// between.
		beforeTap.run();
		files.performItemClick(null, row, row);
		assertTrue(picker.isFinishing());
		// The picker's result, holding the chosen file, goes back to the screen, which then
		// restores from it.
		returnResult(controller, pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	@Test
	public void backupIsRestoredFromTheFilePicked() throws Exception {
		addWorkout("Monday", 1700000000000L, benchPress(), "100", "5");
		addWorkout("Friday", 1700300000000L, benchPress(), "80", "8");
		ActivityController<SettingsBackupRestoreActivity> controller = openBackupRestore();
		SettingsBackupRestoreActivity screen = controller.get();
		// Typing a name into the backup preference writes the database to that file in the default
		// backup folder.
		type(screen, "backup", "week.db");
		settle();
		assertEquals(screen.getString(R.string.settings_backup_ok), toast());
		assertTrue(new File(SettingsBackupRestoreController.DEFAULT_BACKUP_DIR, "week.db").isFile());

		// After the backup, the workout with id 1 is deleted and Sunday is added; a restore that
		// puts back exactly the backed-up workouts gives Friday and Monday only.
		DatabaseManager.getHelper().deleteWorkout(DatabaseManager.getHelper().getWorkoutByID(1));
		addWorkout("Sunday", 1700500000000L, benchPress(), "60", "12");
		// This is the first restore on this screen, so the warning is expected.
		restore(controller, "week.db", true, () -> {});
		assertEquals(screen.getString(R.string.settings_restore_ok), toast());
		assertEquals(Arrays.asList("Friday", "Monday"), workoutNames());
	}

	@Test
	public void backupNameMistakesGiveTheCodesMessages() throws Exception {
		SettingsBackupRestoreActivity screen = openBackupRestore().get();
		// An empty name is refused with the empty-name message.
		type(screen, "backup", "");
		settle();
		assertEquals(screen.getString(R.string.settings_file_empty), toast());
		File taken = new File(SettingsBackupRestoreController.DEFAULT_BACKUP_DIR, "taken.db");
		FileUtils.writeStringToFile(taken, "mine", "UTF-8");
		// A name that is already taken is refused with the exists message, and the existing file
		// keeps its content "mine".
		type(screen, "backup", "taken.db");
		settle();
		assertEquals(screen.getString(R.string.settings_file_exists, "taken.db"), toast());
		assertEquals("mine", FileUtils.readFileToString(taken, "UTF-8"));
	}

	/** Backs up through the screen, then turns the file into a version 12 database changed by the SQL. */
	private static File backupAsVersion12(Activity screen, String name, String... sql) throws Exception {
		type(screen, "backup", name);
		settle();
		File file = new File(SettingsBackupRestoreController.DEFAULT_BACKUP_DIR, name);
		// The backup file is opened directly, changed by the given statements and marked as
		// version 12 through its user version. Closing it writes everything out before the restore
		// opens the file.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		for (String statement : sql) {
			db.execSQL(statement);
		}
		db.setVersion(12);
		db.close();
		return file;
	}

	@Test
	public void anOlderVersionsBackupIsBroughtUpToDate() throws Exception {
		addWorkout("Monday", 1700000000000L, benchPress(), "100", "5");
		ActivityController<SettingsBackupRestoreActivity> controller = openBackupRestore();
		// As version 12 stored it: no superset columns yet.
		backupAsVersion12(controller.get(), "old.db", "ALTER TABLE routine_exercise_join DROP COLUMN super_set",
				"ALTER TABLE workout_exercise_join DROP COLUMN super_set");
		// Friday is stored after the backup, so a restore that replaces the data leaves Monday
		// alone.
		addWorkout("Friday", 1700300000000L, benchPress(), "80", "8");

		restore(controller, "old.db", true, () -> {});
		assertEquals(controller.get().getString(R.string.settings_restore_ok), toast());
		// Version 13 after the restore shows that the upgrade steps ran on the restored file.
		assertEquals(13, DatabaseManager.getHelper().getWritableDatabase().getVersion());
		assertEquals(Arrays.asList("Monday"), workoutNames());
		// Two rows of workout results are read from the restored data.
		assertEquals(2, DatabaseManager.getHelper().getWorkoutResultsCSV().size());
	}

	@Test
	public void aMissingOrBrokenFileLeavesTheDataAsTheyWere() throws Exception {
		addWorkout("Monday", 1700000000000L, benchPress(), "100", "5");
		ActivityController<SettingsBackupRestoreActivity> controller = openBackupRestore();
		SettingsBackupRestoreActivity screen = controller.get();
		// The upgrade steps cannot bring it up to date: a table is missing.
		final File broken = backupAsVersion12(screen, "broken.db", "DROP TABLE routine_exercise_join");
		addWorkout("Friday", 1700300000000L, benchPress(), "80", "8");

		restore(controller, "broken.db", true, () -> {});
		// The failure gives the error toast and a dialog with the warning body, and both workouts
		// stored before the restore are still there.
		assertEquals(screen.getString(R.string.settings_restore_error), toast());
		assertEquals(screen.getString(R.string.settings_restore_warning_body), shadowOf(dialog()).getMessage());
		assertEquals(Arrays.asList("Friday", "Monday"), workoutNames());

		// Gone between the listing and the tap; the warning is not shown a second time.
		restore(controller, "broken.db", false, () -> broken.delete());
		// The message is the exists text built with the file's absolute path, and the data stay as
		// they were.
		assertEquals(screen.getString(R.string.settings_file_exists, broken.getAbsolutePath()), toast());
		assertEquals(Arrays.asList("Friday", "Monday"), workoutNames());
	}

	private static List<String[]> readCsv(String name) throws Exception {
		File file = new File(SettingsBackupRestoreController.DEFAULT_EXPORT_DIR, name);
		// The export writes UTF-8 with semicolons between cells, so the reader is set up the same
		// way.
		CSVReader reader = new CSVReader(new InputStreamReader(new FileInputStream(file), "UTF-8"), ';');
		List<String[]> rows = reader.readAll();
		reader.close();
		// A leading U+FEFF byte-order mark is stripped from the first cell so that the header
		// compares equal to plain strings.
		rows.get(0)[0] = rows.get(0)[0].replace("\ufeff", "");
		return rows;
	}

	@Test
	public void workoutsAndBodyMeasuresAreExportedToCsv() throws Exception {
		// Monday has two sets and Friday one, so the workouts CSV has a header and three rows,
		// four in all.
		addWorkout("Monday", 1700000000000L, benchPress(), "100", "5", "105", "3");
		addWorkout("Friday", 1700300000000L, benchPress(), "80", "8");
		DatabaseHelper helper = DatabaseManager.getHelper();
		// The measures are taken by their place in the list, and their names are read from them
		// rather than written out.
		BodyMeasure weight = helper.getAllBodyMeasures().get(0);
		BodyMeasure waist = helper.getAllBodyMeasures().get(3);
		// Two days: 80.5 and 90 on the first, 79 and no waist value on the second; the missing
		// value has to come out as an empty cell.
		for (Object[] values : new Object[][] {{1700000000000L, "80.5", "90"}, {1700300000000L, "79", null}}) {
			BodyMeasuresDay day = new BodyMeasuresDay();
			day.setDate(new Date((Long) values[0]));
			List<BodyMeasureValue> list = new ArrayList<BodyMeasureValue>();
			// i = 1 sets the weight and i = 2 the waist, reading values[1] and values[2].
			for (int i = 1; i < 3; i++) {
				BodyMeasureValue value = new BodyMeasureValue();
				value.setBodyMeasure(i == 1 ? weight : waist);
				value.setBodyMeasuresDay(day);
				value.setValue(values[i] == null ? null : new BigDecimal((String) values[i]));
				list.add(value);
			}
			day.setBodyMeasureValues(list);
			helper.createBodyMeasuresDay(day);
		}
		SettingsBackupRestoreActivity screen = openBackupRestore().get();

		type(screen, "exportcsvworkouts", "workouts.csv");
		settle();
		List<String[]> rows = readCsv("workouts.csv");
		// The header is the column names from the string resource, split on '^', followed by the
		// names of the exercise's measures, Weight and Repetitions.
		List<String> header = new ArrayList<String>(Arrays.asList(screen.getString(R.string.settings_backuprestore_export_csv_workoutcolumns).split("\\^")));
		header.addAll(Arrays.asList("Weight", "Repetitions"));
		assertEquals(header, Arrays.asList(rows.get(0)));
		assertEquals(4, rows.size());
		String[] set = rows.get(1);
		// Columns 1, 2, 7, 9 and 10 of the first set hold the workout name, the exercise, the
		// duration 01:00:00, the weight and the repetitions.
		assertEquals(Arrays.asList("Monday", "Dumbbell bench press", "01:00:00", "100", "5"),
				Arrays.asList(set[1], set[2], set[7], set[9], set[10]));
		assertEquals(Arrays.asList("105", "3"), Arrays.asList(rows.get(2)[9], rows.get(2)[10]));
		assertEquals(Arrays.asList("Friday", "80", "8"), Arrays.asList(rows.get(3)[1], rows.get(3)[9], rows.get(3)[10]));

		type(screen, "exportcsvbody", "body.csv");
		settle();
		rows = readCsv("body.csv");
		// The body CSV has Date and Notes and then one column per measure: a header plus the two
		// days, three rows.
		assertEquals(Arrays.asList("Date", "Notes", weight.getName(), waist.getName()), Arrays.asList(rows.get(0)));
		assertEquals(3, rows.size());
		assertEquals(Arrays.asList("80.5", "90"), Arrays.asList(rows.get(1)[2], rows.get(1)[3]));
		assertEquals(Arrays.asList("79", ""), Arrays.asList(rows.get(2)[2], rows.get(2)[3]));
	}
}
