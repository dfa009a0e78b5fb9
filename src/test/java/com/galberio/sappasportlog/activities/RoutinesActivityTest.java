/*
 * Robolectric tests for the routines list and the new/edit routine screen, grouped by the user's
 * jobs. Helpers drive the screens as a user would. next() records the intent that started each
 * screen in intents, so that returnTo() can later hand the called screen's result back to its
 * caller, pausing and resuming the caller around it. Reading helpers turn shown rows into strings,
 * with "+" for a superset, and compare them with what the database stores for the same routine. A
 * screen must be opened through next() before returnTo() can find its intent.
 */
package com.galberio.sappasportlog.activities;

import static com.galberio.sappasportlog.AppTest.chooseMenuItem;
import static com.galberio.sappasportlog.AppTest.closeScreens;
import static com.galberio.sappasportlog.AppTest.dialog;
import static com.galberio.sappasportlog.AppTest.list;
import static com.galberio.sappasportlog.AppTest.settle;
import static com.galberio.sappasportlog.AppTest.startHome;
import static com.galberio.sappasportlog.AppTest.string;
import static com.galberio.sappasportlog.AppTest.text;
import static com.galberio.sappasportlog.AppTest.toast;
import static com.galberio.sappasportlog.AppTest.typeInDialog;
import static com.galberio.sappasportlog.AppTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.galberio.sappasportlog.AppTest;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.persistence.DatabaseHelper;
import com.galberio.sappasportlog.persistence.DatabaseManager;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.Routine;
import com.galberio.sappasportlog.persistence.entities.Workout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Routines (Home → routines) and the new/edit routine screen. The fresh database holds seven
 * routines, "Arms" (id 4: Hammer curl, Skull crushers, Concentration curl) first by name.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutinesActivityTest {

	/**
	 * Tests read and write through the same helper the screens use, so stored changes are seen on
	 * both sides.
	 */
	private final DatabaseHelper db = DatabaseManager.getHelper();
	/** The intent that started each screen. */
	private final Map<Activity, Intent> intents = new HashMap<>();

	@After
	public void close() {
		closeScreens();
	}

	// ---- the user's ways through the app

	private <T extends Activity> ActivityController<T> next(Activity from) throws Exception {
		// The intent is only peeked and left queued, then captured for whichever screen
		// AppTest.next returns.
		Intent intent = shadowOf(from).peekNextStartedActivity();
		ActivityController<T> next = AppTest.next(from);
		intents.put(next.get(), intent);
		return next;
	}

	private ActivityController<RoutinesActivity> openRoutines() throws Exception {
		HomeActivity home = startHome();
		home.findViewById(R.id.home_btn_routines).performClick();
		ActivityController<RoutinesActivity> routines = next(home);
		final ListView list = list(routines.get());
		// The list fills after the screen starts, so this waits for an adapter and more than one
		// row.
		waitFor(() -> list.getAdapter() != null && list.getChildCount() > 1);
		return routines;
	}

	/** Opens the new routine screen from the routines menu, its default name shown. */
	private ActivityController<NewRoutineActivity> openNewRoutine(RoutinesActivity routines) throws Exception {
		// clickMenuItem returns false if the menu item was not handled, which fails the test here.
		assertTrue(shadowOf(routines).clickMenuItem(R.id.routines_action_menu_add));
		final ActivityController<NewRoutineActivity> screen = next(routines);
		// The default name appears only once the screen has loaded it.
		waitFor(() -> name(screen.get()).length() > 0);
		return screen;
	}

	/** Taps the routine's row in the list and waits for the edit screen to show it. */
	private ActivityController<NewRoutineActivity> openEdit(RoutinesActivity routines, String routine) throws Exception {
		ListView list = list(routines);
		View row = row(list, routine);
		// performItemClick needs the row's adapter position and its id, so both are taken from the
		// list rather than the child index.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		final ActivityController<NewRoutineActivity> screen = next(routines);
		// Waits for the routine's name and more than two rows; Arms, for example, has three
		// exercises.
		waitFor(() -> routine.equals(name(screen.get())) && list(screen.get()).getChildCount() > 2);
		return screen;
	}

	/** Picks the exercises in the selector that the header button opens, and returns with them. */
	private void addExercises(ActivityController<NewRoutineActivity> screen, String... names) throws Exception {
		NewRoutineActivity activity = screen.get();
		activity.findViewById(R.id.newroutine_addexercise).performClick();
		ActivityController<ExerciseSelectorActivity> selector = next(activity);
		ExpandableListView list = (ExpandableListView) selector.get().findViewById(android.R.id.list);
		List<String> wanted = Arrays.asList(names);
		// Groups start collapsed. This first pass expands every group that holds a wanted
		// exercise, so that its children get views the second pass can click.
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
			for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
				if (wanted.contains(((Exercise) list.getExpandableListAdapter().getChild(g, c)).getName())) {
					list.expandGroup(g);
				}
			}
		}
		// Lets the expanded groups lay out their child rows before they are searched.
		settle();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(android.R.id.text1);
			if (text != null && wanted.contains(text.getText().toString())) {
				// Child indexes count from the first visible row, so adding
				// getFirstVisiblePosition gives the flat position that performItemClick expects.
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
			}
		}
		selector.get().findViewById(R.id.exercisesselector_okbutton).performClick();
		// The OK button finishes the selector, and its result then goes back to the routine
		// screen.
		returnTo(screen, selector.get());
	}

	/** The called screen has finished: the caller gets its result and is resumed. */
	private void returnTo(ActivityController<? extends Activity> caller, Activity called) throws Exception {
		// The result may only be delivered once the called screen has finished.
		assertTrue(called.isFinishing());
		// Android delivers a result to a paused caller and then resumes it. The same order here
		// lets the screen handle the result as it would on a device.
		caller.pause();
		// The result is matched to the intent saved by next(), so the called screen must have been
		// opened through it.
		shadowOf(caller.get()).receiveResult(intents.get(called), shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
		caller.resume();
		settle();
	}

	/** Long-presses a row and picks an item of the context menu that opens. */
	private static void contextMenu(ListView list, String row, int itemId) throws Exception {
		// The long press opens the row's context menu, and chooseMenuItem then picks from it.
		row(list, row).performLongClick();
		chooseMenuItem(itemId);
		settle();
	}

	private static void rename(NewRoutineActivity screen, String name) throws Exception {
		screen.findViewById(R.id.newroutine_name).performClick();
		// Lets the name dialog open before typing into it.
		settle();
		typeInDialog(name);
	}

	/** Moves a finger over the list, in a few steps: from the drag handle to drag, sideways to swipe. */
	private static void gesture(ListView list, String row, float x0, float x1, String toRow) throws Exception {
		View from = row(list, row);
		View to = row(list, toRow);
		// The finger starts and ends at the vertical middle of each row.
		float y0 = (from.getTop() + from.getBottom()) / 2f;
		float y1 = (to.getTop() + to.getBottom()) / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		// Five moves, each a fifth of the way. For a right swipe from x 100 to 250 they are 130,
		// 160, 190, 220 and 250, at t+10 to t+50, and the finger lifts at t+60.
		for (int k = 1; k <= 5; k++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * k, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * k / 5, y0 + (y1 - y0) * k / 5, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
		settle();
	}

	private static void drag(ListView list, String row, String toRow) throws Exception {
		// x stays at 24, so the finger moves only vertically, from the handle's row to the target
		// row.
		gesture(list, row, 24, 24, toRow);
	}

	private static void swipe(ListView list, String row, boolean right) throws Exception {
		// Start and end row are the same, so y stays fixed. Right moves x from 100 to 250 and left
		// from 250 to 100.
		gesture(list, row, right ? 100 : 250, right ? 250 : 100, row);
	}

	// ---- reading the screen and the database

	private static String name(NewRoutineActivity screen) {
		return text(screen, R.id.newroutine_name);
	}

	/** The shown row with the given first text. */
	private static View row(ListView list, String text) {
		// Only rows that have views are searched; a row scrolled out of sight is not found and the
		// test fails with an AssertionError.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView first = (TextView) list.getChildAt(i).findViewById(android.R.id.text1);
			if (first != null && text.equals(first.getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The shown rows' first texts; "+" marks a shown superset sign. */
	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView text = (TextView) list.getChildAt(i).findViewById(android.R.id.text1);
			if (text != null) {
				// A visible icon2 view marks the row as a superset.
				View superset = list.getChildAt(i).findViewById(android.R.id.icon2);
				rows.add(text.getText() + (superset != null && superset.getVisibility() == View.VISIBLE ? "+" : ""));
			}
		}
		return rows;
	}

	private static String counts(ListView list) {
		StringBuilder counts = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Each row's second text is bracketed even when empty, so a row never performed reads
			// "[]", e.g. "[2][1][][][][]".
			TextView text = (TextView) list.getChildAt(i).findViewById(android.R.id.text2);
			if (text != null) {
				counts.append('[').append(text.getText()).append(']');
			}
		}
		return counts.toString();
	}

	/** The routine's exercises as stored, in order; "+" marks a superset. */
	private List<String> stored(int routineId) {
		List<String> names = new ArrayList<>();
		// Names come in the order the database returns the routine's exercises.
		for (Exercise exercise : db.getExercisesForRoutine(db.getRoutineByID(routineId))) {
			names.add(exercise.getName() + (exercise.isSuperSet() ? "+" : ""));
		}
		return names;
	}

	private List<String> routineNames() {
		List<String> names = new ArrayList<>();
		for (Routine routine : db.getAllRoutines()) {
			names.add(routine.getName());
		}
		return names;
	}

	/**
	 * Stores a workout for the routine with the routine's exercises. An unfinished one is left
	 * with no end date, which makes the routines button refuse to open.
	 */
	private void addWorkout(int routineId, boolean finished) {
		Workout workout = new Workout();
		workout.setName("Workout");
		workout.setStartDate(new Date());
		workout.setEndDate(finished ? new Date() : null);
		workout.setRoutine(db.getRoutineByID(routineId));
		workout.setExercises(db.getExercisesForRoutine(workout.getRoutine()));
		db.createWorkout(workout);
	}

	// ---- job 1: see the routines with how often each was performed

	@Test
	public void routinesAreListedWithTimesPerformed() throws Exception {
		// Two workouts for routine 4 and one for routine 6 give the counts [2] and [1] on the
		// first two rows, Arms and Arms light.
		addWorkout(4, true);
		addWorkout(4, true);
		addWorkout(6, true);

		ListView list = list(openRoutines().get());
		assertEquals(Arrays.asList("Arms", "Arms light", "Back and chest", "Compound lifts", "Full body", "Full upper body"),
				rows(list).subList(0, 6));
		// The six brackets take 3+3+2×4 = 14 characters, so only the first six rows' counts are
		// compared.
		assertEquals("[2][1][][][][]", counts(list).substring(0, 14));
	}

	@Test
	public void routinesAreRefusedWhileAWorkoutIsUnfinished() throws Exception {
		addWorkout(4, false);
		HomeActivity home = startHome();
		home.findViewById(R.id.home_btn_routines).performClick();
		assertEquals(string(R.string.home_error_cannot_edit_exercises), toast());
		// No screen was started after the refusal.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	// ---- job 2: create a routine

	@Test
	public void routineIsCreatedFromTheChosenExercises() throws Exception {
		ActivityController<RoutinesActivity> routines = openRoutines();
		ActivityController<NewRoutineActivity> screen = openNewRoutine(routines.get());
		// Seven routines exist, so the new one is named with 8.
		assertEquals(string(R.string.newroutine_defaultname, "8"), name(screen.get()));

		addExercises(screen, "Body weight", "High jump", "Long jump");
		ListView list = list(screen.get());
		assertEquals(Arrays.asList("Body weight", "High jump", "Long jump"), rows(list));
		// Dropping Long jump on Body weight moves it to the top.
		drag(list, "Long jump", "Body weight");
		assertEquals(Arrays.asList("Long jump", "Body weight", "High jump"), rows(list));
		// A right swipe marks a superset and a left swipe removes the mark, so only Long jump
		// keeps its "+".
		swipe(list, "Long jump", true);
		swipe(list, "High jump", true);
		swipe(list, "High jump", false);
		assertEquals(Arrays.asList("Long jump+", "Body weight", "High jump"), rows(list));
		contextMenu(list, "Body weight", R.id.newroutine_contextmenu_exercise_delete);
		assertEquals(Arrays.asList("Long jump+", "High jump"), rows(list));

		screen.get().findViewById(R.id.newroutine_create_routine).performClick();
		// The routine is stored as id 8 when create is clicked, before the screen returns.
		assertEquals(Arrays.asList("Long jump+", "High jump"), stored(8));
		assertEquals("Routine 8", db.getRoutineByID(8).getName());
		returnTo(routines, screen.get());
		final ListView shown = list(routines.get());
		// Listed last by name, below the screen's rows.
		waitFor(() -> shown.getCount() == 9);
		assertEquals("Routine 8", ((Routine) shown.getItemAtPosition(7)).getName());

		// The next one is named after the highest id.
		assertEquals(string(R.string.newroutine_defaultname, "9"), name(openNewRoutine(routines.get()).get()));
	}

	@Test
	public void creationNeedsANameAndAnExercise() throws Exception {
		ActivityController<NewRoutineActivity> screen = openNewRoutine(openRoutines().get());
		View create = screen.get().findViewById(R.id.newroutine_create_routine);
		create.performClick();
		// With no exercise chosen, create shows the missing-exercise toast.
		assertEquals(string(R.string.newroutine_invalid_exercisename2), toast());

		addExercises(screen, "Body weight");
		// Clears earlier toasts so the next read comes from this delete.
		ShadowToast.reset();
		contextMenu(list(screen.get()), "Body weight", R.id.newroutine_contextmenu_exercise_delete);
		assertEquals(string(R.string.newroutine_invalid_exercisename2), toast());
		// Deleting the only exercise is refused and the row stays.
		assertEquals(Arrays.asList("Body weight"), rows(list(screen.get())));

		rename(screen.get(), "");
		create.performClick();
		assertEquals(string(R.string.newroutine_invalid_exercisename1), toast());
		assertFalse(screen.get().isFinishing());
		// The highest routine id is still 7, so nothing was created.
		assertEquals(7, db.getMaxRoutineID().getId());
	}

	// ---- job 3: edit a routine, each change saved at once

	@Test
	public void routineEditsAreSavedAtOnce() throws Exception {
		// A finished workout for routine 7 makes it the favourite that Home opens at the end of
		// this test.
		addWorkout(7, true);
		ActivityController<RoutinesActivity> routines = openRoutines();
		ActivityController<NewRoutineActivity> screen = openEdit(routines.get(), "Arms");
		NewRoutineActivity edit = screen.get();
		assertEquals(string(R.string.newroutine_activityname_edit), edit.getActionBar().getTitle());
		// In edit mode the footer with the create button is hidden, because each change is stored
		// as soon as it is made, as the checks below show.
		assertEquals(View.GONE, edit.findViewById(R.id.newroutine_footer_container).getVisibility());
		ListView list = list(edit);

		rename(edit, "Arms and shoulders");
		assertEquals("Arms and shoulders", db.getRoutineByID(4).getName());
		drag(list, "Concentration curl", "Hammer curl");
		// The drag alone has already been written to the database, without any save step.
		assertEquals(Arrays.asList("Concentration curl", "Hammer curl", "Skull crushers"), stored(4));
		swipe(list, "Hammer curl", true);
		assertEquals(Arrays.asList("Concentration curl", "Hammer curl+", "Skull crushers"), stored(4));
		addExercises(screen, "Body weight");
		assertEquals(Arrays.asList("Concentration curl", "Hammer curl+", "Skull crushers", "Body weight"), stored(4));
		contextMenu(list, "Skull crushers", R.id.newroutine_contextmenu_exercise_delete);
		assertEquals(Arrays.asList("Concentration curl", "Hammer curl+", "Body weight"), stored(4));
		assertEquals(Arrays.asList("Concentration curl", "Hammer curl+", "Body weight"), rows(list));

		edit.onBackPressed();
		// Back finishes the edit screen, and returnTo hands its result to the list.
		returnTo(routines, edit);
		final ListView shown = list(routines.get());
		waitFor(() -> rows(shown).contains("Arms and shoulders"));

		// The favourite routine on Home opens the same screen.
		HomeActivity home = startHome();
		home.findViewById(R.id.home_stat_favoriteroutine_btn).performClick();
		final ActivityController<NewRoutineActivity> favourite = next(home);
		waitFor(() -> "Outdoor".equals(name(favourite.get())) && list(favourite.get()).getChildCount() > 2);
		// The screen opened from Home edits routine 7 the same way and stores the superset at
		// once.
		swipe(list(favourite.get()), "Walking", true);
		assertEquals(Arrays.asList("Walking+", "Hiking"), stored(7));
	}

	@Test
	public void editMistakesKeepTheStoredRoutine() throws Exception {
		ActivityController<NewRoutineActivity> screen = openEdit(openRoutines().get(), "Arms");
		NewRoutineActivity edit = screen.get();
		rename(edit, "");
		// An empty name is refused, and both the shown and the stored name stay "Arms".
		assertEquals(string(R.string.newroutine_invalid_exercisename1), toast());
		assertEquals("Arms", name(edit));
		assertEquals("Arms", db.getRoutineByID(4).getName());

		ListView list = list(edit);
		// Two of the three exercises can be deleted; deleting the last one is refused below.
		contextMenu(list, "Hammer curl", R.id.newroutine_contextmenu_exercise_delete);
		contextMenu(list, "Skull crushers", R.id.newroutine_contextmenu_exercise_delete);
		ShadowToast.reset();
		contextMenu(list, "Concentration curl", R.id.newroutine_contextmenu_exercise_delete);
		assertEquals(string(R.string.newroutine_invalid_exercisename2), toast());
		assertEquals(Arrays.asList("Concentration curl"), stored(4));
	}

	// ---- job 4: delete a routine after confirming

	@Test
	public void routinesAreDeletedAfterConfirmation() throws Exception {
		ListView list = list(openRoutines().get());
		contextMenu(list, "Arms", R.id.routines_contextmenu_routine_delete);
		AlertDialog dialog = dialog();
		assertEquals(string(R.string.generic_delete_item_title, "Arms"), shadowOf(dialog).getTitle().toString());
		// The negative button keeps the routine.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertTrue(routineNames().contains("Arms"));

		for (final String name : new String[] {"Arms", "Back and chest"}) {
			contextMenu(list, name, R.id.routines_contextmenu_routine_delete);
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			final ListView shown = list;
			// The row goes away after the list reloads, so it is awaited before the database is
			// checked.
			waitFor(() -> !rows(shown).contains(name));
			assertFalse(routineNames().contains(name));
		}
		// Seven routines minus the two deleted leaves five.
		assertEquals(5, routineNames().size());
	}

	// ---- job 5: start a workout from a routine, open its exercises' statistics

	@Test
	public void workoutsAndStatisticsOpenFromARoutine() throws Exception {
		RoutinesActivity routines = openRoutines().get();
		ListView list = list(routines);
		for (String name : new String[] {"Arms", "Compound lifts"}) {
			// A row's item id is the routine id, which the new-workout screen should check and the
			// database lookup below uses.
			int id = (int) list.getItemIdAtPosition(list.getPositionForView(row(list, name)));
			contextMenu(list, name, R.id.routines_contextmenu_routine_create);
			ActivityController<NewTrainingActivity> training = next(routines);
			final ListView routinesOfTraining = (ListView) training.get()
					.findViewById(R.id.newtraining_routines_frame).findViewById(android.R.id.list);
			// Exactly one routine, the one long-pressed, is checked on the new-workout screen.
			waitFor(() -> routinesOfTraining.getCheckedItemIds().length == 1);
			assertEquals(id, routinesOfTraining.getCheckedItemIds()[0]);

			contextMenu(list, name, R.id.routines_contextmenu_routine_stats);
			// Peeked before next() takes the screen, so its extras can be read first.
			Intent stats = shadowOf(routines).peekNextStartedActivity();
			List<Exercise> exercises = db.getExercisesForRoutine(db.getRoutineByID(id));
			// The stats screen should get the routine's exercise ids in stored order.
			int[] expected = new int[exercises.size()];
			for (int i = 0; i < expected.length; i++) {
				expected[i] = exercises.get(i).getId();
			}
			assertArrayEquals(expected, stats.getIntArrayExtra(StatsActivity.EXTRA_EXERCISE_IDS));
			assertTrue(next(routines).get() instanceof StatsActivity);
		}
	}

	// ---- job 6: add the routine to the calendar

	@Test
	public void routineIsAddedToTheCalendar() throws Exception {
		RoutinesActivity routines = openRoutines().get();
		NewRoutineActivity created = openNewRoutine(routines).get();
		NewRoutineActivity edited = openEdit(routines, "Arms").get();
		// "Routine 8" is the new screen's default name, and "Arms" is the routine being edited.
		String[] names = {"Routine 8", "Arms"};
		NewRoutineActivity[] screens = {created, edited};
		for (int i = 0; i < screens.length; i++) {
			// Taken before the click, so the event's start time must be at or after it.
			long now = System.currentTimeMillis();
			assertTrue(shadowOf(screens[i]).clickMenuItem(R.id.newroutine_action_menu_addtocalendar));
			Intent event = shadowOf(screens[i]).getNextStartedActivity();
			assertEquals(Intent.ACTION_INSERT, event.getAction());
			assertEquals(CalendarContract.Events.CONTENT_URI, event.getData());
			assertEquals(string(R.string.newroutine_workout_calendar_event_name, names[i]),
					event.getStringExtra(CalendarContract.Events.TITLE));
			// getLongExtra returns 0 when the extra is missing, which fails this check.
			assertTrue(event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0) >= now);
		}
	}

	@Test
	public void calendarNeedsANameAndACalendar() throws Exception {
		NewRoutineActivity screen = openNewRoutine(openRoutines().get()).get();
		rename(screen, "");
		shadowOf(screen).clickMenuItem(R.id.newroutine_action_menu_addtocalendar);
		assertEquals(string(R.string.newroutine_error_calendar_emptyroutinename), toast());
		// With no name, no calendar screen is started.
		assertNull(shadowOf(screen).getNextStartedActivity());

		// No app takes calendar events.
		rename(screen, "Legs");
		// With activity checking on, Robolectric throws when no app handles the started intent,
		// and that produces the calendar error toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(screen).clickMenuItem(R.id.newroutine_action_menu_addtocalendar);
		assertEquals(string(R.string.newroutine_error_add_calendar_event), toast());
	}
}
