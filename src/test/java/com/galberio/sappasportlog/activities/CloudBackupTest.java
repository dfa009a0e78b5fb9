/*
 * Tests the cloud backup settings under Robolectric against a local drive server, with a Google
 * account registered on the shadow account manager. Every test turns cloud backup on through
 * turnOn, which feeds the account name back from the chooser, then clicks a backup or download
 * preference and calls runService. runService is needed because the shadow application only
 * records the started service intent and never runs the service. Uploads and downloads finish
 * asynchronously, so results are awaited with waitFor on toasts, dialogs or the titles in the
 * server's SappaSportLog folder. startDrive and stopDrive set and clear the server, the URL
 * property and the consent override around each test.
 */
package com.galberio.sappasportlog.activities;

import static com.galberio.sappasportlog.AppTest.addWorkout;
import static com.galberio.sappasportlog.AppTest.benchPress;
import static com.galberio.sappasportlog.AppTest.click;
import static com.galberio.sappasportlog.AppTest.closeScreens;
import static com.galberio.sappasportlog.AppTest.dialog;
import static com.galberio.sappasportlog.AppTest.next;
import static com.galberio.sappasportlog.AppTest.pref;
import static com.galberio.sappasportlog.AppTest.settle;
import static com.galberio.sappasportlog.AppTest.startHome;
import static com.galberio.sappasportlog.AppTest.toast;
import static com.galberio.sappasportlog.AppTest.waitFor;
import static com.galberio.sappasportlog.AppTest.workoutNames;
import static com.galberio.sappasportlog.activities.SettingsActivityTest.context;
import static com.galberio.sappasportlog.activities.SettingsActivityTest.openBackupRestore;
import static com.galberio.sappasportlog.activities.SettingsActivityTest.returnResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;

import com.galberio.sappasportlog.AppTest;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.controllers.CloudBackupController;
import com.galberio.sappasportlog.persistence.DatabaseManager;
import com.galberio.sappasportlog.persistence.entities.Workout;
import com.galberio.sappasportlog.services.CloudBackupService;
import com.galberio.sappasportlog.utils.SharedPrefsUtils;
import com.google.android.gms.auth.GoogleAuthUtil;

import localdrive.LocalDriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Cloud backup to the local Drive replacement, with an account the device holds. */
@RunWith(RobolectricTestRunner.class)
public class CloudBackupTest {

	/**
	 * Registered on the device in startDrive and returned by the chooser in turnOn; tests compare
	 * the stored account name and the preference summary with it.
	 */
	private static final String ACCOUNT = "ann@example.com";

	private LocalDriveServer drive;

	@Before
	public void startDrive() throws Exception {
		// A new server for each test, stopped in stopDrive.
		drive = new LocalDriveServer();
		// Puts the local server's address in the drive URL property for the code under test;
		// stopDrive clears it so later tests don't inherit it.
		System.setProperty("sappasportlog.drive.url", drive.getUrl());
		// Registers the account on the shadow AccountManager, so the device holds it when the
		// chooser result names it.
		shadowOf(AccountManager.get(context())).addAccount(new Account(ACCOUNT, "com.google"));
	}

	@After
	public void stopDrive() {
		closeScreens();
		// Resets the consent override, so a test that required consent doesn't leave that
		// requirement set for the next test.
		GoogleAuthUtil.requireConsentForTest(null);
		System.clearProperty("sappasportlog.drive.url");
		drive.stop();
	}

	/** Runs the backup service that the app started, as the system would. */
	private static void runService() throws Exception {
		// Removes and returns the oldest recorded service intent, so each click that starts the
		// service needs exactly one runService.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull("no service was started", intent);
		// Runs onStartCommand with flags 0 and start id 1 on a freshly created service, as the
		// system would after startService.
		Robolectric.buildService(CloudBackupService.class, intent).create().startCommand(0, 1);
	}

