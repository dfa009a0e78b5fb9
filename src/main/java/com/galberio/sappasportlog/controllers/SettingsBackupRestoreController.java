/*
 * Backs up, restores and clones the app's database file, and exports workout and body results as
 * CSV files, reporting progress through a SettingsBackupRestoreModel. Backup and restore run
 * synchronously inside handleMessage and return status codes, while CSV exports and dispose are
 * handed to post in Runnables that lock the controller. Each copy of the database file sits
 * between DatabaseManager.reset and checkDatabase under the DatabaseManager class lock, so backup,
 * restore and cloneDatabase never copy at once. Restore keeps a cache copy of the current file and
 * copies it back when the copy throws or the database error preference ends up set.
 */
package com.galberio.sappasportlog.controllers;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import au.com.bytecode.opencsv.CSVWriter;

import com.galberio.core.controllers.AsyncController;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.activities.training.WorkoutUtils;
import com.galberio.sappasportlog.apps.GymGymApp;
import com.galberio.sappasportlog.events.SettingsViewEvent;
import com.galberio.sappasportlog.models.SettingsBackupRestoreModel;
import com.galberio.sappasportlog.persistence.DatabaseHelper;
import com.galberio.sappasportlog.persistence.DatabaseManager;
import com.galberio.sappasportlog.persistence.entities.BodyCSVEntry;
import com.galberio.sappasportlog.persistence.entities.WorkoutCSVEntry;
import com.galberio.sappasportlog.utils.ErrorUtil;
import com.galberio.sappasportlog.utils.SharedPrefsUtils;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.FileWriterWithEncoding;

public class SettingsBackupRestoreController extends AsyncController {

	private static final String TAG = SettingsBackupRestoreController.class.getSimpleName();

	/**
	 * Both directories are resolved once, when the class loads; backups go to the public Downloads
	 * folder and exports to the external storage root.
	 */
	public static final File DEFAULT_BACKUP_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	public static final File DEFAULT_EXPORT_DIR = Environment.getExternalStorageDirectory();

	private final SettingsBackupRestoreModel model = new SettingsBackupRestoreModel();

