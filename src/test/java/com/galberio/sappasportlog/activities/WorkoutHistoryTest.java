/*
 * Drives the workout history screens under Robolectric. Each test stores workouts and their set
 * results through db() and opens the list from the home screen's history button. It then taps
 * rows, long-presses them or picks menu items, and checks what the views, toasts, started intents
 * and database show. The private helpers build data relative to one NOW, open the list and a
 * workout screen and wait until their lists hold rows, collect visible texts in view order, and
 * pick items of a context menu. The list shows workouts newest first, so in these tests position 0
 * is the workout with the fewest days ago.
 */
package com.galberio.sappasportlog.activities;

import static com.galberio.sappasportlog.AppTest.closeScreens;
import static com.galberio.sappasportlog.AppTest.db;
import static com.galberio.sappasportlog.AppTest.dialog;
import static com.galberio.sappasportlog.AppTest.idle;
import static com.galberio.sappasportlog.AppTest.menu;
import static com.galberio.sappasportlog.AppTest.next;
import static com.galberio.sappasportlog.AppTest.settle;
import static com.galberio.sappasportlog.AppTest.startHome;
import static com.galberio.sappasportlog.AppTest.text;
import static com.galberio.sappasportlog.AppTest.toast;
import static com.galberio.sappasportlog.AppTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galberio.sappasportlog.AppTest;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.persistence.entities.BodyMeasuresDay;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseResult;
import com.galberio.sappasportlog.persistence.entities.ExerciseSet;
import com.galberio.sappasportlog.persistence.entities.Workout;
import com.galberio.sappasportlog.utils.TimeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WorkoutHistoryTest {

	/**
	 * Milliseconds in a day, 86,400,000. The long literal keeps daysAgo * DAY in long arithmetic,
	 * so 30 days (2,592,000,000) stays above the int maximum without overflowing.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;
	/**
	 * Taken once when the class loads, so all workouts a test stores share one reference point and
	 * their order depends only on daysAgo.
	 */
	private static final long NOW = System.currentTimeMillis();

	@After
	public void close() {
		// Calls closeScreens after every test, before the next test stores its own data.
		closeScreens();
	}

	/**
	 * Stores a workout that started daysAgo days before NOW and lasted the given minutes, and
	 * returns what createWorkout gives back. A routineId of 0 or less leaves the routine unset,
	 * and notes may be null. Example: daysAgo 1 and minutes 45 give a start one day before NOW and
	 * an end 2,700,000 ms later, which the workout screen shows as 45:00.
	 */
	private static Workout workout(String name, int routineId, int daysAgo, int minutes, String notes, Exercise... exercises) {
		Workout workout = new Workout();
		workout.setName(name);
		if (routineId > 0) {
			workout.setRoutine(db().getRoutineByID(routineId));
		}
		workout.setStartDate(new Date(NOW - daysAgo * DAY));
		// minutes * 60000L multiplies in long, and the end is the start plus that duration.
		workout.setEndDate(new Date(NOW - daysAgo * DAY + minutes * 60000L));
		workout.setNotes(notes);
		// Arrays.asList gives a fixed-size list, so the exercises are copied into an ArrayList
		// that can grow.
		workout.setExercises(new ArrayList<Exercise>(Arrays.asList(exercises)));
		return db().createWorkout(workout);
	}

	/** One result of the exercise; each set is "measureId=value". */
	private static void result(Workout workout, Exercise exercise, String... sets) {
		// Each string splits at '=' into a measure id and a decimal value: "1=100" gives measure 1
		// with value 100, and "3=8" gives measure 3 with 8. In the texts these tests check,
		// measure 1 shows as Weight and measure 3 as Repetitions. The sets keep the order of the
		// arguments, and each points back at the result before createExerciseResult stores it.
		ExerciseResult result = new ExerciseResult();
		result.setWorkout(workout);
		result.setExercise(exercise);
		List<ExerciseSet> list = new ArrayList<ExerciseSet>();
		for (String s : sets) {
			ExerciseSet set = new ExerciseSet();
			set.setMeasure(db().getMeasureByID(Integer.parseInt(s.split("=")[0])));
			set.setValue(new BigDecimal(s.split("=")[1]));
			set.setResult(result);
			list.add(set);
		}
		result.setSets(list);
		db().createExerciseResult(result);
	}

	/** Home, then its history button: the list of workouts, loaded. */
	private ActivityController<AllHistoryActivity> openList() throws Exception {
		// Opens the home screen and takes the activity that its history button starts.
		HomeActivity home = startHome();
		home.findViewById(R.id.home_btn_trainings_history).performClick();
		ActivityController<AllHistoryActivity> list = next(home);
		final ListView lv = list.get().findViewById(android.R.id.list);
		// Waits only for the list's adapter, so callers can read rows as soon as this returns.
		waitFor(() -> lv.getAdapter() != null);
		return list;
	}

	/** Taps the row of the list at this position and opens the workout screen it starts. */
	private ActivityController<HistoryActivity> openWorkout(AllHistoryActivity list, int position) throws Exception {
		ListView lv = list.findViewById(android.R.id.list);
		// Clicks the row as the list itself would, passing the row view, its position and the
		// adapter's id for that position.
		lv.performItemClick(lv.getChildAt(position), position, lv.getAdapter().getItemId(position));
		ActivityController<HistoryActivity> screen = next(list);
		// Returns only after the workout's own list shows a row.
		waitForWorkout(screen.get());
		return screen;
	}

	/**
	 * Polls until the first view with id android.R.id.list has an adapter and at least one child
	 * row. This is how the tests know a workout has been filled in.
	 */
	private static void waitForWorkout(final Activity screen) throws Exception {
		waitFor(() -> {
			ListView lv = screen.findViewById(android.R.id.list);
			return lv != null && lv.getAdapter() != null && lv.getChildCount() > 0;
		});
	}

	/** The texts that the view shows, in order. */
	private static List<String> texts(View view) {
		// Walks the tree depth first. A visible TextView adds its own text before its children's
		// texts, and any view that is not VISIBLE (INVISIBLE as well as GONE) is skipped together
		// with everything under it.
		List<String> texts = new ArrayList<String>();
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView) {
				texts.add(((TextView) view).getText().toString());
			}
			// The loop condition checks instanceof, so leaf views simply run no iterations.
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	private static List<String> texts(Activity screen) {
		// Starts from the decor view, so every visible text of the window is collected, not only
		// the content area.
		return texts(screen.getWindow().getDecorView());
	}

	private static List<String> names(ListView lv) {
		List<String> names = new ArrayList<String>();
		// Reads the adapter rather than the child views, so workouts scrolled off screen count
		// too. Items that are not Workout objects are left out.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object item = lv.getAdapter().getItem(i);
			if (item instanceof Workout) {
				names.add(((Workout) item).getName());
			}
		}
		return names;
	}

	/** Long-presses the view and picks the item of the context menu that shows. */
	private static void contextMenu(View view, int position) {
		// Clears Robolectric's record of shown dialogs, so dialog() below reads the menu this
		// long-press opens rather than an earlier one.
		ShadowDialog.reset();
		// List rows open their menu through the list's showContextMenuForChild, and any other view
		// through a long click. The assertion fails if neither handled it.
		assertTrue(view.getParent() instanceof ListView
				? ((ListView) view.getParent()).showContextMenuForChild(view) : view.performLongClick());
		// Lets queued work run so the menu dialog is shown before it is read.
		idle();
		ListView items = dialog().getListView();
		// Position indexes the menu items in shown order. In the list's menu, 0 copies, 1 edits
		// and 2 deletes; in an exercise row's menu, 0 opens statistics.
		items.performItemClick(null, position, items.getAdapter().getItemId(position));
		// Runs queued work again so the chosen action takes effect before the caller checks it.
		idle();
	}

	@Test
	public void listShowsWorkoutsNewestFirstAPageAtATime() throws Exception {
		Exercise benchPress = db().getExerciseByID(9);
		// Creates W0 to W20. Wi started 30 - i days ago and lasted 30 + i minutes, so W20 is the
		// newest at 10 days and 50 minutes. Only W20 has notes; W20 has routine 1, W19 routine 2,
		// and the rest have none.
		for (int i = 0; i < 21; i++) {
			workout("W" + i, i == 20 ? 1 : i == 19 ? 2 : 0, 30 - i, 30 + i, i == 20 ? "Good" : null, benchPress);
		}
		AllHistoryActivity list = openList().get();
		final ListView lv = list.findViewById(android.R.id.list);
		List<String> expected = new ArrayList<String>();
		// The first page holds 20 workouts, W20 down to W1. W0, the oldest, is not loaded yet.
		for (int i = 20; i > 0; i--) {
			expected.add("W" + i);
		}
		assertEquals(expected, names(lv));

		View newest = lv.getChildAt(0);
		Workout w20 = (Workout) lv.getAdapter().getItem(0);
		assertEquals("W20", text(newest, android.R.id.text1));
		assertEquals(TimeUtils.formatDateSmartWithWeekday(w20.getStartDate()).toString(), text(newest, android.R.id.text2));
		// 50 minutes, from 30 + 20.
		assertEquals(TimeUtils.formatDuration(50 * 60000L).toString(), text(newest, R.id.allhistory_item_duration));
		// The notes icon shows for W20 and is INVISIBLE, not GONE, for W19, which has no notes.
		assertEquals(View.VISIBLE, newest.findViewById(android.R.id.icon1).getVisibility());
		assertEquals(View.INVISIBLE, lv.getChildAt(1).findViewById(android.R.id.icon1).getVisibility());
		// routine 1 and routine 2 have colours of their own, a workout without a routine none
		int colour1 = ((ColorDrawable) ((ViewGroup) newest).getChildAt(0).getBackground()).getColor();
		int colour2 = ((ColorDrawable) ((ViewGroup) lv.getChildAt(1)).getChildAt(0).getBackground()).getColor();
		assertEquals(list.getResources().getColor(R.color.stats_line_2), colour1);
		assertEquals(list.getResources().getColor(R.color.stats_line_3), colour2);
		assertFalse(((ViewGroup) lv.getChildAt(2)).getChildAt(0).getBackground() instanceof ColorDrawable);

		// Selecting the last loaded row, position 19, makes the list load more, which brings W0 in
		// as the 21st item.
		lv.setSelection(19);
		waitFor(() -> names(lv).size() == 21);
		assertEquals("W0", names(lv).get(20));
		// Once nothing more is loading, the loading panel is gone.
		assertEquals(View.GONE, list.findViewById(R.id.allhistory_loading_panel).getVisibility());
	}

	@Test
	public void workoutShowsItsSetsTotalsPreviousWorkoutAndStatistics() throws Exception {
		Exercise benchPress = db().getExerciseByID(9);
		Exercise backSquat = db().getExerciseByID(10);
		// Two "Full body" workouts with routine 1 surround a "Run" without a routine. The shown
		// one is the newest, so it is row 0 of the list.
		Workout previous = workout("Full body", 1, 5, 40, null, benchPress);
		result(previous, benchPress, "1=90", "3=8");
		workout("Run", 0, 3, 20, null, benchPress);
		Workout shown = workout("Full body", 1, 1, 45, "Felt strong", benchPress, backSquat);
		// Bench press gets two results (100 x 8 and 110 x 6), and back squat gets one (60 x 10).
		result(shown, benchPress, "1=100", "3=8");
		result(shown, benchPress, "1=110", "3=6");
		result(shown, backSquat, "1=60", "3=10");

		HistoryActivity screen = openWorkout(openList().get(), 0).get();
		assertEquals("Full body", text(screen, R.id.training_workoutname));
		// The view with id training_workoutduration holds the short start date, and
		// training_drawer_workoutdate holds the 45-minute duration.
		assertEquals(TimeUtils.formatShortDate(shown.getStartDate()).toString(), text(screen, R.id.training_workoutduration));
		assertEquals("45:00", text(screen, R.id.training_drawer_workoutdate));
		assertEquals("Felt strong", text(screen, R.id.training_notes_edittext));
		ListView exercises = screen.findViewById(android.R.id.list);
		// Two rows, one per exercise of the workout, not one per result.
		assertEquals(2, exercises.getAdapter().getCount());
		View squatRow = exercises.getChildAt(0);
		assertEquals(benchPress.getName(), text(squatRow, android.R.id.text1));
		// Before totals are asked for, text2 holds the exercise's number of sets: 2 for bench
		// press.
		assertEquals("2", text(squatRow, android.R.id.text2));
		// set numbers, then a row per measure: name, unit, a value per set
		assertEquals(Arrays.asList("1", "2", "Repetitions", "reps", "8", "6", "Weight", "kg", "100", "110"),
				texts(squatRow.findViewById(R.id.history_exercise_item_container)));

		// The totals match multiplying each set's values and adding them: 100 x 8 + 110 x 6 =
		// 1,460 for bench press and 60 x 10 = 600 for back squat, 2,060 in all.
		menu(screen, R.id.history_action_menu_showtotals);
		assertEquals("Total: 2060", toast());
		// After settle, each row's text2 holds its exercise total instead of its set count.
		settle();
		assertEquals("1460", text(exercises.getChildAt(0), android.R.id.text2));
		assertEquals("600", text(exercises.getChildAt(1), android.R.id.text2));

		// Item 0 of an exercise row's context menu starts statistics for that one exercise.
		contextMenu(exercises.getChildAt(1).findViewById(android.R.id.text1), 0);
		Intent stats = shadowOf(screen).getNextStartedActivity();
		assertEquals(StatsActivity.class.getName(), stats.getComponent().getClassName());
		assertArrayEquals(new int[] {backSquat.getId()}, stats.getIntArrayExtra(StatsActivity.EXTRA_EXERCISE_IDS));

		// the previous workout of the same routine, not the later one without it
		menu(screen, R.id.history_action_menu_prevworkout);
		final View decor = screen.getWindow().getDecorView();
		// The same screen reloads in place. The 40:00 duration marks that the five-day-old workout
		// is now shown.
		waitFor(() -> "40:00".equals(text(decor, R.id.training_drawer_workoutdate)));
		waitForWorkout(screen);
		assertEquals(TimeUtils.formatShortDate(previous.getStartDate()).toString(), text(decor, R.id.training_workoutduration));
		// That workout has no notes and only one exercise.
		assertEquals(screen.getString(R.string.training_no_notes), text(decor, R.id.training_notes_edittext));
		assertEquals(1, ((ListView) screen.findViewById(android.R.id.list)).getAdapter().getCount());
	}

	@Test
	public void workoutIsDeletedFromTheListOrFromItsScreen() throws Exception {
		Exercise benchPress = db().getExerciseByID(9);
		// Listed newest first as Friday, Wednesday, Monday. Friday has no results.
		Workout monday = workout("Monday", 0, 5, 40, null, benchPress);
		result(monday, benchPress, "1=90", "3=8");
		Workout wednesday = workout("Wednesday", 0, 3, 40, null, benchPress);
		result(wednesday, benchPress, "1=95", "3=8");
		Workout friday = workout("Friday", 0, 1, 40, null, benchPress);
		ActivityController<AllHistoryActivity> list = openList();
		final ListView lv = list.get().findViewById(android.R.id.list);

		// Item 2 of the row's menu deletes, and row 1 is Wednesday.
		contextMenu(lv.getChildAt(1), 2);
		waitFor(() -> names(lv).equals(Arrays.asList("Friday", "Monday")));
		assertNull(db().getWorkoutByID(wednesday.getId()));
		// Its results are removed with it.
		assertTrue(db().getExerciseResultsWithSetsForWorkout(wednesday).isEmpty());

		// After that deletion, Monday is row 1.
		ActivityController<HistoryActivity> screen = openWorkout(list.get(), 1);
		// The list is paused and stopped, as it would be behind the workout screen, so it can be
		// restarted below.
		list.pause().stop();
		menu(screen.get(), R.id.history_action_menu_delete);
		waitFor(() -> screen.get().isFinishing());
		assertNull(db().getWorkoutByID(monday.getId()));
		assertNotNull(db().getWorkoutByID(friday.getId()));
		// The workout screen was started for a result. Handing its result code and intent back to
		// the list and then restarting the list lets it drop Monday.
		Intent opened = shadowOf(list.get()).getNextStartedActivityForResult().intent;
		shadowOf(list.get()).receiveResult(opened, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
		list.restart().start().resume();
		waitFor(() -> names(lv).equals(Arrays.asList("Friday")));
	}

	@Test
	public void workoutTheDatabaseKeepsStaysWithTheCodesMessage() throws Exception {
		Exercise benchPress = db().getExerciseByID(9);
		Workout kept = workout("Monday", 0, 5, 40, null, benchPress);
		// The trigger aborts every delete on workouts, so each deletion the app tries fails inside
		// SQLite.
		db().getWritableDatabase().execSQL("CREATE TRIGGER keep BEFORE DELETE ON workouts BEGIN SELECT RAISE(ABORT, 'kept'); END");
		AllHistoryActivity list = openList().get();
		final ListView lv = list.findViewById(android.R.id.list);

		// Deleting from the list's menu leaves the row in place.
		contextMenu(lv.getChildAt(0), 2);
		settle();
		assertEquals(Arrays.asList("Monday"), names(lv));

		HistoryActivity screen = openWorkout(list, 0).get();
		menu(screen, R.id.history_action_menu_delete);
		// The workout screen reports the failure with a toast and stays open.
		assertEquals(screen.getString(R.string.allhistory_error_deleting_workout), toast());
		settle();
		assertFalse(screen.isFinishing());
		assertNotNull(db().getWorkoutByID(kept.getId()));
	}

	@Test
	public void fromAWorkoutStartACopyEditItMakeARoutineShareItAndOpenItsBodyMeasures() throws Exception {
		Exercise benchPress = db().getExerciseByID(9);
		Exercise backSquat = db().getExerciseByID(10);
		Workout monday = workout("Monday", 0, 1, 40, "Tired", benchPress, backSquat);
		result(monday, benchPress, "1=100", "3=8");
		result(monday, benchPress, "1=110", "3=6");
		// A body measures day on the workout's start date, which the drawer button then shows and
		// opens.
		BodyMeasuresDay day = new BodyMeasuresDay();
		day.setDate(monday.getStartDate());
		db().createBodyMeasuresDay(day);
		// Registers an exported activity of another package that accepts plain-text ACTION_SEND.
		// This gives the share submenu an entry to pick, and the sent intent names this component.
		ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Send");
		ActivityInfo info = new ActivityInfo();
		info.packageName = mail.getPackageName();
		info.name = mail.getClassName();
		info.exported = true;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = mail.getPackageName();
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.addOrUpdateActivity(info);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("text/plain");
		packages.addIntentFilterForActivity(mail, filter);
		HistoryActivity screen = openWorkout(openList().get(), 0).get();

		menu(screen, R.id.history_menu_createworkout);
		// The copy is named with " #2" and starts with both exercises selected.
		assertTrue(texts(next(screen).get()).containsAll(Arrays.asList("Monday #2", "2 selected")));

		menu(screen, R.id.history_menu_createroutine);
		// The routine screen lists both exercises of the workout.
		assertTrue(texts(next(screen).get()).containsAll(Arrays.asList(benchPress.getName(), backSquat.getName())));

		View button = screen.findViewById(R.id.training_drawer_measuresday_btn);
		assertEquals(TimeUtils.formatDateSmartWithWeekday(monday.getStartDate()).toString(), ((TextView) button).getText().toString());
		button.performClick();
		// With a day already stored, the button opens that day by id in edit mode.
		NewBodyMeasuresDayActivity measures = AppTest.<NewBodyMeasuresDayActivity>next(screen).get();
		assertEquals(day.getId(), measures.getIntent().getIntExtra(NewBodyMeasuresDayActivity.EXTRA_BODY_MEASURE_DAY_ID, -1));
		assertTrue(measures.getIntent().getBooleanExtra(NewBodyMeasuresDayActivity.EXTRA_EDIT_MODE, false));
		assertTrue(texts(measures).contains(TimeUtils.formatLongDateWithWeekDay(monday.getStartDate()).toString()));

		MenuItem share = shadowOf(screen).getOptionsMenu().findItem(R.id.history_action_menu_share);
		// The share item is performed first, then item 0 of its submenu is picked.
		shadowOf(screen).getOptionsMenu().performIdentifierAction(R.id.history_action_menu_share, 0);
		share.getSubMenu().performIdentifierAction(share.getSubMenu().getItem(0).getItemId(), 0);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(mail, sent.getComponent());
		assertEquals("My workout: Monday", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text has a header with date, duration and notes. Then, for each exercise, it gives
		// the name and one line per set numbered from 01, listing each measure with its unit.
		String text = sent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("Date: " + android.text.format.DateFormat.getLongDateFormat(screen).format(monday.getStartDate())
				+ "\nDuration: 40:00\nNotes: Tired\n"));
		assertTrue(text, text.contains(benchPress.getName() + ":\n01 - Repetitions(reps): 8, Weight(kg): 100\n02 - Repetitions(reps): 6, Weight(kg): 110\n"));

		menu(screen, R.id.history_menu_editworkout);
		// Editing closes the history screen and opens the training screen for the same workout,
		// without its complete button.
		assertTrue(screen.isFinishing());
		TrainingActivity training = AppTest.<TrainingActivity>next(screen).get();
		assertEquals("Monday", text(training, R.id.training_workoutname));
		assertEquals(View.GONE, training.findViewById(R.id.training_results_completebtn).getVisibility());
	}

	@Test
	public void menusCopiesAndBodyMeasuresFollowWhatTheWorkoutHas() throws Exception {
		Exercise benchPress = db().getExerciseByID(9);
		Exercise backSquat = db().getExerciseByID(10);
		// List order is Legs, then Full body. Legs has no routine, and only bench press has a
		// result and a note there.
		Workout full = workout("Full body", 1, 5, 40, null, benchPress);
		Workout legs = workout("Legs", 0, 3, 30, null, benchPress, backSquat);
		result(legs, benchPress, "1=100", "3=8");
		db().updateExerciseWorkoutNotes(legs.getId(), benchPress.getId(), "Deep");
		AllHistoryActivity list = openList().get();
		ListView lv = list.findViewById(android.R.id.list);

		// without a routine: offers a routine and the previous workout of any routine
		ActivityController<HistoryActivity> legsScreen = openWorkout(list, 0);
		HistoryActivity screen = legsScreen.get();
		assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.history_menu_createroutine));
		assertNotNull(shadowOf(screen).getOptionsMenu().findItem(R.id.history_action_menu_prevworkout));
		ListView exercises = screen.findViewById(android.R.id.list);
		// Bench press shows its note. Back squat has no note, so its note container is gone, and
		// no result, so it shows 0.
		assertEquals("Deep", text(exercises.getChildAt(0), R.id.history_item_notes));
		assertEquals(View.GONE, exercises.getChildAt(1).findViewById(R.id.history_item_notes_container).getVisibility());
		assertEquals("0", text(exercises.getChildAt(1), android.R.id.text2));
		// no body measures that day: a new day at its date, shown once it is saved
		TextView button = screen.findViewById(R.id.training_drawer_measuresday_btn);
		assertEquals(screen.getString(R.string.training_drawer_set_measuresday), button.getText().toString());
		button.performClick();
		// The new-day screen is started for a result and gets the workout's start time in
		// milliseconds as its date.
		Intent newDay = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(legs.getStartDate().getTime(), newDay.getLongExtra(NewBodyMeasuresDayActivity.EXTRA_BODY_MEASURE_DAY_DATE, -1));
		BodyMeasuresDay day = new BodyMeasuresDay();
		day.setDate(legs.getStartDate());
		// The day is written to the database directly before the result comes back.
		db().createBodyMeasuresDay(day);
		legsScreen.pause();
		// The result is delivered while the screen is paused, as Android does before resuming.
		// After resume, the button shows the new day's date.
		shadowOf(screen).receiveResult(newDay, Activity.RESULT_OK, new Intent());
		legsScreen.resume();
		assertEquals(TimeUtils.formatDateSmartWithWeekday(day.getDate()).toString(), button.getText().toString());

		// with a routine and nothing before it: neither; a copy keeps the routine
		screen = openWorkout(list, 1).get();
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.history_menu_createroutine));
		assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.history_action_menu_prevworkout));
		menu(screen, R.id.history_menu_createworkout);
		Intent copy = shadowOf(screen).getNextStartedActivity();
		assertEquals(full.getId(), copy.getIntExtra(NewTrainingActivity.EXTRA_COPY_WORKOUT_ID, -1));
		assertEquals(1, copy.getIntExtra(NewTrainingActivity.EXTRA_COPY_ROUTINE_ID, -1));

		// the list's own menu: the same copies, and an edit that closes the list
		contextMenu(lv.getChildAt(1), 0);
		copy = shadowOf(list).getNextStartedActivity();
		assertEquals(full.getId(), copy.getIntExtra(NewTrainingActivity.EXTRA_COPY_WORKOUT_ID, -1));
		assertEquals(1, copy.getIntExtra(NewTrainingActivity.EXTRA_COPY_ROUTINE_ID, -1));
		contextMenu(lv.getChildAt(0), 0);
		// Legs has no routine, so its copy carries no routine extra, and the default -1 comes
		// back.
		assertEquals(-1, shadowOf(list).getNextStartedActivity().getIntExtra(NewTrainingActivity.EXTRA_COPY_ROUTINE_ID, -1));
		contextMenu(lv.getChildAt(0), 1);
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(TrainingActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(legs.getId(), edit.getIntExtra(TrainingActivity.EXTRA_WORKOUT_ID, -1));
		assertTrue(edit.getBooleanExtra(TrainingActivity.EXTRA_EDIT_MODE, false));
		assertTrue(list.isFinishing());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void largeScreenShowsTheListBesideTheWorkout() throws Exception {
		Exercise benchPress = db().getExerciseByID(9);
		Workout monday = workout("Monday", 0, 5, 40, null, benchPress);
		result(monday, benchPress, "1=90", "3=8");
		Workout friday = workout("Friday", 0, 1, 30, null, benchPress);
		result(friday, benchPress, "1=95", "3=8");
		result(friday, benchPress, "1=95", "3=7");
		final AllHistoryActivity list = openList().get();
		// The xlarge-land qualifier gives the two-pane layout, and that screen asks for landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, list.getRequestedOrientation());
		final View decor = list.getWindow().getDecorView();
		// The list is looked up inside the list fragment, because the detail pane may hold its own
		// android.R.id.list.
		final ListView lv = list.findViewById(R.id.allhistory_fragment).findViewById(android.R.id.list);
		final View detail = list.findViewById(R.id.history_fragment);
		// Without a tap, the detail pane shows the newest workout, Friday.
		waitFor(() -> "Friday".equals(text(decor, R.id.training_workoutname)));
		waitForWorkout(list);
		assertEquals(TimeUtils.formatShortDate(friday.getStartDate()).toString(), text(detail, R.id.training_workoutduration));

		lv.performItemClick(lv.getChildAt(1), 1, lv.getAdapter().getItemId(1));
		waitFor(() -> "Monday".equals(text(decor, R.id.training_workoutname)));
		// Picking a row fills the detail pane in place rather than starting another screen.
		assertNull(shadowOf(list).getNextStartedActivity());
		// Monday has a single set: 90 kg for 8 reps.
		assertEquals(Arrays.asList("1", "Repetitions", "reps", "8", "Weight", "kg", "90"),
				texts(detail.findViewById(R.id.history_exercise_item_container)));

		// deleting the workout shown shows the first one left; with none left, nothing
		contextMenu(lv.getChildAt(1), 2);
		// Deleting Monday, the workout shown, leaves Friday as the only workout, and the pane
		// shows it.
		waitFor(() -> "Friday".equals(text(decor, R.id.training_workoutname)));
		contextMenu(lv.getChildAt(0), 2);
		// With both gone, the name is empty and the list holds no workouts.
		waitFor(() -> "".equals(text(decor, R.id.training_workoutname)) && names(lv).isEmpty());
		menu(list, R.id.history_action_menu_delete);
		// With no workout shown, the delete menu item gives the error toast.
		assertEquals(list.getString(R.string.allhistory_error_deleting_workout), toast());
	}
}
