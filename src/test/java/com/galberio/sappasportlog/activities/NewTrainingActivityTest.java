/*
 * Robolectric tests for the new-workout screen. They cover starting a workout from picked
 * exercises or from a routine, the checks that refuse to start one, and copying a workout from
 * history or a routine from the routines list. Each test drives screens through the shared helpers
 * of AppTest and TrainingActivityTest and checks both the views and the database. The routine page
 * needs a checked row and about half a second to slide in before it can be read, which routine()
 * waits for.
 */
package com.galberio.sappasportlog.activities;

import static com.galberio.sappasportlog.AppTest.click;
import static com.galberio.sappasportlog.AppTest.closeScreens;
import static com.galberio.sappasportlog.AppTest.db;
import static com.galberio.sappasportlog.AppTest.menu;
import static com.galberio.sappasportlog.AppTest.next;
import static com.galberio.sappasportlog.AppTest.startHome;
import static com.galberio.sappasportlog.AppTest.text;
import static com.galberio.sappasportlog.AppTest.toast;
import static com.galberio.sappasportlog.AppTest.typeInDialog;
import static com.galberio.sappasportlog.AppTest.waitFor;
import static com.galberio.sappasportlog.activities.TrainingActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TabHost;

import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.persistence.entities.Routine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NewTrainingActivityTest {

	@After
	public void close() {
		// Runs after every test, even one that failed, so the screens it opened go to closeScreens
		// before the next test starts.
		closeScreens();
	}

	/**
	 * Taps the name field and types into the dialog it opens; an empty string is passed to reach
	 * the missing-name toast.
	 */
	private static void rename(NewTrainingActivity n, String name) throws Exception {
		click(n, R.id.newtraining_workout_name);
		typeInDialog(name);
	}

	/** The routine checked on the routine page, once the page has slid in (within half a second). */
	private static String routine(NewTrainingActivity n) throws Exception {
		// The routine list is looked up inside the routines frame, not the whole activity, because
		// that frame holds the list with the standard android list id.
		ListView list = (ListView) v(n, R.id.newtraining_routines_frame).findViewById(android.R.id.list);
		// A checked position of -1 means no row is checked yet, so this waits until the screen has
		// picked a routine.
		waitFor(() -> list.getCheckedItemPosition() >= 0);
		frames(n, 500);
		// Tab 1 is the routine page, and the create button is enabled only once a routine is
		// checked.
		assertEquals(1, ((TabHost) v(n, R.id.newtraining_tabhost)).getCurrentTab());
		assertTrue(v(n, R.id.newtraining_create).isEnabled());
		return ((Routine) list.getItemAtPosition(list.getCheckedItemPosition())).getName();
	}

	@Test
	public void startsAWorkoutFromPickedExercisesOrFromARoutine() throws Exception {
		NewTrainingActivity n = newWorkout();
		// With no workout yet, the default name carries "workout #1".
		assertTrue(text(n, R.id.newtraining_workout_name).matches(".* workout #1, .*"));
		// Back squat is picked twice and ends up unselected, so four picks leave two exercises, as
		// the count and the rows below show.
		pick(n.findViewById(R.id.newtraining_exercises_list), BARBELL_CURL, BACK_SQUAT, BENCH_PRESS, BACK_SQUAT);
		assertEquals("2 selected", text(n, R.id.newtraining_selected_count));
		rename(n, "Legs");
		((CheckBox) v(n, R.id.newtraining_addasprogram)).setChecked(true);
		TrainingActivity t = create(n).get();
		assertEquals("Barbell curl, Dumbbell bench press", rows(t));
		assertEquals("Barbell curl, Dumbbell bench press", stored(current()));
		assertEquals(Arrays.asList("Workout: Legs / 2 exercises"), notifications());
		// The set typed here is what shown() reads back in the workout started from the saved
		// routine at the end of the test.
		save(t, "20", "0");
		menu(t, R.id.training_action_menu_finish);
		answer(YES);
		// the routine saved with it comes first on the routine page
		n = newWorkout();
		((TabHost) v(n, R.id.newtraining_tabhost)).setCurrentTab(1);
		assertEquals("Legs", routine(n));
		t = create(n).get();
		assertEquals("Legs", text(t, R.id.training_workoutname));
		assertEquals("Barbell curl, Dumbbell bench press", rows(t));
		assertEquals("20 0", shown(t));
	}

	@Test
	public void refusesWithoutNameExercisesOrRoutineAndWhileAWorkoutIsOpen() throws Exception {
		NewTrainingActivity n = newWorkout();
		// The button looks disabled, yet a click is still expected to answer with the
		// missing-exercise toast.
		assertFalse(v(n, R.id.newtraining_create).isEnabled());
		click(n, R.id.newtraining_create);
		assertEquals("Please select at least one exercise.", toast());
		pick(n.findViewById(R.id.newtraining_exercises_list), BENCH_PRESS);
		rename(n, "");
		click(n, R.id.newtraining_create);
		assertEquals("Please enter a workout name.", toast());
		// Every routine is deleted so the routine page is empty, which gives the missing-routine
		// toast and the empty view below.
		db().getAllRoutines().forEach(r -> db().deleteRoutine(r));
		n = newWorkout();
		((TabHost) v(n, R.id.newtraining_tabhost)).setCurrentTab(1);
		frames(n, 500);
		click(n, R.id.newtraining_create);
		assertEquals("Please select a routine.", toast());
		assertTrue(v(n, R.id.newtraining_routines_frame).findViewById(R.id.list_empty).isShown());
		// None of the refused attempts may have stored a workout.
		assertEquals(0, db().getWorkoutsCount());
		// another workout is open: copying one from history is refused
		seed("Monday", 2, BENCH_PRESS, "10 60");
		workout(BENCH_PRESS);
		AllHistoryActivity history = history();
		context(((ListView) v(history, android.R.id.list)).getChildAt(0), R.id.allhistory_contextmenu_workout_create);
		// An unfinished workout now exists, so the screen opened from history finishes itself at
		// once.
		assertTrue(next(history).get().isFinishing());
		assertEquals("Finish the current workout first.", toast());
	}

	@Test
	public void copiesAWorkoutFromHistoryOrARoutineFromRoutines() throws Exception {
		// The seeded name ends in "#3", and the copy is offered as "#4".
		seed("Legs #3", 2, BENCH_PRESS, "10 60");
		AllHistoryActivity history = history();
		context(((ListView) v(history, android.R.id.list)).getChildAt(0), R.id.allhistory_contextmenu_workout_create);
		NewTrainingActivity n = (NewTrainingActivity) next(history).get();
		// The copied exercises load after the screen starts, so the count is awaited rather than
		// read at once.
		waitFor(() -> "1 selected".equals(text(n, R.id.newtraining_selected_count)));
		assertEquals("Legs #4", text(n, R.id.newtraining_workout_name));
		TrainingActivity t = create(n).get();
		assertEquals("Dumbbell bench press", rows(t));
		menu(t, R.id.training_action_menu_finish);
		answer(YES);
		RoutinesActivity routines = open(startHome(), R.id.home_btn_routines);
		ListView list = routines.findViewById(android.R.id.list);
		waitFor(() -> list.getChildCount() > 0 && list.getItemAtPosition(0) instanceof Routine);
		Routine first = (Routine) list.getItemAtPosition(0);
		// Clears the queue of started screens so that next() returns the screen this context menu
		// opens, not an earlier one.
		shadowOf(routines.getApplication()).clearNextStartedActivities();
		context(list.getChildAt(0), R.id.routines_contextmenu_routine_create);
		NewTrainingActivity fromRoutine = (NewTrainingActivity) next(routines).get();
		assertEquals(first.getName(), routine(fromRoutine));
		// A workout started from a routine gets a numbered default name with the routine's name in
		// brackets.
		assertEquals("Workout #3 (" + first.getName() + ")", text(fromRoutine, R.id.newtraining_workout_name));
		t = create(fromRoutine).get();
		assertEquals(first.getName(), text(t, R.id.training_workoutname));
		assertEquals(names(db().getExercisesForRoutine(first)), rows(t));
	}
}