	/** Backup and restore with cloud backup turned on: the account is chosen in the picker. */
	private static ActivityController<SettingsBackupRestoreActivity> turnOn() throws Exception {
		// Clicking the checkbox starts the account chooser for a result; returning RESULT_OK with
		// KEY_ACCOUNT_NAME delivers the chosen name back to the settings screen.
		ActivityController<SettingsBackupRestoreActivity> controller = openBackupRestore();
		Activity screen = controller.get();
		click(screen, "shared_pref_backup_cloudbackup");
		Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
		returnResult(controller, chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
		return controller;
	}

	@Test
	public void cloudBackupIsTurnedOnWithTheChosenAccount() throws Exception {
		ActivityController<SettingsBackupRestoreActivity> controller = turnOn();
		CheckBoxPreference cloud = (CheckBoxPreference) pref(controller.get(), "shared_pref_backup_cloudbackup");
		assertTrue(cloud.isChecked());
		// The summary shows the chosen account after the prefix, and the same name is stored in
		// shared preferences.
		assertEquals("Account: " + ACCOUNT, cloud.getSummary().toString());
		assertEquals(ACCOUNT, SharedPrefsUtils.getCloudBackupAccountName(context()));
	}

	@Test
	public void backupIsUploadedIntoTheAppsFolder() throws Exception {
		// A stored workout gives the backup some content.
		addWorkout("Monday", 1700000000000L, benchPress());
		SettingsBackupRestoreActivity screen = turnOn().get();
		click(screen, "shared_pref_backup_cloudbackup_backupnow");
		runService();
		waitFor(() -> screen.getString(R.string.settings_backuprestore_cloudbackup_upload_succeeded).equals(toast()));
		// false asks for the name without a date, which is what the first upload uses while the
		// date option is still off.
		String plain = CloudBackupController.getBackupFilename(screen, false);
		assertEquals(Collections.singletonList(plain), drive.titlesIn("SappaSportLog"));
		// The folder id is kept after the first upload; the final assertion checks that the dated
		// upload reused it.
		String folder = SharedPrefsUtils.getCloudBackupFolderId(screen);
		assertNotNull(folder);

		// Again with the date in the name: a second file in the same folder.
		click(screen, "shared_pref_backup_cloudbackup_hasdate");
		click(screen, "shared_pref_backup_cloudbackup_backupnow");
		runService();
		waitFor(() -> drive.titlesIn("SappaSportLog").size() == 2);
		// Formatting the dated-name pattern with a newline in place of the date, then splitting on
		// it, gives the text before and after the date, so the check doesn't depend on today's
		// date.
		String[] dated = screen.getString(R.string.settings_backuprestore_cloudbackup_filename_withdate, "\n").split("\n");
		// The test takes index 0 as the newest upload.
		String newest = drive.titlesIn("SappaSportLog").get(0);
		assertTrue(newest, newest.startsWith(dated[0]) && newest.endsWith(dated[1]) && !newest.equals(plain));
		assertEquals(folder, SharedPrefsUtils.getCloudBackupFolderId(screen));
	}

	@Test
	public void failedUploadsAndMissingConsent() throws Exception {
		ActivityController<SettingsBackupRestoreActivity> controller = turnOn();
		SettingsBackupRestoreActivity screen = controller.get();

		// The user's consent is asked for through the intent that the sign-in hands back.
		Intent consent = new Intent("consent");
		GoogleAuthUtil.requireConsentForTest(consent);
		click(screen, "shared_pref_backup_cloudbackup_backupnow");
		runService();
		// Collects every activity started for a result while polling, because other starts may
		// come before the consent intent; Intent doesn't override equals, so contains matches this
		// exact instance.
		final List<Intent> started = new ArrayList<Intent>();
		waitFor(() -> {
			ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
			if (next != null) {
				started.add(next.intent);
			}
			return started.contains(consent);
		});
		Intent asked = consent;
		// The upload waits for consent, so nothing reaches the folder yet.
		assertTrue(drive.titlesIn("SappaSportLog").isEmpty());

		// Granted: the backup is made again.
		GoogleAuthUtil.requireConsentForTest(null);
		// Answering the consent request with RESULT_OK is expected to start the backup service
		// again, hence the second runService.
		returnResult(controller, asked, Activity.RESULT_OK, null);
		runService();
		waitFor(() -> screen.getString(R.string.settings_backuprestore_cloudbackup_upload_succeeded).equals(toast()));
		assertEquals(1, drive.titlesIn("SappaSportLog").size());

		// Drive can't be reached: the copy is dropped, and the progress closes without the
		// success message.
		drive.stop();
		// Drops earlier toasts, so the null check below only sees this failed attempt.
		ShadowToast.reset();
		click(screen, "shared_pref_backup_cloudbackup_backupnow");
		runService();
		// The backup copy is written to the cache directory with a .backup suffix; waiting until
		// none is left shows the failed attempt has finished.
		waitFor(() -> screen.getCacheDir().list((dir, name) -> name.endsWith(".backup")).length == 0);
		// Lets the progress dialog's dismissal run before its state is read.
		settle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(toast());
		// Still the single earlier upload; the failed attempt added nothing.
		assertEquals(1, drive.titlesIn("SappaSportLog").size());
	}

	@Test
	public void latestBackupIsDownloadedAndRestored() throws Exception {
		addWorkout("Monday", 1700000000000L, benchPress());
		SettingsBackupRestoreActivity screen = turnOn().get();
		click(screen, "shared_pref_backup_cloudbackup_backupnow");
		runService();
		waitFor(() -> drive.titlesIn("SappaSportLog").size() == 1);

		// Added after the upload, so a successful restore replaces the data and leaves only
		// Monday.
		addWorkout("Friday", 1700300000000L, benchPress());
		click(screen, "shared_pref_backup_cloudbackup_downloadnow");
		runService();
		waitFor(() -> screen.getString(R.string.settings_backuprestore_cloudbackup_download_succeeded).equals(toast()));
		assertEquals(Arrays.asList("Monday"), workoutNames());
	}

	@Test
	public void downloadsWarnWhenTheyMayMissTheLatest() throws Exception {
		SettingsBackupRestoreActivity screen = turnOn().get();
		click(screen, "shared_pref_backup_cloudbackup_backupnow");
		runService();
		waitFor(() -> drive.titlesIn("SappaSportLog").size() == 1);

		// Only the name without a date is there, and names with a date are wanted.
		click(screen, "shared_pref_backup_cloudbackup_hasdate");
		click(screen, "shared_pref_backup_cloudbackup_downloadnow");
		runService();
		waitFor(() -> screen.getString(R.string.settings_backuprestore_cloudbackup_warning_trywithoutdate)
				.equals(shadowOf(dialog()).getMessage()));

		// A dated backup is newer than the plain one that names without a date fetch.
		click(screen, "shared_pref_backup_cloudbackup_backupnow");
		runService();
		waitFor(() -> drive.titlesIn("SappaSportLog").size() == 2);
		// Turns the date option back off: a plain-name download now finds a dated file newer than
		// the plain one, warns about it, and still restores.
		click(screen, "shared_pref_backup_cloudbackup_hasdate");
		click(screen, "shared_pref_backup_cloudbackup_downloadnow");
		runService();
		waitFor(() -> screen.getString(R.string.settings_backuprestore_cloudbackup_warning_notlatestbackup)
				.equals(shadowOf(dialog()).getMessage()));
		assertEquals(screen.getString(R.string.settings_backuprestore_cloudbackup_download_succeeded), toast());
	}
	@Test
	public void finishingAWorkoutUploadsFromHome() throws Exception {
		turnOn();
		// turnOn stores the account; closing the screens lets Home start on its own.
		closeScreens();
		// An unfinished workout started now, which the test expects the new-training button to
		// open in TrainingActivity.
		Workout today = new Workout();
		today.setName("Today");
		today.setStartDate(new Date());
		DatabaseManager.getHelper().createWorkout(today);

		HomeActivity home = startHome();
		home.findViewById(R.id.home_btn_new_training).performClick();
		TrainingActivity training = AppTest.<TrainingActivity>next(home).get();
		// Finishing from the menu is expected to close training and start the backup service;
		// next(training) takes the activity it started before runService runs the service.
		assertTrue(shadowOf(training).clickMenuItem(R.id.training_action_menu_finish));
		settle();
		assertTrue(training.isFinishing());
		next(training);
		runService();
		waitFor(() -> drive.titlesIn("SappaSportLog").size() == 1);
		assertEquals(CloudBackupController.getBackupFilename(home, false), drive.titlesIn("SappaSportLog").get(0));
	}
}
