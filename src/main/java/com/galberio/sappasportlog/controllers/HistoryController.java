package com.galberio.sappasportlog.controllers;

import android.util.Log;

import com.galberio.core.controllers.AsyncController;
import com.galberio.sappasportlog.events.HistoryViewEvent;
import com.galberio.sappasportlog.models.HistoryModel;
import com.galberio.sappasportlog.persistence.DatabaseHelper;
import com.galberio.sappasportlog.persistence.DatabaseManager;
import com.galberio.sappasportlog.persistence.entities.BodyMeasuresDay;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseResult;
import com.galberio.sappasportlog.persistence.entities.MeasureUnit;
import com.galberio.sappasportlog.persistence.entities.Workout;
import com.galberio.sappasportlog.utils.ErrorUtil;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Controller of one workout's history view. Startup and dispose are posted; loading the measure
 * totals, refreshing the body measures day and deleting the workout run on the calling thread,
 * because the callers read the model right after handleMessage returns.
 */
public class HistoryController extends AsyncController {

	private static final String TAG = HistoryController.class.getSimpleName();

	private final HistoryModel model;

	public HistoryController() {
		this(HistoryModel.createInstance());
	}

	/**
	 * Lets a subclass supply its own model, for example a TrainingModel.
	 */
	protected HistoryController(HistoryModel model) {
		this.model = model;
	}

