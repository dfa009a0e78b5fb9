/*
 * Robolectric tests drive the workout-recording screen as a user would, by tapping, typing,
 * long-pressing, dragging and swiping its views. Each test then checks the outcome through the
 * database helper, toasts, notifications, alarms and started intents. Most tests build a fresh
 * workout: they open the home screen and then the new-workout screen, tick exercises by id, and
 * tap create. Before each click that navigates, the helpers clear the application's record of
 * started activities, so that the next started intent is the one that click caused. seed writes a
 * finished past workout straight to the database, which gives a test history to compare against.
 */
package com.galberio.sappasportlog.activities;

import static com.galberio.sappasportlog.AppTest.chooseMenuItem;
import static com.galberio.sappasportlog.AppTest.click;
import static com.galberio.sappasportlog.AppTest.closeScreens;
import static com.galberio.sappasportlog.AppTest.db;
import static com.galberio.sappasportlog.AppTest.dialog;
import static com.galberio.sappasportlog.AppTest.idle;
import static com.galberio.sappasportlog.AppTest.menu;
import static com.galberio.sappasportlog.AppTest.next;
import static com.galberio.sappasportlog.AppTest.startHome;
import static com.galberio.sappasportlog.AppTest.text;
import static com.galberio.sappasportlog.AppTest.toast;
import static com.galberio.sappasportlog.AppTest.typeInDialog;
import static com.galberio.sappasportlog.AppTest.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.gesture.*;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;

