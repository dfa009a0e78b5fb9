package com.galberio.sappasportlog;

import static org.junit.Assert.assertNotNull;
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
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingStandIn;
import com.galberio.sappasportlog.activities.HomeActivity;
import com.galberio.sappasportlog.activities.SettingsActivity;
import com.galberio.sappasportlog.persistence.DatabaseHelper;
import com.galberio.sappasportlog.persistence.DatabaseManager;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseResult;
import com.galberio.sappasportlog.persistence.entities.ExerciseSet;
import com.galberio.sappasportlog.persistence.entities.Workout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

/** What the screen tests share: the controllers work on their own threads, the views on the main one. */
public class AppTest {

	/** The screens that the running test opened, to be closed after it. */
	private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000 && !condition.call(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue("waited in vain", condition.call());
	}

	/** Lets the controllers' threads and the main looper settle. */
	public static void settle() throws Exception {
		for (int i = 0; i < 20; i++) {
			Thread.sleep(10);
			idle();
		}
	}

	/** Starts the activity that the given one started last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> startNext(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertTrue("no screen was started", next != null);
		Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
		settle();
		return controller;
	}

	/** Keeps the screen, to be closed after the test. */
	public static <T extends Activity> ActivityController<T> keep(ActivityController<T> screen) {
		screens.add(screen);
		return screen;
	}

	/** Starts the screen with the intent, as the system would; it is closed after the test. */
	public static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
		return keep(Robolectric.buildActivity(type, intent).setup());
	}

	/** The screen that the given one started last, opened as the system would; it is closed after the test. */
	public static <T extends Activity> ActivityController<T> next(Activity from) throws Exception {
		return keep(startNext(from));
	}

	/** Home, once it has loaded what it shows. */
	public static HomeActivity startHome() throws Exception {
		final HomeActivity home = start(HomeActivity.class, null).get();
		waitFor(() -> home.findViewById(R.id.home_pending_bar_container).getVisibility() == View.GONE);
		return home;
	}

	/** Home, then Settings from its action-bar menu. */
	public static ActivityController<SettingsActivity> openSettings() throws Exception {
		HomeActivity home = startHome();
		shadowOf(home).clickMenuItem(R.id.home_action_menu_settings);
		assertTrue(home.isFinishing());
		return next(home);
	}

	/** Closes the screens that the test opened, the last first; the store sells nothing again and the database is new. */
	public static void closeScreens() {
		for (int i = screens.size() - 1; i >= 0; i--) {
			screens.get(i).close();
		}
		screens.clear();
		MarketBillingStandIn.setPurchasedForTest(null);
		MarketBillingStandIn.setUnavailableForTest(false, false);
		DatabaseManager.reset();
	}

	/**
	 * The intent with which the given screen started the given one for a result, once it has; the
	 * screens it started before are passed over.
	 */
	public static Intent startedForResult(Activity from, Class<? extends Activity> type) throws Exception {
		final Intent[] found = new Intent[1];
		waitFor(() -> {
			ShadowActivity.IntentForResult next;
			while (found[0] == null && (next = shadowOf(from).getNextStartedActivityForResult()) != null) {
				if (next.intent.getComponent() != null && type.getName().equals(next.intent.getComponent().getClassName())) {
					found[0] = next.intent;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Runs what the main looper holds now. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static DatabaseHelper db() {
		return DatabaseManager.getHelper();
	}

	/** The seeded dumbbell bench press (weight and repetitions). */
	public static Exercise benchPress() {
		return db().getExerciseByID(9);
	}

	/** The app's string, formatted with the arguments. */
	public static String string(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	/** The text of the screen's text view. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The text of the text view within the view. */
	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Taps the view and runs what the tap posted. */
	public static <T extends Activity> T click(T activity, int id) {
		activity.findViewById(id).performClick();
		idle();
		return activity;
	}

	@SuppressWarnings("unchecked")
	public static <T extends ListView> T list(Activity activity) {
		return (T) activity.findViewById(android.R.id.list);
	}

	/** Taps the screen's tab at the given position. */
	public static void tab(Activity activity, int tab) {
		((TabHost) activity.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(tab).performClick();
	}

	/** Chooses the item of the screen's options menu. */
	public static void menu(Activity screen, int id) {
		ShadowDialog.reset();
		assertNotNull("no menu item", shadowOf(screen).getOptionsMenu().findItem(id));
		shadowOf(screen).getOptionsMenu().performIdentifierAction(id, 0);
		idle();
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The dialog shown last. */
	public static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Types the text into the text dialog that shows and confirms it. */
	public static void typeInDialog(String text) throws Exception {
		idle();
		AlertDialog dialog = dialog();
		((EditText) dialog.findViewById(android.R.id.text2)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		settle();
	}

	/** Long-presses the list's row and chooses the item of its context menu; false when the row has no menu. */
	public static boolean contextMenu(ListView list, int position, int item) {
		list.setSelection(position);
		idle();
		if (!list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()))) {
			return false;
		}
		chooseMenuItem(item);
		return true;
	}

	/** Chooses the item of the context menu that shows. */
	public static void chooseMenuItem(int item) {
		idle();
		ListView items = dialog().getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == item) {
				shadowOf(items).performItemClick(i);
				idle();
				return;
			}
		}
		fail("no such menu item");
	}

	/** The preference of the settings screen shown. */
	public static Preference pref(Activity screen, String key) {
		return ((PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
	}

	/** Taps the preference's row. */
	public static void clickPreference(Activity screen, String key) {
		Preference preference = pref(screen, key);
		ListView list = list(screen);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				list.performItemClick(null, i, adapter.getItemId(i));
				return;
			}
		}
		throw new AssertionError(key + " is not shown");
	}

	/** Taps the preference's row and runs what the tap posted. */
	public static void click(Activity screen, String key) {
		clickPreference(screen, key);
		idle();
	}

	/**
	 * A finished workout of an hour with the exercise; each pair of values is one set: weight,
	 * repetitions.
	 */
	public static Workout addWorkout(String name, long start, Exercise exercise, String... weightsAndRepetitions) {
		Workout workout = new Workout();
		workout.setName(name);
		workout.setStartDate(new Date(start));
		workout.setEndDate(new Date(start + 3600000L));
		workout.setExercises(new ArrayList<Exercise>(Arrays.asList(exercise)));
		db().createWorkout(workout);
		for (int i = 0; i < weightsAndRepetitions.length; i += 2) {
			ExerciseResult result = new ExerciseResult();
			result.setWorkout(workout);
			result.setExercise(exercise);
			List<ExerciseSet> sets = new ArrayList<ExerciseSet>();
			for (int m = 0; m < 2; m++) {
				ExerciseSet set = new ExerciseSet();
				set.setMeasure(db().getMeasureByID(m == 0 ? 1 : 3));
				set.setValue(new BigDecimal(weightsAndRepetitions[i + m]));
				set.setResult(result);
				sets.add(set);
			}
			result.setSets(sets);
			db().createExerciseResult(result);
		}
		return workout;
	}

	public static List<String> workoutNames() {
		List<String> names = new ArrayList<String>();
		for (Workout workout : db().getAllWorkouts()) {
			names.add(workout.getName());
		}
		return names;
	}
}
