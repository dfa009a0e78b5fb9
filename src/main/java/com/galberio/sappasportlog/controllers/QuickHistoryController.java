/*
 * Loads, for one exercise within one workout, the data a quick history view shows, and stores it
 * in a QuickHistoryModel that getModel exposes. handleMessage dispatches STARTUP and DESTROY; each
 * handler wraps its work in a Runnable given to post and returns 0. Every Runnable locks the
 * controller, as handleMessage does, so posted work never interleaves with dispatch. startup fills
 * the model stage by stage, each stage needing the one before, and all database access goes
 * through the shared helper from DatabaseManager.
 */
package com.galberio.sappasportlog.controllers;

import android.util.Log;

import com.galberio.core.controllers.AsyncController;
import com.galberio.sappasportlog.events.QuickHistoryViewEvent;
import com.galberio.sappasportlog.models.QuickHistoryModel;
import com.galberio.sappasportlog.persistence.DatabaseHelper;
import com.galberio.sappasportlog.persistence.DatabaseManager;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseResult;
import com.galberio.sappasportlog.persistence.entities.MeasureUnit;
import com.galberio.sappasportlog.persistence.entities.Workout;
import com.galberio.sappasportlog.persistence.entities.WorkoutExerciseJoin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QuickHistoryController extends AsyncController {

	private static final String TAG = QuickHistoryController.class.getSimpleName();

	private final QuickHistoryModel model = new QuickHistoryModel();

	/**
	 * Unknown events fall to the default branch and return 0, the same code the handled events
	 * return.
	 */
	@Override
	public synchronized int handleMessage(final int event, final Object data) {
		int result = 0;
		switch (event) {
		case QuickHistoryViewEvent.DESTROY:
			result = this.onDestroy(data);
			break;
		case QuickHistoryViewEvent.STARTUP:
			result = this.onStartup(data);
			break;
		default:
			break;
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private int onStartup(final Object data) {
		// The data must be a map holding Integer values under exerciseId and workoutId; a missing
		// key fails at unboxing here, before anything is posted.
		final Map<String, Object> args = (Map<String, Object>) data;
		final int exerciseId = (Integer) args.get("exerciseId");
		final int workoutId = (Integer) args.get("workoutId");

		this.post(new Runnable() {
			@Override
			public void run() {
				synchronized (QuickHistoryController.this) {
					QuickHistoryController.this.startup(exerciseId, workoutId);
				}
			}
		});

		return 0;
	}

	private void startup(final int exerciseId, final int workoutId) {

		Log.d(QuickHistoryController.TAG, "startup");
		try {

			final Workout workout = this.getHelper().getWorkoutByID(workoutId);
			this.model.setWorkout(workout);

			final Exercise exercise = this.getHelper().getExerciseByID(exerciseId);
			this.model.setExercise(exercise);
			// Each stage that finds nothing sets noData and skips the rest, so the model holds
			// every stage up to the first gap.
			if (this.model.getExercise() == null) {
				Log.w(QuickHistoryController.TAG, "Exercise could not be found in DB");
				this.model.setNoData(true);
			} else {
				final List<MeasureUnit> measures = this.getHelper().getMeasuresForExercise(exercise, true);
				this.model.setMeasures(measures);
				if (this.model.getExercise().getMeasureUnits() == null) {
					Log.w(QuickHistoryController.TAG, "Measures could not be found in DB");
					this.model.setNoData(true);
				} else {
					// The lookup takes the exercise, the number 10 and the current workout's start
					// date, and its ids feed both the notes query and the results query below.
					final List<Integer> workoutIds = this.getHelper().getLastWorkoutIds(exercise, 10, workout.getStartDate());
					if (workoutIds == null) {
						Log.w(QuickHistoryController.TAG, "Workouts could not be found in DB");
						this.model.setNoData(true);
					} else {
						final List<Workout> workouts = this.getHelper().getWorkoutByIDs(workoutIds);
						this.model.setWorkouts(workouts);
						if (this.model.getExercise().getWorkouts() == null) {
							this.model.setNoData(true);
						} else {
							final List<WorkoutExerciseJoin> notes = this.getHelper().getWorkoutExerciseNotes(workoutIds, exerciseId);
							this.model.setWorkoutExerciseNotes(notes);
							Log.d(QuickHistoryController.TAG, "Workout ids " + workoutIds);
							// Results are fetched through a one-element list holding this
							// exercise's id, because the query is given lists of ids.
							final ArrayList<Integer> exerciseIds = new ArrayList<Integer>();
							exerciseIds.add(this.model.getExercise().getId());
							final List<ExerciseResult> results = this.getHelper().getExerciseResultsWithSetsForWorkouts(workoutIds , exerciseIds);
							this.model.setExerciseResults(results);
						}
					}

				}
			}

		} catch (final Exception e) {
			// Any exception ends the load with only a log entry; noData is not set, so the model
			// keeps whatever was stored before the failure.
			Log.e(QuickHistoryController.TAG, "Error startup", e);
		}
	}

	private int onDestroy(final Object data) {
		this.post(new Runnable() {
			@Override
			public void run() {
				synchronized (QuickHistoryController.this) {
					QuickHistoryController.this.dispose();
				}
			}
		});
		return 0;
	}

	@Override
	public QuickHistoryModel getModel() {
		return this.model;
	}

	@Override
	protected synchronized void dispose() {
		super.dispose();
		this.model.dispose();
	}

	public DatabaseHelper getHelper() {
		return DatabaseManager.getHelper();
	}

}