	/**
	 * Codes are those of HistoryViewEvent; any other code is ignored and returns 0.
	 */
	@Override
	public synchronized int handleMessage(final int message, final Object data) {
		int result = 0;
		switch (message) {
		case HistoryViewEvent.DESTROY:
			result = onDestroy(data);
			break;
		case HistoryViewEvent.STARTUP:
			result = onStartup(data);
			break;
		case HistoryViewEvent.LOAD_MEASURE_TOTALS:
			result = onLoadMeasureTotals(data);
			break;
		case HistoryViewEvent.REFRESH_BODY_MEASURE_DAY:
			result = onRefreshBodyMeasureDay(data);
			break;
		case HistoryViewEvent.DELETE_WORKOUT:
			result = onDeleteWorkout(data);
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Returns before anything is loaded; the view waits for the startup-done event.
	 */
	@SuppressWarnings("unchecked")
	private int onStartup(final Object data) {
		final Map<String, Object> map = (Map<String, Object>) data;
		// The map must hold an Integer under "workoutID". It is read and unboxed on the calling
		// thread, before anything is posted.
		final int workoutID = (Integer) map.get("workoutID");
		post(new Runnable() {
			@Override
			public void run() {
				// The controller lock keeps startup from overlapping a synchronous message or the
				// posted dispose.
				synchronized (HistoryController.this) {
					startup(workoutID);
					// Set even when the workout was not found, so the view is always released.
					model.setStartupDone(true);
				}
			}
		});
		return 0;
	}

	/**
	 * Skipped when dispose already ran, so a disposed model is not filled again. Runs under the
	 * controller lock only, so the view can read the model meanwhile.
	 */
	private void startup(int workoutID) {
		Log.d(TAG, "startup(" + workoutID + ")");
		try {
			if (model.isDisposed()) {
				Log.d(TAG, "Model is disposed, quitting");
				return;
			}
			getWorkout(workoutID);
			// An id that matched no workout (e.g. -1) is not looked up a second time.
			if (model.getCurrentWorkout() != null) {
				getPrevWorkout(workoutID);
			}
			getBodyMeasureDay();
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error history startup", e);
		}
	}

	/**
	 * Loads every exercise of the workout, deleted ones too, with its results and sets. Measures
	 * are loaded including deleted ones, so old sets keep their unit.
	 */
	private void getWorkout(int workoutID) {
		Workout workout = getHelper().getWorkoutByID(workoutID);
		if (workout != null) {
			List<Exercise> exercises = getHelper().getExercisesForWorkout(workout);
			List<ExerciseResult> results = getHelper().getExerciseResultsWithSetsForWorkout(workout);
			List<MeasureUnit> measures = getHelper().getAllMeasureUnits(true);
			model.setCurrentWorkout(workout, exercises, results, measures);
		}
	}

	/**
	 * A workout with a routine gets the previous workout of the same routine; any other workout
	 * gets the previous workout of all.
	 */
	protected void getPrevWorkout(int workoutID) {
		// The workout is read again by id, so this protected method does not depend on what the
		// model holds.
		Workout workout = getHelper().getWorkoutByID(workoutID);
		if (workout != null) {
			Workout prev;
			if (workout.getRoutine() != null) {
				prev = getHelper().getPreviousWorkoutWithRoutine(workout);
			} else {
				prev = getHelper().getPreviousWorkout(workout);
			}
			model.setPrevWorkout(prev);
		}
	}

	/**
	 * The body measures day is the one dated on the day the current workout started.
	 */
	protected void getBodyMeasureDay() {
		Workout workout = model.getCurrentWorkout();
		BodyMeasuresDay day = null;
		if (workout != null && workout.getStartDate() != null) {
			Calendar start = Calendar.getInstance();
			start.setTime(workout.getStartDate());
			// Clamped to local midnight in the default time zone. Example: a workout started 14
			// March 18:30 searches from 14 March 00:00:00.000 to 23:59:59.999.
			start.set(Calendar.HOUR_OF_DAY, 0);
			start.set(Calendar.MINUTE, 0);
			start.set(Calendar.SECOND, 0);
			start.set(Calendar.MILLISECOND, 0);
			Calendar end = (Calendar) start.clone();
			// Adding a calendar day, not 24 hours, keeps the end on the next midnight across month
			// ends and daylight-saving changes.
			end.add(Calendar.DAY_OF_MONTH, 1);
			end.add(Calendar.MILLISECOND, -1);
			day = getHelper().getBodyMeasuresDayBetween(start.getTime(), end.getTime());
		}
		// Set even when null, so a day from an earlier lookup is cleared.
		model.setBodyMeasureDay(day);
	}

	/**
	 * Synchronous. Results are read again with their sets, because the in-memory results of a
	 * training may lack them. Returns 1 with no workout and -1 on failure.
	 */
	private int onLoadMeasureTotals(Object data) {
		Log.d(TAG, "onLoadMeasureTotals");
		int result;
		try {
			Workout workout = model.getCurrentWorkout();
			if (workout == null) {
				result = 1;
			} else {
				List<ExerciseResult> results = getHelper().getExerciseResultsWithSetsForWorkout(workout);
				List<MeasureUnit> measures = getHelper().getAllMeasureUnits(true);
				model.setMeasureTotals(results, measures);
				result = 0;
			}
		} catch (Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error onLoadMeasureTotals", e);
			result = -1;
		}
		return result;
	}

	/**
	 * Synchronous, so the caller can read the new day right after.
	 */
	private int onRefreshBodyMeasureDay(Object data) {
		Log.d(TAG, "onRefreshBodyMeasureDay");
		getBodyMeasureDay();
		return 0;
	}

	/**
	 * Returns 1 when there is no workout or deleting failed. On success the model is marked
	 * deleted and still holds the workout, whose id the view hands back.
	 */
	private int onDeleteWorkout(Object data) {
		Log.d(TAG, "onDeleteWorkout");
		Workout workout = model.getCurrentWorkout();
		if (workout == null) {
			return 1;
		}
		// The delete runs on the calling thread under the controller lock, so the caller knows the
		// outcome when handleMessage returns.
		boolean deleted = getHelper().deleteWorkout(workout);
		if (!deleted) {
			return 1;
		}
		model.setWorkoutDelete(true);
		return 0;
	}

	private int onDestroy(Object data) {
		post(new Runnable() {
			@Override
			public void run() {
				synchronized (HistoryController.this) {
					// Takes the lock, so dispose waits for a running startup or synchronous
					// message.
					dispose();
				}
			}
		});
		return 0;
	}

	@Override
	public HistoryModel getModel() {
		return model;
	}

	@Override
	protected synchronized void dispose() {
		super.dispose();
		// The model is disposed after the controller, under the same lock. A startup posted later
		// then sees isDisposed and returns.
		model.dispose();
	}

	public DatabaseHelper getHelper() {
		return DatabaseManager.getHelper();
	}
}