import com.galberio.sappasportlog.AppTest;
import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.persistence.entities.*;
import com.galberio.sappasportlog.utils.TimeUtils;
import com.galberio.sappasportlog.views.adapters.ExercisesAndGroupsCheckboxAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class TrainingActivityTest {

	/**
	 * These are exercise ids in the stored data. The assertions show them by name: BENCH_PRESS
	 * reads "Dumbbell bench press" and RUNNING reads "Running".
	 */
	static final int BENCH_PRESS = 9, BARBELL_CURL = 3, BACK_SQUAT = 10, LEG_EXTENSION = 24, RUNNING = 1;
	/**
	 * These are the dialog button codes passed to answer. The timer, duration and date dialogs
	 * confirm with the neutral button, named OK here.
	 */
	static final int YES = DialogInterface.BUTTON_POSITIVE, NO = DialogInterface.BUTTON_NEGATIVE, OK = DialogInterface.BUTTON_NEUTRAL;

	@After
	public void close() {
		// Runs after every test, so no screen from one test is left open for the next.
		closeScreens();
	}

	@Test
	public void recordsResultsBesideThePreviousWorkout() throws Exception {
		// Seeds a workout two days old with two results. shown then reads the first one, "10 60",
		// beside the empty inputs.
		seed("Monday", 2, BENCH_PRESS, "10 60", "8 62.5");
		TrainingActivity t = workout(BENCH_PRESS, RUNNING).get();
		assertEquals("10 60", shown(t));
		// Enters 12 reps and keeps 60. The display then shows the difference from the previous
		// result: 12-10 gives +2 and 60-60 gives 0. After five seconds it moves on to the next
		// previous result.
		save(t, "12", null);
		assertEquals("New 1", tabs(t));
		assertEquals("+2 0", shown(t));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("8 62.5", shown(t));
		// Opens the value picker and chooses one of its entries, after which the reps read 9.
		click(t, R.id.traininig_measure_value_callspinner);
		((ListView) v(t, R.id.training_measure_nearlist_list)).performItemClick(null, 51, 51);
		assertEquals("9 62.5", shown(t));
		save(t);
		// Going back to set 1 and saving a weight of 65 changes that set. Deleting set 2 through
		// its tab's menu removes the 9 62.5 result, as the final check shows.
		tab(t, "1").performClick();
		assertEquals("12 60", shown(t));
		save(t, "", "65");
		context(tab(t, "2"), R.id.training_contextmenu_result_delete);
		// a stopwatch: manual time, then reset, start and pause
		select(t, 1);
		click(t, R.id.training_specialtime_item_time);
		// 25 minutes stored in milliseconds gives 25 × 60 × 1000 = 1500000, which is the second
		// result in the final check.
		type(dialog(), R.id.training_timerdialog_minutes, "25");
		answer(OK);
		save(t, "5");
		v(t, R.id.training_specialtime_item_reset).performLongClick();
		assertEquals("5 00:00", shown(t));
		click(t, R.id.training_specialtime_item_start);
		// The watch runs for about 1.1 s of real time before it is paused. The regex requires a
		// value of at least 1000.
		Thread.sleep(1100);
		click(t, R.id.training_specialtime_item_start);
		save(t, "3");
		// The first argument is the failure message, so a mismatch prints the stored results.
		assertTrue(results(current()), results(current()).matches("12 65; 5 1500000; 3 [1-9][0-9]{3,}"));
	}

	@Test
	public void restTimerRunsAfterASaveOrALongPressAndItsAlarmNotifies() throws Exception {
		TrainingActivity t = workout(BENCH_PRESS, BARBELL_CURL).get();
		// The rest time typed into the panel is saved on the exercise itself, as the database
		// check on the next lines shows.
		click(t, R.id.training_timer_container);
		type(t, R.id.training_timer_container_edittext, "45");
		click(t, R.id.training_timer_container_ok);
		assertEquals("Rest 45 s", text(t, R.id.training_timer_container_value));
		assertEquals(45, (int) db().getExerciseByID(BENCH_PRESS).getRestTime());
		click(t, R.id.training_timer_activate_btn);
		save(t, "10", "60");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) t.getSystemService(Context.ALARM_SERVICE));
		// The alarm carries the rest length in milliseconds: 45 s gives 45000.
		assertEquals(45000, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getLongExtra("time", 0));
		// tapped, the full panel turns mini; closing that cancels
		View panel = (View) v(t, R.id.training_timer_panel_value).getParent();
		// frames lets the hide animation finish before the check. Without it, the panel could
		// still count as shown.
		panel.performClick();
		frames(t, 500);
		assertTrue(!panel.isShown() && t.getActionBar().getCustomView().isShown());
		t.getActionBar().getCustomView().findViewById(R.id.training_timermini_panel_close_btn).performClick();
		frames(t, 500);
		assertNull(v(t, R.id.training_timer_panel_value));
		assertNull(alarms.peekNextScheduledAlarm());
		// a long press starts it, with the other exercise's rest time
		select(t, 1);
		v(t, R.id.training_timer_activate_btn).performLongClick();
		idle();
		assertNotNull(v(t, R.id.training_timer_panel_value));
		alarms.peekNextScheduledAlarm().operation.send();
		idle();
		assertTrue(notifications().contains("Rest is over / Rested 01:00"));
		// A touch on the screen leaves exactly one notification.
		t.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(1, notifications().size());
	}

	@Test
	public void managesTheWorkoutsExercises() throws Exception {
		seed("Monday", 2, BENCH_PRESS, "10 60");
		ActivityController<TrainingActivity> c = workout(BENCH_PRESS, BARBELL_CURL);
		TrainingActivity t = c.get();
		// forResult picks two exercises in the selector and hands its result back to the activity.
		forResult(c, () -> menu(t, R.id.training_action_menu_addexercise), BACK_SQUAT, LEG_EXTENSION);
		assertEquals("2 exercise(s) added", toast());
		// Replaces row 1, the curl, with Running in place. That gives the order asserted on the
		// next line.
		forResult(c, () -> context(row(t, 1), R.id.training_contextmenu_exercise_replace), RUNNING);
		assertEquals("Dumbbell bench press, Running, Back squat, Leg extension", rows(t));
		context(row(t, 3), R.id.training_contextmenu_exercise_delete);
		assertEquals("Leg extension removed", toast());
		// the order by dragging, a superset by swiping
		menu(t, R.id.training_action_menu_changeorder);
		frames(t, 300);
		stroke(t, 0, 0, 2);
		swipe(t, 1, true);
		assertEquals("Running, +Back squat, Dumbbell bench press", rows(t));
		// The list on screen must match the order and superset flags stored for the workout.
		assertEquals(rows(t), stored(current()));
		select(t, 0);
		// the description, the notes of this workout, the quick history
		context(row(t, 0), R.id.training_contextmenu_exercise_desc);
		typeInDialog("Keep a steady pace");
		assertEquals("Keep a steady pace", db().getExerciseByID(RUNNING).getDescription());
		// A left swipe on row 1 opens the notes for Back squat, so the notes land on the exercise
		// at index 1.
		swipe(t, 1, false);
		((TextView) v(t, R.id.training_quickhistory_container).findViewById(android.R.id.text2)).setText("Slow down");
		click(t, R.id.training_exercisenotes_okbutton);
		assertEquals("Slow down", db().getExercisesForWorkout(current(), true).get(1).getWorkoutNotes());
		// A right swipe on row 2 shows the quick history for Bench press. It lists the one seeded
		// workout.
		swipe(t, 2, true);
		AppTest.settle();
		assertEquals("Dumbbell bench press", text(t, R.id.training_quickhistory_title));
		assertEquals(1, ((ListView) v(t, R.id.training_quickhistory_container).findViewById(android.R.id.list)).getCount());
	}

	@Test
	public void changesTheWorkoutItself() throws Exception {
		ActivityController<TrainingActivity> c = workout(BENCH_PRESS, BARBELL_CURL);
		TrainingActivity t = c.get();
		// Renaming updates the ongoing-workout notification, as the next assertion shows.
		rename(t, "Evening");
		assertEquals("Evening", current().getName());
		assertEquals(Arrays.asList("Workout: Evening / 2 exercises"), notifications());
		click(t, R.id.training_workoutduration);
		type(dialog(), R.id.training_timerdialog_hours, "1");
		type(dialog(), R.id.training_timerdialog_minutes, "15");
		answer(OK);
		// Setting the duration to 1 h 15 min moves the start date 75 minutes back from now.
		assertEquals(75, (System.currentTimeMillis() - current().getStartDate().getTime()) / 60000);
		// the drawer: notes, the body-measure day
		click(t, R.id.handle);
		type(t, R.id.training_notes_edittext, " Felt strong ");
		click(t, R.id.handle);
		assertEquals("Felt strong", current().getNotes());
		// With no exercise ids, forResult takes the body-measure branch, and the button then shows
		// the workout's start date.
		forResult(c, () -> click(t, R.id.training_drawer_measuresday_btn));
		assertEquals(TimeUtils.formatDateSmartWithWeekday(current().getStartDate()).toString(), text(t, R.id.training_drawer_measuresday_btn));
		save(t, "10", "60");
		save(t, "8", "50");
		// The total is reps times weight summed over sets: 10 × 60 + 8 × 50 = 1000.
		menu(t, R.id.training_action_menu_showtotals);
		assertEquals("Total: 1000", toast());
	}

	@Test
	public void sharesTheWorkout() throws Exception {
		TrainingActivity t = workout(BENCH_PRESS, BARBELL_CURL, BACK_SQUAT).get();
		// The share intent is read from the chooser model behind "share_history.xml". Its subject
		// follows the workout name.
		Intent share = ActivityChooserModel.get(t, "share_history.xml").getIntent();
		assertEquals("My workout: " + text(t, R.id.training_workoutname), share.getStringExtra(Intent.EXTRA_SUBJECT));
		rename(t, "Evening");
		menu(t, R.id.training_action_menu_share);
		share = ActivityChooserModel.get(t, "share_history.xml").getIntent();
		// After a rename, the share text lists the exercises, joined by commas and a final "and".
		assertEquals("Today I did the workout Evening: Dumbbell bench press, Barbell curl and Back squat.", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void completesOrDiscardsTheWorkoutAndBackLeavesItOpen() throws Exception {
		TrainingActivity t = workout(BENCH_PRESS, BARBELL_CURL).get();
		save(t, "10", "60");
		menu(t, R.id.training_action_menu_finish);
		// Finishing while an exercise has no result asks first, and answering NO keeps the workout
		// open.
		assertEquals("Barbell curl has no results yet. Finish the workout anyway?", shadowOf(dialog()).getMessage());
		answer(NO);
		select(t, 1);
		save(t, "20", "0");
		shadowOf(t.getApplication()).clearNextStartedActivities();
		// Back leaves the workout unfinished and goes home. The home button then offers to
		// continue it.
		t.onBackPressed();
		assertEquals(HomeActivity.class.getName(), started(t));
		HomeActivity h = startHome();
		assertEquals("Continue workout", text(h, R.id.home_btn_new_training));
		click(h, R.id.home_btn_new_training);
		TrainingActivity again = training(h).get();
		Workout workout = current();
		// the slide, handed from the complete button to the gesture overlay; no question now
		v(again, R.id.training_results_completebtn).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(View.VISIBLE, v(again, R.id.training_complete_gestures).getVisibility());
		// Clearing the tracked dialogs lets the null check prove that the slide opened no dialog,
		// since every exercise now has a result.
		ShadowDialog.reset();
		shadowOf(again.getApplication()).clearNextStartedActivities();
		slide(again);
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("Workout completed. Well done!", toast());
		assertEquals(HomeActivity.class.getName(), started(again));
		assertNotNull(db().getWorkoutByID(workout.getId()).getEndDate());
		assertEquals(0, notifications().size());
		// discarded after its confirmation
		TrainingActivity other = workout(BACK_SQUAT, LEG_EXTENSION).get();
		menu(other, R.id.training_action_menu_discard_workout);
		assertEquals("Discard workout?", shadowOf(dialog()).getTitle());
		shadowOf(other.getApplication()).clearNextStartedActivities();
		answer(YES);
		assertEquals(HomeActivity.class.getName(), started(other));
		// Only the completed workout remains after the discard, with no open workout and no
		// notification.
		assertEquals(1, db().getWorkoutsCount());
		assertEquals(0, db().getUnfinishedWorkouts(1L).size() + notifications().size());
	}

	@Test
	public void editsAPastWorkoutFromHistoryAndReturns() throws Exception {
		Workout monday = seed("Monday", 3, BENCH_PRESS, "10 60", "8 62.5");
		AllHistoryActivity history = history();
		// Opens the seeded workout for editing from the first history row. The complete button is
		// hidden for a past workout.
		context(((ListView) v(history, android.R.id.list)).getChildAt(0), R.id.allhistory_contextmenu_workout_edit);
		TrainingActivity t = training(history).get();
		assertEquals(View.GONE, v(t, R.id.training_results_completebtn).getVisibility());
		// Tab 2 is the seeded "8 62.5". Its weight becomes 65, and a new set "6 70" is added.
		tab(t, "2").performClick();
		save(t, null, "65");
		save(t, "6", "70");
		click(t, R.id.training_workoutdate);
		// Calendar months are zero-based, which is what DatePicker.updateDate takes.
		int[] day = day(-5);
		((DatePicker) dialog().findViewById(R.id.training_changedate_datepicker)).updateDate(day[0], day[1], day[2]);
		answer(OK);
		Workout edited = db().getWorkoutByID(monday.getId());
		// Moving the date from 3 days back to 5 days back shifts the start by 2 × 86400000 ms. The
		// check allows an hour of slack.
		assertEquals(monday.getStartDate().getTime() - 2 * 86400000L, edited.getStartDate().getTime(), 3600000L);
		assertEquals("10 60; 8 65; 6 70", results(edited));
		shadowOf(t.getApplication()).clearNextStartedActivities();
		t.onBackPressed();
		Intent back = shadowOf(t).getNextStartedActivity();
		assertEquals(AllHistoryActivity.class.getName(), back.getComponent().getClassName());
		// Back returns to the history screen, and the intent carries the edited workout's id.
		assertEquals(monday.getId(), back.getIntExtra(TrainingActivity.EXTRA_WORKOUT_ID, -1));
		assertEquals("Workout saved.", toast());
	}

	@Test
	public void refusesMissingValuesANonNumberAnEmptyNameAFutureDateAndRemovingTheLastExercise() throws Exception {
		TrainingActivity t = workout(BENCH_PRESS).get();
		Workout before = current();
		save(t, "", "");
		assertEquals("Please enter all values.", toast());
		// "2.5.0" is refused as a number, while "2,5" later is accepted and stored as 2.5.
		save(t, "10", "2.5.0");
		assertEquals("Please enter a valid number (use a dot as the decimal separator).", toast());
		rename(t, "");
		assertEquals("The workout name could not be saved.", toast());
		// The fragment's date callback is called directly with a date two days ahead, without
		// going through the dialog.
		int[] future = day(2);
		((TrainingActivity.TrainingFragment) t.getSupportFragmentManager().findFragmentById(R.id.training_fragment)).onWorkoutDatePicked(future[0], future[1], future[2]);
		assertEquals("The date could not be changed.", toast());
		context(row(t, 0), R.id.training_contextmenu_exercise_delete);
		assertEquals("A workout needs at least one exercise.", toast());
		// Name, start date and exercise list are joined into one string, so a single assertion
		// proves none of them changed.
		assertEquals(before.getName() + before.getStartDate() + "Dumbbell bench press", current().getName() + current().getStartDate() + stored(current()));
		// With the reps left empty, the result keeps only the weight, "70".
		save(t, "", "70");
		save(t, "10", "2,5");
		assertEquals("70; 10 2.5", results(current()));
	}

	// ---- the app as a user drives it

	static View v(Activity a, int id) { return a.findViewById(id); }
	static void type(Activity a, int id, String text) { ((TextView) v(a, id)).setText(text); }
	static void type(Dialog d, int id, String text) { ((TextView) d.findViewById(id)).setText(text); }
	/**
	 * Presses a button of AppTest's latest dialog, then idles so its effects run before the next
	 * check.
	 */
	static void answer(int button) { dialog().getButton(button).performClick(); idle(); }
	/**
	 * Takes the first unfinished workout. The tests keep at most one open at a time.
	 */
	static Workout current() { return db().getUnfinishedWorkouts(1L).get(0); }

	/**
	 * Calendar.add rolls across month and year ends, so day(-5) on the 3rd gives a date in the
	 * previous month.
	 */
	static int[] day(int fromToday) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, fromToday);
		return new int[] { day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH) };
	}
	/**
	 * Reads the class name of the next intent recorded as started by this activity.
	 */
	static String started(Activity a) { return shadowOf(a).getNextStartedActivity().getComponent().getClassName(); }

	/**
	 * Clearing first makes next(from) return the screen this click opened. The cast to T is
	 * unchecked and trusts the caller.
	 */
	static <T extends Activity> T open(Activity from, int button) throws Exception {
		shadowOf(from.getApplication()).clearNextStartedActivities();
		click(from, button);
		return (T) next(from).get();
	}

	/**
	 * Waits until the first row holds a Workout, then clears the started list so later checks see
	 * only what follows.
	 */
	static AllHistoryActivity history() throws Exception {
		AllHistoryActivity history = open(startHome(), R.id.home_btn_trainings_history);
		ListView list = history.findViewById(android.R.id.list);
		waitFor(() -> list.getChildCount() > 0 && list.getAdapter().getItem(0) instanceof Workout);
		shadowOf(history.getApplication()).clearNextStartedActivities();
		return history;
	}

	static NewTrainingActivity newWorkout() throws Exception {
		// Waits until the exercise list has at least one group before any pick.
		NewTrainingActivity n = open(startHome(), R.id.home_btn_new_training);
		waitForExercises(n.findViewById(R.id.newtraining_exercises_list));
		return n;
	}

	static void waitForExercises(ExpandableListView list) throws Exception {
		waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
	}

	/**
	 * For each id, every group and child is scanned. found keeps the packed position of the last
	 * child whose id matches, and stays -1 if none does.
	 */
	static void pick(ExpandableListView list, int... ids) {
		ExercisesAndGroupsCheckboxAdapter adapter = (ExercisesAndGroupsCheckboxAdapter) list.getExpandableListAdapter();
		for (int id : ids) {
			long found = -1;
			for (int g = 0; g < adapter.getGroupCount(); g++) {
				for (int c = 0; c < adapter.getChildrenCount(g); c++) {
					found = adapter.getChildId(g, c) == id ? ExpandableListView.getPackedPositionForChild(g, c) : found;
				}
			}
			// The group is expanded first so the child has a flat list position to click.
			list.expandGroup(ExpandableListView.getPackedPositionGroup(found));
			list.performItemClick(null, list.getFlatListPosition(found), id);
		}
	}

	static ActivityController<TrainingActivity> training(Activity from) throws Exception {
		ActivityController<TrainingActivity> c = next(from);
		// An enabled save button is taken as the sign that the workout screen has finished
		// loading.
		waitFor(() -> v(c.get(), R.id.training_results_savebtn).isEnabled());
		return c;
	}

	static ActivityController<TrainingActivity> workout(int... ids) throws Exception {
		NewTrainingActivity n = newWorkout();
		pick(n.findViewById(R.id.newtraining_exercises_list), ids);
		return create(n);
	}

	static ActivityController<TrainingActivity> create(Activity n) throws Exception {
		shadowOf(n.getApplication()).clearNextStartedActivities();
		click(n, R.id.newtraining_create);
		return training(n);
	}

	/**
	 * getChildAt counts visible rows only, so positions are relative to the first row on screen.
	 */
	static View row(Activity t, int position) { return ((ListView) v(t, R.id.training_exercises_list)).getChildAt(position); }

	static void select(Activity t, int position) {
		((ListView) v(t, R.id.training_exercises_list)).performItemClick(row(t, position), position, 0);
		idle();
	}

	/**
	 * Stops one item short of the adapter's count, so the final item is never cast to Exercise.
	 */
	static String rows(Activity t) {
		ListAdapter adapter = ((ListView) v(t, R.id.training_exercises_list)).getAdapter();
		List<Exercise> exercises = new ArrayList<>();
		for (int i = 0; i < adapter.getCount() - 1; i++) {
			exercises.add((Exercise) adapter.getItem(i));
		}
		return names(exercises);
	}

	static String stored(Workout workout) { return names(db().getExercisesForWorkout(workout, true)); }

	static String names(List<Exercise> exercises) {
		StringJoiner names = new StringJoiner(", ");
		// A superset exercise is prefixed with "+", e.g. "+Back squat".
		exercises.forEach(e -> names.add((e.isSuperSet() ? "+" : "") + e.getName()));
		return names.toString();
	}

	static void rename(Activity t, String name) {
		click(t, R.id.training_workoutname);
		type(t, R.id.training_workoutname_edit, name);
		click(t, R.id.training_workoutname_edit_btn);
	}

	/**
	 * Each child of the results panel gives its value text, or else its stopwatch time, joined by
	 * spaces: "10 60", "5 00:00".
	 */
	static String shown(Activity t) { return texts(t, R.id.training_results_list, R.id.value, R.id.training_specialtime_item_time); }
	static String tabs(Activity t) { return texts(t, R.id.training_sets, android.R.id.title, 0); }

	/**
	 * Children holding neither view are skipped, so labels and buttons add nothing to the string.
	 */
	static String texts(Activity t, int parent, int id, int other) {
		ViewGroup panel = t.findViewById(parent);
		StringJoiner values = new StringJoiner(" ");
		for (int i = 0; i < panel.getChildCount(); i++) {
			View v = panel.getChildAt(i).findViewById(id);
			v = v != null ? v : panel.getChildAt(i).findViewById(other);
			if (v != null) {
				values.add(((TextView) v).getText());
			}
		}
		return values.toString();
	}

	static View tab(Activity t, String title) {
		// The joined titles are split on spaces to get a child index, so this lookup needs titles
		// without spaces.
		return ((ViewGroup) v(t, R.id.training_sets)).getChildAt(Arrays.asList(tabs(t).split(" ")).indexOf(title));
	}

	/** Types values into the measures (null keeps one) and saves. */
	static void save(Activity t, String... values) {
		// Values fill the measure rows in order. Index 0 is the first row, e.g. reps, then weight.
		ViewGroup panel = t.findViewById(R.id.training_results_list);
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null) {
				((TextView) panel.getChildAt(i).findViewById(R.id.value)).setText(values[i]);
			}
		}
		click(t, R.id.training_results_savebtn);
	}

	static void context(View view, int id) {
		// Clears the tracked dialogs before the long press opens the context menu whose item is
		// chosen.
		ShadowDialog.reset();
		view.performLongClick();
		chooseMenuItem(id);
	}

	/** Draws frames for a while, as the display does, so animations end. */
	static void frames(Activity a, int millis) {
		// Each step sets the attach info's drawing time to now, draws into a bitmap the size of
		// the window, then advances the main looper 100 ms. So 500 ms gives six draws.
		View decor = a.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		for (int t = 0; t <= millis; t += 100) {
			ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
			decor.draw(new Canvas(bitmap));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	static void stroke(Activity t, int position, float dx, int to) {
		// With dx of 0 this is a vertical drag starting at the row's handle. Otherwise it is a
		// horizontal stroke across the row.
		View row = row(t, position), handle = row.findViewById(android.R.id.icon1);
		int[] list = new int[2], at = new int[2];
		v(t, R.id.training_exercises_list).getLocationInWindow(list);
		(dx == 0 ? handle : row).getLocationInWindow(at);
		// Coordinates are made relative to the list that receives the events. The stroke starts at
		// the horizontal centre of the handle or the row.
		float x = at[0] - list[0] + (dx == 0 ? handle : row).getWidth() / 2f;
		float y0 = row.getTop() + row.getHeight() / 2f, y1 = row(t, to).getTop() + row.getHeight() / 2f;
		for (int i = 0; i <= 6; i++) {
			// Seven events are sent: a DOWN, five MOVEs with f at 0.2 to 1, and an UP. The UP
			// repeats the final point because f is capped at 1.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			float f = Math.min(i, 5) / 5f;
			v(t, R.id.training_exercises_list).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x + dx * f, y0 + (y1 - y0) * f, 0));
		}
		frames(t, 600);
	}

	/**
	 * Moving 4 row widths along the same row gives a clear horizontal swipe: positive goes right,
	 * negative goes left.
	 */
	static void swipe(Activity t, int position, boolean right) { stroke(t, position, (right ? 4 : -4) * row(t, position).getWidth(), position); }

	static void slide(Activity t) {
		GestureOverlayView overlay = t.findViewById(R.id.training_complete_gestures);
		ArrayList<GesturePoint> points = new ArrayList<>();
		// Twenty points on a horizontal line from x 200 to 770, 10 ms apart, make a left-to-right
		// stroke.
		for (int i = 0; i < 20; i++) {
			points.add(new GesturePoint(200 + i * 30, 400, i * 10L));
		}
		Gesture gesture = new Gesture();
		gesture.addStroke(new GestureStroke(points));
		// The gesture is handed straight to the overlay's registered listeners, read by
		// reflection.
		List<GestureOverlayView.OnGesturePerformedListener> listeners = ReflectionHelpers.getField(overlay, "mOnGesturePerformedListeners");
		listeners.forEach(l -> l.onGesturePerformed(overlay, gesture));
		idle();
	}

	static Activity forResult(ActivityController<TrainingActivity> c, Runnable action, int... exercises) throws Exception {
		shadowOf(c.get().getApplication()).clearNextStartedActivities();
		action.run();
		// The request is kept so the result can be delivered against it.
		Intent request = shadowOf(c.get()).peekNextStartedActivityForResult().intent;
		Activity screen = next(c.get()).get();
		if (screen instanceof ExerciseSelectorActivity) {
			waitForExercises(screen.findViewById(android.R.id.list));
			pick(screen.findViewById(android.R.id.list), exercises);
			click(screen, R.id.exercisesselector_okbutton);
		} else {
			click(screen, R.id.newbodymesaureday_create);
			AppTest.settle();
		}
		// The result is delivered between pause and resume, the order Android uses when a screen
		// returns a result to a waiting activity.
		c.pause();
		shadowOf(c.get()).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		c.resume();
		idle();
		return screen;
	}

	static String results(Workout workout) {
		StringJoiner results = new StringJoiner("; ");
		// Each result gives its set values separated by spaces, and results are separated by "; ",
		// e.g. "10 60; 8 65; 6 70". toPlainString keeps large values such as 1500000 out of
		// exponent form.
		for (ExerciseResult result : db().getExerciseResultsWithSetsForWorkout(workout)) {
			StringJoiner values = new StringJoiner(" ");
			result.getSets().forEach(set -> values.add(set.getValue().toPlainString()));
			results.add(values.toString());
		}
		return results.toString();
	}

	static List<String> notifications() {
		List<String> texts = new ArrayList<>();
		// Each posted notification becomes "title / text", e.g. "Workout: Evening / 2 exercises".
		for (Notification n : shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			texts.add(shadowOf(n).getContentTitle() + " / " + shadowOf(n).getContentText());
		}
		return texts;
	}

	/** A finished workout days ago, with results such as "10 60" (reps, weight). */
	static Workout seed(String name, int daysAgo, int exerciseId, String... results) {
		// Each string becomes one result. Its words become sets, assigned to the exercise's
		// measures in order by the current set count: "8 62.5" puts 8 on measure 0 and 62.5 on
		// measure 1.
		Exercise exercise = db().getExerciseByID(exerciseId);
		Workout workout = new Workout();
		workout.setName(name);
		// The start lies daysAgo × 86400000 ms before now, and the end one hour later, which marks
		// the workout as finished.
		workout.setStartDate(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
		workout.setEndDate(new Date(workout.getStartDate().getTime() + 3600000L));
		workout.setExercises(new ArrayList<>(Arrays.asList(exercise)));
		db().createWorkout(workout);
		List<MeasureUnit> measures = db().getMeasuresForExercise(exercise, true);
		for (String values : results) {
			ExerciseResult result = new ExerciseResult();
			result.setWorkout(workout);
			result.setExercise(exercise);
			result.setSets(new ArrayList<>());
			for (String value : values.split(" ")) {
				ExerciseSet set = new ExerciseSet();
				set.setResult(result);
				set.setMeasure(measures.get(result.getSets().size()));
				set.setValue(new BigDecimal(value));
				result.getSets().add(set);
			}
			db().createExerciseResult(result);
		}
		return workout;
	}
}