	@Override
	public synchronized int handleMessage(final int event, final Object data) {
		int result = 0;
		switch (event) {
		case SettingsViewEvent.BACKUP:
			result = this.onBackup(data);
			break;
		case SettingsViewEvent.DISPOSE:
			result = this.onDispose(data);
			break;
		case SettingsViewEvent.RESTORE:
			result = this.onRestore(data);
			break;
		case SettingsViewEvent.EXPORT_CSV_WORKOUTS:
			result = this.onExportCSVWorkouts(data);
			break;
		case SettingsViewEvent.EXPORT_CSV_BODY:
			result = this.onExportCSVBody(data);
			break;
		default:
			break;
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private int onExportCSVWorkouts(final Object data) {
		Log.d(SettingsBackupRestoreController.TAG, "onExportCSVWorkouts");
		// Returns 1 without posting when no filename is given; otherwise it returns 0, whatever
		// the export's outcome.
		final Map<String, String> args = (Map<String, String>) data;

		final String filename = args.get("filename");

		if (filename == null) {
			return 1;
		}

		this.post(new Runnable() {
			@Override
			public void run() {
				synchronized (SettingsBackupRestoreController.this) {
					SettingsBackupRestoreController.this.doExportWorkoutsToCSV(filename);
				}
			}
		});

		return 0;
	}

	private void doExportWorkoutsToCSV(final String filename) {
		try {
			final List<WorkoutCSVEntry> results = DatabaseManager.getHelper().getWorkoutResultsCSV();
			// The column titles come from one string resource split on '^', escaped because a bare
			// caret is a regex anchor.
			final String[] titleRow = GymGymApp.getContext().getString(R.string.settings_backuprestore_export_csv_workoutcolumns).split("\\^");
			final List<String[]> stringResults = this.getModel().organizeWorkoutCSVResults(titleRow, results);
			this.exportData(filename, stringResults);
			// exportFinished becomes true on success and false on any failure, so the view learns
			// the outcome from the model rather than from a return code.
			this.getModel().setExportFinished(true);
		} catch (final Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(SettingsBackupRestoreController.TAG, "Error doExportWorkoutsToCSV " + filename, e);
			try {
				this.getModel().setExportFinished(false);
			} catch (final Exception e1) {
				Log.e(SettingsBackupRestoreController.TAG, "Error setting export to finished", e1);
			}
		}
	}

	/**
	 * Same steps as the workout export, with body measurement rows and their own column titles.
	 */
	private void doExportBodyToCSV(final String filename) {

		try {
			final List<BodyCSVEntry> results = DatabaseManager.getHelper().getBodyMeasurementResultsCSV();
			final String[] titleRow = GymGymApp.getContext().getString(R.string.settings_backuprestore_export_csv_bodycolumns).split("\\^");
			final List<String[]> stringResults = this.getModel().organizeBodyCSVResults(titleRow, results);
			this.exportData(filename, stringResults);

			this.getModel().setExportFinished(true);
		} catch (final Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(SettingsBackupRestoreController.TAG, "Error stringResults " + filename, e);
			try {
				this.getModel().setExportFinished(false);
			} catch (final Exception e1) {
				Log.e(SettingsBackupRestoreController.TAG, "Error body export to finished", e1);
			}
		}
	}

	private void exportData(final String filename, final List<String[]> results) throws Exception {
		// The filename is resolved under the external storage root and may contain subfolders,
		// whose missing parents are created next.
		final File dstFile = new File(SettingsBackupRestoreController.DEFAULT_EXPORT_DIR, filename);

		// create parent folder
		final File parentDir = dstFile.getParentFile();
		if (!parentDir.exists()) {
			parentDir.mkdirs();
		}

		// create file
		if (dstFile.exists()) {
			// Any earlier file of that name is deleted so each export starts from an empty file.
			dstFile.delete();
		}
		dstFile.createNewFile();

		final Writer writer = new FileWriterWithEncoding(dstFile, "UTF-8");
		// A UTF-8 byte order mark is written first so readers can detect the encoding; the CSV
		// rows then use ';' as separator.
		writer.append('\ufeff');

		final CSVWriter csvWrite = new CSVWriter(writer, ';');
		csvWrite.writeAll(results);
		// Closing the CSV writer flushes its buffered rows; the underlying writer is closed after
		// it.
		csvWrite.close();
		writer.close();
	}

	@SuppressWarnings("unchecked")
	private int onExportCSVBody(final Object data) {
		Log.d(SettingsBackupRestoreController.TAG, "onExportCSVBody");
		final Map<String, String> args = (Map<String, String>) data;

		final String filename = args.get("filename");

		if (filename == null) {
			return 1;
		}

		this.post(new Runnable() {
			@Override
			public void run() {
				synchronized (SettingsBackupRestoreController.this) {
					SettingsBackupRestoreController.this.doExportBodyToCSV(filename);
				}
			}
		});

		return 0;
	}

	@SuppressWarnings("unchecked")
	private int onBackup(final Object data) {
		// Codes: 3 for a missing or empty name, 4 when a file of that name already exists in the
		// backup folder so nothing is overwritten, otherwise backup's 0 or 2; backedUp is set
		// after any attempt that reached backup.
		int result;
		final Map<String, String> args = (Map<String, String>) data;

		final String filename = args.get("filename");

		// do operation
		if (filename == null || "".equals(filename)) {
			result = 3;
		} else if (new File(SettingsBackupRestoreController.DEFAULT_BACKUP_DIR, filename).exists()) {
			result = 4;
		} else {
			result = this.backup(filename);
			this.model.setBackedUp(true);
		}

		return result;
	}

	private int backup(final String fileName) {
		int result;
		final DatabaseHelper helper = DatabaseManager.getHelper();
		// Locks the shared helper instance fetched before the reset, then repeats the name check
		// so the method returns 3 on its own for an empty name.
		synchronized (helper) {
			Log.d(SettingsBackupRestoreController.TAG, "backup(filename = " + fileName);
			if (fileName == null || fileName.equals("")) {
				return 3;
			}
			try {
				final File dstFile = new File(SettingsBackupRestoreController.DEFAULT_BACKUP_DIR, fileName);
				this.doBackup(dstFile);
				result = 0;
			} catch (final Exception e) {
				Log.e(SettingsBackupRestoreController.TAG, "Error backing up db", e);
				// Any failure in the copy maps to 2, with the exception only logged.
				result = 2;
			}
		}
		return result;
	}

	private void doBackup(final File dstFile) throws Exception {
		synchronized (DatabaseManager.class) {
			DatabaseManager.reset();
			FileUtils.copyFile(SettingsBackupRestoreController.getOriginalDbFile(), dstFile);
			DatabaseManager.getHelper().checkDatabase();
		}
	}

	public static File getOriginalDbFile() {
		// The live database file is found by name through the application context's database path.
		return GymGymApp.getContext().getApplicationContext().getDatabasePath("sappasportlog_db");
	}

	private File getBackupDbFile() {
		// The safety copy used by restore lives in the cache directory under a fixed name, so each
		// restore overwrites the previous one.
		return new File(GymGymApp.getContext().getApplicationContext().getCacheDir(), "sappasportlog_db_bckp");
	}

	private int restore(final String filePath, final android.content.Context context, final boolean isForced, final long newfiledate) {
		final DatabaseHelper helper = DatabaseManager.getHelper();
		synchronized (helper) {
			try {
				final File srcFile = new File(filePath);
				// Returns 3 when the source path doesn't exist, before any state changes.
				if (!srcFile.exists()) {
					return 3;
				}
				// The error flag is cleared first, so a true value read after the copy was set
				// during this restore.
				SharedPrefsUtils.setDatabaseError(context, false);

				final File dbOriginalFile = SettingsBackupRestoreController.getOriginalDbFile();

				// if the backup file is older than the current database, do not replace
				if (!isForced) {
					final Date dbDate = new Date(dbOriginalFile.lastModified());
					final Date backupDate = new Date(newfiledate);
					Log.d(SettingsBackupRestoreController.TAG, "restore(), Not forced restore, comparing dates: current database = " + dbDate + ", backup = " + backupDate);
					// Example: forced false, newfiledate 1000 and a database last modified at 2000
					// put the backup before the current file, so the restore is skipped, reported
					// through restoreOldBackupCanceled, and returns 0.
					if (backupDate.compareTo(dbDate) < 0) {
						Log.d(SettingsBackupRestoreController.TAG, "restore(), No need to restore backup, current is more recent");
						this.model.setRestoreOldBackupCanceled(true);
						return 0;
					}
				}

				/*
				 * Synchronize with clone database creation for background operations
				 */
				boolean isFileError = false;
				final File backupDbFile = this.getBackupDbFile();
				synchronized (DatabaseManager.class) {

					try {
						// A failing reset is only logged, so the restore still goes on to the
						// safety copy and the file copy.
						DatabaseManager.reset();
					} catch (final Exception e1) {
						Log.e(SettingsBackupRestoreController.TAG, "Error restore, resetting database", e1);
						ErrorUtil.handleSilentException(e1);
					}
					// The current file is copied aside before being overwritten; if no database
					// file exists this is skipped, and later there is nothing to revert to.
					this.backupOriginalDB(dbOriginalFile, backupDbFile);

					try {
						/** RESTORING BACKUP FILE */
						FileUtils.copyFile(new File(filePath), dbOriginalFile);
					} catch (final Exception e) {
						Log.e(SettingsBackupRestoreController.TAG, "Error backing up database", e);
						isFileError = true;
						ErrorUtil.handleSilentException(e);
					}
					// The helper is rebuilt whether or not the copy failed, then
					// WorkoutUtils.resetWorkout is called with the app context, and its failure is
					// only logged.
					DatabaseManager.getHelper().checkDatabase();
					try {
						WorkoutUtils.resetWorkout(GymGymApp.getContext());
					} catch (final Exception e1) {
						ErrorUtil.handleSilentException(e1);
						Log.e(SettingsBackupRestoreController.TAG, "Error restore", e1);
					}
				}

				// check if error occured when restoring DB
				final boolean isDatabaseError = SharedPrefsUtils.isDatabaseError(context);
				Log.d(SettingsBackupRestoreController.TAG, "Checking if restore succeeded: isFileError = " + isFileError + ", isDatabaseError = " + isDatabaseError);

				// mark all trial warnings as displayed
				SharedPrefsUtils.setAllTrialWarningDisplayed(context);

				// Either a thrown copy or a set error flag copies the cache safety file back and
				// returns 2; success returns 0.
				if (isFileError || isDatabaseError) {
					// failure to restore from backup, revert to the original database
					this.restoreOrininalDB(dbOriginalFile, backupDbFile);
					return 2;
				} else {
					return 0;
				}

			} catch (final Exception e) {
				Log.e(SettingsBackupRestoreController.TAG, "Error restoring db", e);
				return 2;
			}
		}

	}

	private void restoreOrininalDB(final File dbFile, final File backupDbFile) throws Exception {
		// Without a safety copy nothing is reverted; otherwise the copy back follows the same
		// reset, copy and check sequence under the class lock.
		if (backupDbFile.exists()) {
			synchronized (DatabaseManager.class) {
				DatabaseManager.reset();
				FileUtils.copyFile(backupDbFile, dbFile);
				DatabaseManager.getHelper().checkDatabase();
			}
		}
	}

	private void backupOriginalDB(final File dbFile, final File backupDbFile) throws IOException {
		if (dbFile.exists()) {
			FileUtils.copyFile(dbFile, backupDbFile);
		}
	}

	@SuppressWarnings("unchecked")
	private int onRestore(final Object data) {
		// Defaults: forced is true unless the map says otherwise, and newfiledate -1 means no date
		// was given; an unforced restore without a date is rejected with 1, like a missing name.
		int result = 1;
		final Map<String, Object> args = (Map<String, Object>) data;

		final String filename = (String) args.get("filename");
		final Context context = (Context) args.get("context");

		// The cancel flag is cleared before each attempt, so the model only reflects this restore.
		this.model.setRestoreOldBackupCanceled(false);

		boolean isForced = true;
		if (args.containsKey("forced")) {
			isForced = (Boolean) args.get("forced");
		}
		long newfiledate = -1;
		if (args.containsKey("newfiledate")) {
			newfiledate = (Long) args.get("newfiledate");
		}

		// do operation
		if (filename == null || "".equals(filename) || (!isForced && newfiledate == -1)) {
			result = 1;
		} else {
			result = this.restore(filename, context, isForced, newfiledate);
		}

		return result;
	}

	private int onDispose(final Object data) {
		this.post(new Runnable() {
			@Override
			public void run() {
				synchronized (SettingsBackupRestoreController.this) {
					SettingsBackupRestoreController.this.dispose();
				}
			}
		});
		return 0;
	}

	@Override
	public SettingsBackupRestoreModel getModel() {
		return this.model;
	}

	@Override
	protected synchronized void dispose() {
		Log.d(SettingsBackupRestoreController.TAG, "dispose()");
		super.dispose();
		this.model.dispose();
	}

	/**
	 * Copies the live database to a fresh file in the cache directory, using the same reset and
	 * check sequence under the class lock as backup, and returns that copy.
	 */
	public static File cloneDatabase(final Context context) throws Exception {
		Log.d(SettingsBackupRestoreController.TAG, "cloneDatabase()");
		File databaseCloneFile;
		synchronized (DatabaseManager.class) {
			// reset database
			DatabaseManager.reset();

			databaseCloneFile = SettingsBackupRestoreController.createClonedDatabaseEmptyFile(context);
			// copy DB file to clone file
			final File src = new File(SettingsBackupRestoreController.getOriginalDbFile().getAbsolutePath());
			FileUtils.copyFile(src, databaseCloneFile);
			// recreate database wrapper
			DatabaseManager.getHelper().checkDatabase();
		}
		Log.d(SettingsBackupRestoreController.TAG, "cloneDatabase() created " + databaseCloneFile.getAbsoluteFile());
		return databaseCloneFile;
	}

	public static File createClonedDatabaseEmptyFile(final Context context) {
		// Example: time 123 and random 45 give 123-45-upl.backup; the random part, 0 to 9999,
		// makes a clash between clones in the same millisecond unlikely, and the file itself is
		// only created by the copy in cloneDatabase.
		final Random rnd = new Random();

		// unique file name in the cache directory
		return new File(context.getCacheDir(), System.currentTimeMillis() + "-" + rnd.nextInt(10000) + "-upl.backup");
	}

}
