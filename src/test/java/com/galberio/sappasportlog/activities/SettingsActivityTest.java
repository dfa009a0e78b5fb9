/*
 * Robolectric tests that drive the settings screen through its preferences, list and text dialogs
 * and the screens it starts for a result, then check that each value shows up where other code
 * reads it: Home's theme and language, the training screen, the rest-timer notification, the stats
 * check box and SharedPrefsUtils. The static helpers openBackupRestore, returnResult, type and
 * choose have package access so the backup and restore tests reuse them. They rely on AppTest to
 * start screens, find preferences and dialogs and let queued work run. Every test opens settings
 * through openSettings, and closeScreens runs after each one.
 */
package com.galberio.sappasportlog.activities;

import static com.galberio.sappasportlog.AppTest.click;
import static com.galberio.sappasportlog.AppTest.closeScreens;
import static com.galberio.sappasportlog.AppTest.dialog;
import static com.galberio.sappasportlog.AppTest.idle;
import static com.galberio.sappasportlog.AppTest.next;
import static com.galberio.sappasportlog.AppTest.openSettings;
import static com.galberio.sappasportlog.AppTest.pref;
import static com.galberio.sappasportlog.AppTest.start;
import static com.galberio.sappasportlog.AppTest.startHome;
import static com.galberio.sappasportlog.AppTest.text;
import static com.galberio.sappasportlog.AppTest.toast;
import static com.galberio.sappasportlog.AppTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.android.vending.billing.MarketBillingStandIn;
import com.galberio.sappasportlog.AppTest;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.apps.GymGymApp;
import com.galberio.sappasportlog.models.conf.Conf;
import com.galberio.sappasportlog.persistence.DatabaseManager;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.Workout;
import com.galberio.sappasportlog.receivers.RestTimerReceiver;
import com.galberio.sappasportlog.utils.LicenseUtil;
import com.galberio.sappasportlog.utils.SharedPrefsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@After
	public void close() {
		// JUnit runs this after every test, passed or failed, so screens one test opened are
		// handed to closeScreens before the next test starts.
		closeScreens();
	}

	static Context context() {
		// Preference reads through SharedPrefsUtils take this application context, so they can be
		// checked after the screen that wrote them is gone.
		return GymGymApp.getContext();
	}

	/**
	 * Settings, then Backup and restore on a device where the app was bought: the store knows the
	 * purchase, and the payment screen that the licence check opens restores it.
	 */
	static ActivityController<SettingsBackupRestoreActivity> openBackupRestore() throws Exception {
		// Marked as bought before the payment screen is started, so that screen can finish without
		// a tap on its purchase button, as the waitFor below expects.
		MarketBillingStandIn.setPurchasedForTest(LicenseUtil.getGPlayProductName(context()));
		ActivityController<SettingsActivity> controller = openSettings();
		final SettingsActivity settings = controller.get();
		// The tap does not open Backup and restore itself: settings first starts the payment
		// screen for a result, and startedForResult fetches that intent.
		click(settings, "shared_pref_backuprestorescreen");
		Intent payment = AppTest.startedForResult(settings, AppPaymentActivity.class);
		// Robolectric only records the intents a screen starts, so the payment screen is started
		// by hand from the recorded intent.
		final AppPaymentActivity pay = start(AppPaymentActivity.class, payment).get();
		waitFor(() -> pay.isFinishing());
		// The payment screen's own result code goes back to settings with no data; settings then
		// finishes, and next returns the screen it started.
		returnResult(controller, payment, shadowOf(pay).getResultCode(), null);
		waitFor(() -> settings.isFinishing());
		return next(settings);
	}

	/** Hands the result of the screen that the given one started for a result back to it, as the system does. */
	static void returnResult(ActivityController<? extends Activity> screen, Intent request, int resultCode, Intent data) throws Exception {
		// Pausing before the result and resuming after it follows the order the system uses when a
		// screen comes back to the front with a result.
		screen.pause();
		shadowOf(screen.get()).receiveResult(request, resultCode, data);
		screen.resume();
		// Settling comes last so that any work the result handler starts is done before the caller
		// checks the screen.
		AppTest.settle();
	}

	/** Taps the preference, types the text into its dialog and presses OK. */
	static void type(Activity screen, String key, String text) {
		click(screen, key);
		((EditTextPreference) pref(screen, key)).getEditText().setText(text);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets posted listeners run, so the title or toast the caller checks is already updated.
		idle();
	}

	/** Taps the list preference and picks the entry. */
	static void choose(Activity screen, String key, String entry) {
		click(screen, key);
		// The entry is looked up by its shown label, so the string passed must match one of the
		// list's entries exactly.
		int index = Arrays.asList(((ListPreference) pref(screen, key)).getEntries()).indexOf(entry);
		ListView list = dialog().getListView();
		// Tapping the row chooses the value and closes the dialog, as a user's tap in a
		// ListPreference dialog does.
		list.performItemClick(list.getChildAt(index), index, index);
		idle();
	}

	@Test
	public void settingsAreKeptAndReadWhereTheAppReadsThem() throws Exception {
		// A workout with a start date and the exercise with id 9 is stored before any setting
		// changes, so the Home and training steps below run with it in the database.
		Exercise benchPress = DatabaseManager.getHelper().getExerciseByID(9);
		Workout unfinished = new Workout();
		unfinished.setName("Today");
		unfinished.setStartDate(new Date());
		unfinished.setExercises(new ArrayList<Exercise>(Arrays.asList(benchPress)));
		DatabaseManager.getHelper().createWorkout(unfinished);

		ActivityController<SettingsActivity> controller = openSettings();
		SettingsActivity settings = controller.get();
		// Typing 90 must change the title to the formatted text with 90 in it; the other test
		// shows that the title starts with 60.
		type(settings, "shared_pref_default_resttime", "90");
		assertEquals(settings.getString(R.string.settings_defaultresttime_pref, "90"), pref(settings, "shared_pref_default_resttime").getTitle());
		click(settings, "shared_pref_resttime_soundeffect");
		// The sound preference asks for a ringtone through the platform's picker, started for a
		// result.
		Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri bell = Uri.parse("content://media/internal/audio/media/7");
		// The answer is a fixed content URI as the picked ringtone; the rest notification later
		// has to carry this exact URI.
		returnResult(controller, picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, bell));
		// Each box is tapped once and so flips from its default. The checks below read report
		// errors, screen blink, keep-screen-on, vibration and the stats measures box as off
		// afterwards, so each of these starts as on.
		for (String box : new String[] {"shared_pref_resttime_vibrate", "shared_pref__resttimer_screenblink",
				"shared_pref_prevent_screendim", "shared_pref_showallmeasures", "shared_pref_reporterrors"}) {
			click(settings, box);
		}
		choose(settings, "shared_pref_custom_orientation", "Landscape");
		choose(settings, "shared_pref_workout_autovalues", "Values of the previous set");
		choose(settings, "shared_pref_customtheme", "Dark");
		choose(settings, "shared_pref_customlocale", "German");

		// Back returns to Home, which opens in the new theme and language.
		settings.onBackPressed();
		HomeActivity home = AppTest.<HomeActivity>next(settings).get();
		// callGetThemeResId gives the theme resource that Home set on itself, here the dark style.
		assertEquals(R.style.GymGymThemeDark, (int) shadowOf(home).callGetThemeResId());
		assertEquals("de", home.getResources().getConfiguration().locale.getLanguage());
		assertFalse(SharedPrefsUtils.isReportErrors(context()));
		assertFalse(SharedPrefsUtils.isRestTimeBlinkScreen(context()));
		assertEquals(90, SharedPrefsUtils.getDefaultRestTime(context()));

		// The workout screen: orientation, dimming, values of the previous set.
		waitFor(() -> home.findViewById(R.id.home_pending_bar_container).getVisibility() == View.GONE);
		home.findViewById(R.id.home_btn_new_training).performClick();
		TrainingActivity training = AppTest.<TrainingActivity>next(home).get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, training.getRequestedOrientation());
		// Zero means FLAG_KEEP_SCREEN_ON is not in the window flags, because preventing dimming
		// was switched off above.
		assertEquals(0, training.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// "Values of the previous set" is stored as 1.
		assertEquals(1, SharedPrefsUtils.getAutovalues(training));

		// The rest timer's end: the chosen sound, no vibration.
		new RestTimerReceiver().onReceive(context(), new Intent().putExtra("time", 90000L));
		NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification rest = shadowOf(manager).getNotification(R.string.newtraining_notif_rest_id);
		assertEquals(bell, rest.sound);
		// A null vibrate pattern shows that vibration, switched off above, is left out of the
		// notification.
		assertNull(rest.vibrate);

		// The stats screen's box.
		HomeActivity again = startHome();
		again.findViewById(R.id.home_btn_stats).performClick();
		StatsActivity stats = AppTest.<StatsActivity>next(again).get();
		assertFalse(((CheckBox) stats.findViewById(R.id.stats_showmeasures_checkbox)).isChecked());
	}

	@Test
	public void defaultRestTimeTakesOnlyAPositiveWholeNumber() throws Exception {
		SettingsActivity settings = openSettings().get();
		// With nothing stored, the title is built from the default of 60 seconds.
		String title = settings.getString(R.string.settings_defaultresttime_pref, "60");
		assertEquals(title, pref(settings, "shared_pref_default_resttime").getTitle());
		// Zero and empty text are each refused: neither changes the title nor the stored 60.
		for (String mistake : new String[] {"0", ""}) {
			type(settings, "shared_pref_default_resttime", mistake);
			assertEquals(title, pref(settings, "shared_pref_default_resttime").getTitle());
			assertEquals(60, SharedPrefsUtils.getDefaultRestTime(context()));
		}
	}

	@Test
	public void hintsAreShownAgainAfterTheReset() throws Exception {
		// Every resettable hint is marked as seen 99 times and the stats zoom hint count is set to
		// 3. The single commit on the last put writes all of them before the screen opens.
		SharedPreferences.Editor seen = PreferenceManager.getDefaultSharedPreferences(context()).edit();
		for (String hint : Conf.RESETTABLE_HINTS) {
			seen.putInt(hint, 99);
		}
		seen.putInt(Conf.SHARED_PREF_STATS_ZOOM_HINT, 3).commit();
		SettingsActivity settings = openSettings().get();
		// The reset shows a done toast and clears every counter: each listed hint counts as unseen
		// again (threshold 0), and the zoom hint count goes back to 0.
		click(settings, "shared_pref_resethints");
		assertEquals(settings.getString(R.string.settings_hints_done), toast());
		for (String hint : Conf.RESETTABLE_HINTS) {
			assertTrue(hint, SharedPrefsUtils.isShowHint(context(), hint, 0));
		}
		assertEquals(0, SharedPrefsUtils.getShowStatsZoomHintCount(context()));
	}

	@Test
	public void feedbackIsAMailWithTheDeviceId() throws Exception {
		// A known ANDROID_ID is written into the secure settings that Robolectric keeps, so the
		// mail subject can be checked against it.
		Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		SettingsActivity settings = openSettings().get();
		click(settings, "feedback");
		// Feedback is sent through a chooser wrapping an ACTION_SEND mail of type message/rfc822,
		// to the single address in the string resource and with a subject that holds the device
		// id.
		Intent chooser = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] {settings.getString(R.string.settings_feedback_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(settings.getString(R.string.settings_feedback_subject, "a1b2c3"), mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void backupAndRestoreNeedTheFullLicence() throws Exception {
		ActivityController<SettingsActivity> controller = openSettings();
		final SettingsActivity settings = controller.get();
		// Buying is offered before the purchase; the end of the test checks that it is switched
		// off afterwards.
		assertTrue(pref(settings, "buynow").isEnabled());

		// Within the trial: the payment screen, for the paid feature.
		click(settings, "shared_pref_backuprestorescreen");
		Intent payment = AppTest.startedForResult(settings, AppPaymentActivity.class);
		// Within the trial the payment screen opens with paidFeature set, so it explains that this
		// is a paid feature.
		assertTrue(payment.getBooleanExtra("paidFeature", false));

		// Not bought: the store cancels, Back, and Settings stays.
		AppPaymentActivity pay = start(AppPaymentActivity.class, payment).get();
		AppTest.settle();
		assertEquals(pay.getString(R.string.apppayment_fullfeature), text(pay, R.id.apppayment_info));
		// Nothing is bought yet, so the purchase tap ends in the cancelled message.
		pay.findViewById(R.id.apppayment_purchase_btn).performClick();
		AppTest.settle();
		assertEquals(pay.getString(R.string.apppayment_cancelled_tryagain), text(pay, R.id.apppayment_msg));
		// Back finishes the payment screen; settings gets its result code and stays open.
		pay.onBackPressed();
		returnResult(controller, payment, shadowOf(pay).getResultCode(), null);
		assertFalse(settings.isFinishing());

		// Bought: Backup and restore opens, and Settings shows the licence.
		click(settings, "shared_pref_backuprestorescreen");
		payment = AppTest.startedForResult(settings, AppPaymentActivity.class);
		pay = start(AppPaymentActivity.class, payment).get();
		AppTest.settle();
		// Marked as bought after the payment screen has started but before the tap, so it is the
		// tap that finds the purchase.
		MarketBillingStandIn.setPurchasedForTest(LicenseUtil.getGPlayProductName(context()));
		pay.findViewById(R.id.apppayment_purchase_btn).performClick();
		// The lambda needs an effectively final variable, and pay is assigned twice in this
		// method.
		final AppPaymentActivity paying = pay;
		AppTest.waitFor(() -> paying.isFinishing());
		returnResult(controller, payment, shadowOf(pay).getResultCode(), null);
		AppTest.waitFor(() -> settings.isFinishing());
		// Settings finished and then started Backup and restore, seen from the last intent it
		// recorded.
		assertEquals(SettingsBackupRestoreActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		// A new settings screen reads the licence again; the buy preference is switched off,
		// possibly after a delay, hence the waitFor, and its summary becomes the bought text.
		Preference buynow = pref(openSettings().get(), "buynow");
		AppTest.waitFor(() -> !buynow.isEnabled());
		assertEquals(settings.getString(R.string.settings_resethints_summary_bought), buynow.getSummary());
	}
}
