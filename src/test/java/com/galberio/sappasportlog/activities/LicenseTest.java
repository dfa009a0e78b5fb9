package com.galberio.sappasportlog.activities;

import static com.galberio.sappasportlog.AppTest.settle;
import static com.galberio.sappasportlog.AppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingStandIn;
import com.galberio.sappasportlog.AppTest;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The trial on the training screen, the payment screen and the licence parts of the settings. */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

	private static final long DAY = 24L * 60 * 60 * 1000;

	private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
	/** The intent that started the last payment screen; its result is handed back with it. */
	private Intent paymentRequest;

	@After
	public void close() throws Exception {
		for (int i = opened.size() - 1; i >= 0; i--) {
			opened.get(i).close();
		}
		MarketBillingStandIn.setPurchasedForTest(null);
		MarketBillingStandIn.setUnavailableForTest(false, false);
		DatabaseManager.reset();
	}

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
		DatabaseManager.getHelper().getWritableDatabase().execSQL("UPDATE settings SET install_date = ?",
				new Object[] { System.currentTimeMillis() - (long) (days * DAY) });
	}

	private HomeActivity openHome() throws Exception {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		opened.add(home);
		final HomeActivity activity = home.get();
		waitFor(() -> activity.findViewById(R.id.home_pending_bar_container).getVisibility() == View.GONE);
		return activity;
	}

	/** Home's continue button, as the user presses it with a workout unfinished. */
	private ActivityController<TrainingActivity> openTraining() throws Exception {
		ShadowDialog.reset();
		HomeActivity home = openHome();
		home.findViewById(R.id.home_btn_new_training).performClick();
		return open(home);
	}

	private ActivityController<SettingsActivity> openSettings() throws Exception {
		HomeActivity home = openHome();
		assertTrue(shadowOf(home).clickMenuItem(R.id.home_action_menu_settings));
		return open(home);
	}

	private <T extends Activity> ActivityController<T> open(Activity from) throws Exception {
		ActivityController<T> next = AppTest.startNext(from);
		opened.add(next);
		return next;
	}

	/** The payment screen that the given screen started; the screen below stays visible, paused. */
	private ActivityController<AppPaymentActivity> openPayment(ActivityController<?> from) throws Exception {
		waitFor(() -> shadowOf(from.get()).peekNextStartedActivity() != null);
		paymentRequest = shadowOf(from.get()).peekNextStartedActivity();
		assertEquals(AppPaymentActivity.class.getName(), paymentRequest.getComponent().getClassName());
		from.pause();
		return open(from.get());
	}

	/** The payment screen closes (back when it is still open) and its result reaches the screen below. */
	private void closePayment(ActivityController<AppPaymentActivity> payment, ActivityController<?> from) throws Exception {
		if (!payment.get().isFinishing()) {
			payment.get().onBackPressed();
		}
		opened.remove(payment);
		payment.close();
		shadowOf(from.get()).receiveResult(paymentRequest, shadowOf(payment.get()).getResultCode(), shadowOf(payment.get()).getResultIntent());
		from.resume();
		settle();
	}

	private static String text(Activity activity, int id) {
		TextView view = (TextView) activity.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	private static String dialogMessage() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
	}

	private static void clickPreference(SettingsActivity activity, String key) {
		PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("SettingsFragment");
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == fragment.findPreference(key)) {
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		fail("no preference " + key);
	}

	private static boolean hasLicense() {
		return SharedPrefsUtils.hasLicense(RuntimeEnvironment.getApplication(), null,
				LicenseUtil.getGPlayProductName(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void trialRunsTrainingWithOneWarningPerBand() throws Exception {
		addUnfinishedWorkout();
		final TrainingActivity fresh = openTraining().get();
		waitFor(() -> "Monday".equals(text(fresh, R.id.training_workoutname)));
		assertNull(shadowOf(fresh).peekNextStartedActivity());
		assertNull(dialogMessage());

		installedDaysAgo(20);
		TrainingActivity training = openTraining().get();
		waitFor(() -> dialogMessage() != null);
		assertEquals("Days left in your trial: 24.", dialogMessage());
		assertEquals("Trial version", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		assertFalse(training.isFinishing());

		training = openTraining().get();
		assertNull(dialogMessage());
		assertNull(shadowOf(training).peekNextStartedActivity());
	}

	@Test
	public void trialWarningsOfTheLaterBandsAndTheLastDay() throws Exception {
		addUnfinishedWorkout();
		installedDaysAgo(40);
		openTraining();
		waitFor(() -> dialogMessage() != null);
		assertEquals("Days left in your trial: 4.", dialogMessage());

		installedDaysAgo(44.5);
		openTraining();
		waitFor(() -> dialogMessage() != null);
		assertEquals("Your trial expires today.", dialogMessage());
	}

	@Test
	public void afterTheTrialCancellingThePaymentClosesTraining() throws Exception {
		addUnfinishedWorkout();
		installedDaysAgo(46);
		ActivityController<TrainingActivity> training = openTraining();
		ActivityController<AppPaymentActivity> payment = openPayment(training);
		assertNotNull(SharedPrefsUtils.loadWorkoutData(training.get()));
		AppPaymentActivity screen = payment.get();
		assertEquals("Press Purchase to buy the full version.", text(screen, R.id.apppayment_msg));

		screen.findViewById(R.id.apppayment_purchase_btn).performClick();
		settle();
		assertEquals("The purchase was cancelled. Please try again.", text(screen, R.id.apppayment_msg));
		assertTrue(screen.findViewById(R.id.apppayment_purchase_btn).isEnabled());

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
		MarketBillingStandIn.setUnavailableForTest(true, false);
		clickPreference(settings.get(), "buynow");
		AppPaymentActivity screen = openPayment(settings).get();
		assertEquals("In-app billing is not supported on this device.", text(screen, R.id.apppayment_msg));
		assertFalse(screen.findViewById(R.id.apppayment_purchase_btn).isEnabled());
		screen.onBackPressed();
		settings.resume();

		MarketBillingStandIn.setUnavailableForTest(false, true);
		clickPreference(settings.get(), "buynow");
		screen = openPayment(settings).get();
		screen.findViewById(R.id.apppayment_purchase_btn).performClick();
		settle();
		assertEquals("The purchase failed. Please try again.", text(screen, R.id.apppayment_msg));
		assertTrue(screen.findViewById(R.id.apppayment_purchase_btn).isEnabled());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void licenceCheckErrorShowsItsDialogAndClosesTraining() throws Exception {
		addUnfinishedWorkout();
		DatabaseManager.getHelper().getWritableDatabase().execSQL("DELETE FROM settings");
		ActivityController<TrainingActivity> training = openTraining();
		waitFor(() -> dialogMessage() != null);
		assertEquals("The license could not be checked. Please check your connection and try again.", dialogMessage());
		assertFalse(training.get().isFinishing());

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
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
		for (int i = 0; i < 50 && text(screen, R.id.apppayment_msg).isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals("Processing the payment…", text(screen, R.id.apppayment_msg));
		settle();
		assertEquals("Thank you! The full version is now active.", text(screen, R.id.apppayment_msg));
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(hasLicense());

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
	public void settingsBuyNowAndBackupNeedAFullLicence() throws Exception {
		ActivityController<SettingsActivity> settings = openSettings();
		clickPreference(settings.get(), "buynow");
		AppPaymentActivity screen = openPayment(settings).get();
		assertEquals("Buy the full version to keep using all features.", text(screen, R.id.apppayment_info));
		screen.onBackPressed();
		settings.resume();

		// A fresh install is in the trial, which backup and restore do not accept.
		clickPreference(settings.get(), "shared_pref_backuprestorescreen");
		ActivityController<AppPaymentActivity> payment = openPayment(settings);
		assertEquals("This feature is available in the full version.", text(payment.get(), R.id.apppayment_info));
		closePayment(payment, settings);
		assertNull(shadowOf(settings.get()).peekNextStartedActivity());
		assertFalse(settings.get().isFinishing());

		MarketBillingStandIn.setPurchasedForTest(LicenseUtil.getGPlayProductName(settings.get()));
		clickPreference(settings.get(), "shared_pref_backuprestorescreen");
		payment = openPayment(settings);
		payment.get().findViewById(R.id.apppayment_purchase_btn).performClick();
		settle();
		closePayment(payment, settings);
		assertEquals(SettingsBackupRestoreActivity.class.getName(),
				shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(settings.get().isFinishing());

		final Preference buyNow = ((PreferenceFragment) openSettings().get().getFragmentManager()
				.findFragmentByTag("SettingsFragment")).findPreference("buynow");
		waitFor(() -> !buyNow.isEnabled());
		assertEquals("The full version is active. Thank you!", buyNow.getSummary().toString());
	}

	@Test
	public void settingsBackupPressedTwiceAndLicenceCheckError() throws Exception {
		ActivityController<SettingsActivity> settings = openSettings();
		DatabaseManager.getHelper().getWritableDatabase().execSQL("DELETE FROM settings");
		clickPreference(settings.get(), "shared_pref_backuprestorescreen");
		clickPreference(settings.get(), "shared_pref_backuprestorescreen");
		assertEquals("Retrieving purchase data…", ShadowToast.getTextOfLatestToast());
		waitFor(() -> "The license could not be checked. Please check your connection and try again.".equals(dialogMessage()));
		assertNull(shadowOf(settings.get()).peekNextStartedActivity());
	}
}
