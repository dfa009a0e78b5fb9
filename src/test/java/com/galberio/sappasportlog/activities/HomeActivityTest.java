/*
 * Robolectric tests that save workouts straight through the database helper, start the home screen
 * and read its dashboard figures and goals text. startHome treats the hidden pending bar as the
 * sign that loading is done, so every assertion runs after it. The home controller is shared with
 * close, which destroys the screen before resetting DatabaseManager for the next test.
 */
package com.galberio.sappasportlog.activities;

import static com.galberio.sappasportlog.AppTest.click;
import static com.galberio.sappasportlog.AppTest.text;
import static com.galberio.sappasportlog.AppTest.typeInDialog;
import static com.galberio.sappasportlog.AppTest.waitFor;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.galberio.sappasportlog.R;
import com.galberio.sappasportlog.persistence.DatabaseHelper;
import com.galberio.sappasportlog.persistence.DatabaseManager;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseResult;
import com.galberio.sappasportlog.persistence.entities.ExerciseSet;
import com.galberio.sappasportlog.persistence.entities.Workout;
import com.galberio.sappasportlog.utils.TimeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	/**
	 * Null until startHome runs; startHome replaces it, so after a restart close tears down only
	 * the latest screen.
	 */
	private ActivityController<HomeActivity> home;

	@After
	public void close() throws Exception {
		// A test that fails before startHome leaves no screen to tear down.
		if (home != null) {
			home.pause().stop().destroy();
		}
		// The screen is destroyed first, then DatabaseManager is reset for the next test.
		DatabaseManager.reset();
	}

	private HomeActivity startHome() throws Exception {
		home = Robolectric.buildActivity(HomeActivity.class).setup();
		final HomeActivity activity = home.get();
		// Waits until the pending bar is GONE, so the stats are read only after the screen has
		// filled them in.
		waitFor(() -> activity.findViewById(R.id.home_pending_bar_container).getVisibility() == View.GONE);
		return activity;
	}

	/**
	 * Saves a finished workout holding one exercise, then an ExerciseResult for it with an empty
	 * set list; the workout must be created first because the result refers to it. Example:
	 * minutes 60 gives an end date 3,600,000 ms after start.
	 */
	private static void addWorkout(DatabaseHelper helper, String name, long start, long minutes, Exercise exercise) {
		Workout workout = new Workout();
		workout.setName(name);
		workout.setStartDate(new Date(start));
		workout.setEndDate(new Date(start + minutes * 60000));
		workout.setExercises(new ArrayList<Exercise>(Arrays.asList(exercise)));
		helper.createWorkout(workout);
		ExerciseResult result = new ExerciseResult();
		result.setWorkout(workout);
		result.setExercise(exercise);
		result.setSets(new ArrayList<ExerciseSet>());
		helper.createExerciseResult(result);
	}

	@Test
	public void dashboardIsComputedFromTheWorkouts() throws Exception {
		DatabaseHelper helper = DatabaseManager.getHelper();
		Exercise benchPress = helper.getExerciseByID(9);
		// 86,400,000 ms per day.
		long day = 24L * 60 * 60 * 1000;
		long now = System.currentTimeMillis();
		// Monday lies 10 days back and Friday 3, so Friday is the latest; their lengths add to 60
		// + 30 = 90 minutes, the total expected below.
		addWorkout(helper, "Monday", now - 10 * day, 60, benchPress);
		addWorkout(helper, "Friday", now - 3 * day, 30, benchPress);

		HomeActivity activity = startHome();
		assertEquals("2", text(activity, R.id.home_stat_totalworkouts));
		assertEquals("2", text(activity, R.id.home_stat_totalsets));
		// Formatted through TimeUtils itself, so the test follows whatever text format the screen
		// uses.
		assertEquals(TimeUtils.formatTotalTimeSpent(activity, 90 * 60000).toString(),
				text(activity, R.id.home_stat_totaltimespent));
		assertEquals("Friday", text(activity, R.id.home_stat_latestworkout2));
		// Both workouts use the exercise with ID 9, so it is expected as the favourite.
		assertEquals(benchPress.getName(), text(activity, R.id.home_stat_favoriteexercise));
	}

	@Test
	public void goalsAreEditedAndShownAgain() throws Exception {
		HomeActivity activity = startHome();
		click(activity, R.id.home_stat_goals_btn);
		typeInDialog("Run 10 km");
		final HomeActivity shown = activity;
		waitFor(() -> "Run 10 km".equals(text(shown, R.id.home_stat_goals)));

		// A new screen must show the goal again, so the text has to come back from storage rather
		// than from the old views.
		home.pause().stop().destroy();
		final HomeActivity again = startHome();
		waitFor(() -> "Run 10 km".equals(text(again, R.id.home_stat_goals)));
	}
}
