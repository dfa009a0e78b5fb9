/*
 * Runs the trial, payment and licence checks end to end under Robolectric: the install date in the
 * settings table is moved back, and the switches on MarketBillingStandIn choose between supported,
 * unsupported, failing and already purchased billing. The training and settings screens start the
 * payment screen, and openPayment and closePayment replay Android's activity result round trip by
 * hand. openPayment stores the starting intent in paymentRequest and pauses the caller;
 * closePayment hands back that intent with the payment screen's result and resumes the caller, so
 * the two must be called in that order.
 */
package com.galberio.sappasportlog.activities;

import static com.galberio.sappasportlog.AppTest.clickPreference;
import static com.galberio.sappasportlog.AppTest.closeScreens;
import static com.galberio.sappasportlog.AppTest.dialog;
import static com.galberio.sappasportlog.AppTest.next;
import static com.galberio.sappasportlog.AppTest.openSettings;
import static com.galberio.sappasportlog.AppTest.settle;
import static com.galberio.sappasportlog.AppTest.startHome;
import static com.galberio.sappasportlog.AppTest.toast;
import static com.galberio.sappasportlog.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingStandIn;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.persistence.DatabaseHelper;
import com.galberio.sappasportlog.persistence.DatabaseManager;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.Workout;
import com.galberio.sappasportlog.utils.LicenseUtil;
import com.galberio.sappasportlog.utils.SharedPrefsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/** The trial on the training screen, the payment screen and the licence parts of the settings. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

	/**
	 * Milliseconds in one day, used to move the install date.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	/** The intent that started the last payment screen; its result is handed back with it. */
	private Intent paymentRequest;

	@After
	public void close() {
		closeScreens();
	}

	/**
	 * No end date is set, so the workout counts as unfinished; the cancel test later expects
	 * exactly one unfinished workout.
	 */
	private static void addUnfinishedWorkout() {
		DatabaseHelper helper = DatabaseManager.getHelper();
		Workout workout = new Workout();
		workout.setName("Monday");
		workout.setStartDate(new Date());
		workout.setExercises(new ArrayList<Exercise>(Arrays.asList(helper.getExerciseByID(9))));
		helper.createWorkout(workout);
	}

	/** As a device installed that many days ago. */
	private static void installedDaysAgo(double days) {
		// Rewrites install_date in every settings row. The cast drops fractions of a millisecond:
		// 44.5 days gives now minus 3,844,800,000 ms.
		DatabaseManager.getHelper().getWritableDatabase().execSQL("UPDATE settings SET install_date = ?",
				new Object[] { System.currentTimeMillis() - (long) (days * DAY) });
	}

	/** Home's continue button, as the user presses it with a workout unfinished. */
	private ActivityController<TrainingActivity> openTraining() throws Exception {
		// Forgets dialogs from earlier openings, so a warning left over from one is not taken for
		// a new one.
		ShadowDialog.reset();
		HomeActivity home = startHome();
		home.findViewById(R.id.home_btn_new_training).performClick();
		return next(home);
	}

	/** The payment screen that the given screen started; the screen below stays visible, paused. */
	private ActivityController<AppPaymentActivity> openPayment(ActivityController<?> from) throws Exception {
		// The payment start is awaited rather than expected at once.
		waitFor(() -> shadowOf(from.get()).peekNextStartedActivity() != null);
		paymentRequest = shadowOf(from.get()).peekNextStartedActivity();
		assertEquals(AppPaymentActivity.class.getName(), paymentRequest.getComponent().getClassName());
		// Paused as Android would pause a screen covered by another; closePayment resumes it.
		from.pause();
		return next(from.get());
	}

	/** The payment screen closes (back when it is still open) and its result reaches the screen below. */
	private void closePayment(ActivityController<AppPaymentActivity> payment, ActivityController<?> from) throws Exception {
		// The purchase paths finish the screen themselves; only an open screen is sent back, which
		// leaves RESULT_CANCELED.
		if (!payment.get().isFinishing()) {
			payment.get().onBackPressed();
		}
		payment.close();
		// Delivers the result with the intent saved by openPayment, so the caller matches it to
		// its own request.
		shadowOf(from.get()).receiveResult(paymentRequest, shadowOf(payment.get()).getResultCode(), shadowOf(payment.get()).getResultIntent());
		from.resume();
		settle();
	}

	/** The text of the screen's text view while it shows, else empty. */
	private static String shownText(Activity activity, int id) {
		TextView view = (TextView) activity.findViewById(id);
		// A hidden message reads as empty, which the purchase test's loop relies on to detect when
		// a message first shows.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	private static String dialogMessage() {
		AlertDialog dialog = dialog();
		// Null when no dialog exists or it has been closed, so tests can assert that no warning
		// showed.
		return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
	}

	private static boolean hasLicense() {
		return SharedPrefsUtils.hasLicense(RuntimeEnvironment.getApplication(), null,
				LicenseUtil.getGPlayProductName(RuntimeEnvironment.getApplication()));
	}

	/**
	 * At the fresh install date there is no dialog and no payment; 20 days back the dialog reports
	 * 24 days left once, a second opening stays silent, and 44.5 days back it reports expiry
	 * today.
	 */
	@Test
	public void trialRunsTrainingWithOneWarningPerBand() throws Exception {
		addUnfinishedWorkout();
		final TrainingActivity fresh = openTraining().get();
		waitFor(() -> "Monday".equals(shownText(fresh, R.id.training_workoutname)));
		assertNull(shadowOf(fresh).peekNextStartedActivity());
		assertNull(dialogMessage());

		installedDaysAgo(20);
		TrainingActivity training = openTraining().get();
		waitFor(() -> dialogMessage() != null);
		assertEquals("Days left in your trial: 24.", dialogMessage());
		assertEquals("Trial version", shadowOf(dialog()).getTitle().toString());
		assertFalse(training.isFinishing());

		// A second opening at the same install date must not warn again.
		training = openTraining().get();
		assertNull(dialogMessage());
		assertNull(shadowOf(training).peekNextStartedActivity());

		installedDaysAgo(44.5);
		openTraining();
		waitFor(() -> dialogMessage() != null);
		assertEquals("Your trial expires today.", dialogMessage());
	}

	@Test
	public void afterTheTrialCancellingThePaymentClosesTraining() throws Exception {
		addUnfinishedWorkout();
		// 46 days back is past expiry, so training opens the payment screen while its workout data
		// is still saved.
		installedDaysAgo(46);
		ActivityController<TrainingActivity> training = openTraining();
		ActivityController<AppPaymentActivity> payment = openPayment(training);
		assertNotNull(SharedPrefsUtils.loadWorkoutData(training.get()));
		AppPaymentActivity screen = payment.get();
		assertEquals("Press Purchase to buy the full version.", shownText(screen, R.id.apppayment_msg));

		// With no purchase set up, pressing Purchase is expected to end as cancelled, with the
		// button left enabled for a retry.
		screen.findViewById(R.id.apppayment_purchase_btn).performClick();
		settle();
		assertEquals("The purchase was cancelled. Please try again.", shownText(screen, R.id.apppayment_msg));
		assertTrue(screen.findViewById(R.id.apppayment_purchase_btn).isEnabled());

		// After backing out, training must finish and drop its saved workout data, while the
		// workout itself stays unfinished in the database and no licence is stored.
		closePayment(payment, training);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertTrue(training.get().isFinishing());
		assertNull(SharedPrefsUtils.loadWorkoutData(training.get()));
		assertEquals(1, DatabaseManager.getHelper().getUnfinishedWorkouts(1).size());
		assertFalse(hasLicense());
	}

	@Test
	public void paymentScreenShowsNotSupportedAndFailed() throws Exception {
		ActivityController<SettingsActivity> settings = openSettings();
		// First switch case: billing not supported, so the purchase button is disabled and only
		// back leaves the screen.
		MarketBillingStandIn.setUnavailableForTest(true, false);
		clickPreference(settings.get(), "buynow");
		AppPaymentActivity screen = openPayment(settings).get();
		assertEquals("Buy the full version to keep using all features.", shownText(screen, R.id.apppayment_info));
		assertEquals("In-app billing is not supported on this device.", shownText(screen, R.id.apppayment_msg));
		assertFalse(screen.findViewById(R.id.apppayment_purchase_btn).isEnabled());
		screen.onBackPressed();
		// openPayment paused settings, so it is resumed before the next click.
		settings.resume();

		// Second switch case: the purchase fails, the message says so and the screen stays open
		// for a retry.
		MarketBillingStandIn.setUnavailableForTest(false, true);
		clickPreference(settings.get(), "buynow");
		screen = openPayment(settings).get();
		screen.findViewById(R.id.apppayment_purchase_btn).performClick();
		settle();
		assertEquals("The purchase failed. Please try again.", shownText(screen, R.id.apppayment_msg));
		assertTrue(screen.findViewById(R.id.apppayment_purchase_btn).isEnabled());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void licenceCheckErrorShowsItsDialogAndClosesTraining() throws Exception {
		addUnfinishedWorkout();
		// With no settings row the licence cannot be checked, so the error dialog appears instead
		// of the trial warning.
		DatabaseManager.getHelper().getWritableDatabase().execSQL("DELETE FROM settings");
		ActivityController<TrainingActivity> training = openTraining();
		waitFor(() -> dialogMessage() != null);
		assertEquals("The license could not be checked. Please check your connection and try again.", dialogMessage());
		assertFalse(training.get().isFinishing());

		// Training closes only once the dialog is confirmed, and no payment screen is started.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(training.get().isFinishing());
		assertNull(shadowOf(training.get()).peekNextStartedActivity());
	}

	@Test
	public void paidPurchaseIsRecordedAndTrainingStays() throws Exception {
		addUnfinishedWorkout();
		installedDaysAgo(46);
		ActivityController<TrainingActivity> training = openTraining();
		ActivityController<AppPaymentActivity> payment = openPayment(training);
		AppPaymentActivity screen = payment.get();
		MarketBillingStandIn.setPurchasedForTest(LicenseUtil.getGPlayProductName(screen));

		screen.findViewById(R.id.apppayment_purchase_btn).performClick();
		// Runs main looper tasks one at a time, at most 50, to catch the interim processing
		// message that settle would run straight past.
		for (int i = 0; i < 50 && shownText(screen, R.id.apppayment_msg).isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals("Processing the payment…", shownText(screen, R.id.apppayment_msg));
		settle();
		assertEquals("Thank you! The full version is now active.", shownText(screen, R.id.apppayment_msg));
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(hasLicense());

		// With RESULT_OK training stays and keeps its workout data, and a new opening no longer
		// asks for payment.
		closePayment(payment, training);
		assertFalse(training.get().isFinishing());
		assertNotNull(SharedPrefsUtils.loadWorkoutData(training.get()));
		training = openTraining();
		assertNull(shadowOf(training.get()).peekNextStartedActivity());
		assertFalse(training.get().isFinishing());
	}

	@Test
	public void anEarlierPurchaseIsRestoredWithoutPressing() throws Exception {
		addUnfinishedWorkout();
		installedDaysAgo(46);
		// The purchase is set before the payment screen opens, so the screen is expected to
		// restore it and finish by itself.
		MarketBillingStandIn.setPurchasedForTest(LicenseUtil.getGPlayProductName(RuntimeEnvironment.getApplication()));
		ActivityController<TrainingActivity> training = openTraining();
		ActivityController<AppPaymentActivity> payment = openPayment(training);
		waitFor(() -> payment.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(payment.get()).getResultCode());
		assertTrue(hasLicense());
		closePayment(payment, training);
		assertFalse(training.get().isFinishing());
	}

	@Test
	public void settingsBackupPressedTwiceAndLicenceCheckError() throws Exception {
		ActivityController<SettingsActivity> settings = openSettings();
		// Deleting the settings rows makes the licence check fail; clicking backup twice must
		// still show the retrieving toast, then the error dialog, and open no screen.
		DatabaseManager.getHelper().getWritableDatabase().execSQL("DELETE FROM settings");
		clickPreference(settings.get(), "shared_pref_backuprestorescreen");
		clickPreference(settings.get(), "shared_pref_backuprestorescreen");
		assertEquals("Retrieving purchase data…", toast());
		waitFor(() -> "The license could not be checked. Please check your connection and try again.".equals(dialogMessage()));
		assertNull(shadowOf(settings.get()).peekNextStartedActivity());
	}
}
