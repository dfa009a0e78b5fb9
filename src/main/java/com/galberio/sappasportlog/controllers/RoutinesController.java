/*
 * Keeps a RoutinesModel's list of routines, each with its workout count, in step with the
 * database. handleMessage dispatches the view's events. Startup, routine creation and deletion
 * reload the list through getRoutines inside a posted Runnable that locks the controller.
 * GET_ROUTINE_EXERCISES runs directly under handleMessage's lock and fills the given routine in
 * place, and dispose also goes through post.
 */
package com.galberio.sappasportlog.controllers;

import android.util.Log;

import com.galberio.core.controllers.AsyncController;
import com.galberio.sappasportlog.events.RoutinesViewEvent;
import com.galberio.sappasportlog.models.RoutinesModel;
import com.galberio.sappasportlog.persistence.DatabaseHelper;
import com.galberio.sappasportlog.persistence.DatabaseManager;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.Routine;

import java.util.List;
import java.util.Map;

public class RoutinesController extends AsyncController {

	private static final String TAG = RoutinesController.class.getSimpleName();

	private final RoutinesModel model = new RoutinesModel();

	@Override
	protected synchronized void dispose() {
		Log.d(TAG, "dispose()");
		this.model.dispose();
		super.dispose();
	}

	@Override
	public synchronized int handleMessage(final int event, final Object data) {
		int result = 0;
		switch (event) {
		case RoutinesViewEvent.STARTUP:
			result = this.onStartup(data);
			break;
		case RoutinesViewEvent.DISPOSE:
			result = this.onDispose(data);
			break;
		case RoutinesViewEvent.DELETE_ROUTINE:
			result = this.onDeleteRoutine(data);
			break;
		case RoutinesViewEvent.ROUTINE_CREATED:
			result = this.onRoutineCreated(data);
			break;
		case RoutinesViewEvent.GET_ROUTINE_EXERCISES:
			result = this.onGetRoutineExercises(data);
			break;
		default:
			break;
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private int onGetRoutineExercises(final Object data) {
		try {
			// Expects a map with the Routine under routine; the fetched exercises are set on that
			// same object, so the caller sees them without the model changing, and any failure is
			// only logged.
			final Map<String, Object> args = (Map<String, Object>) data;
			final Routine routine = (Routine) args.get("routine");

			final List<Exercise> exercisesForRoutine = this.getHelper().getExercisesForRoutine(routine);
			routine.setExercises(exercisesForRoutine);

		} catch (final Exception e) {
			Log.e(TAG, "Error onGetROutineExercises", e);
		}
		return 0;
	}

	private int onRoutineCreated(final Object data) {

		this.post(new Runnable() {
			@Override
			public void run() {
				synchronized (RoutinesController.this) {
					RoutinesController.this.getRoutines();
				}
			}
		});

		return 0;
	}

	@SuppressWarnings("unchecked")
	private int onDeleteRoutine(final Object data) {

		final Map<String, Object> args = (Map<String, Object>) data;
		// The id is read now, but the routine is looked up in the model's current list when the
		// Runnable runs, so an id the model doesn't hold does nothing.
		final int routineID = (Integer) args.get("routineID");

		this.post(new Runnable() {
			@Override
			public void run() {
				synchronized (RoutinesController.this) {
					final Routine routine = RoutinesController.this.model.getRoutineById(routineID);
					if (routine != null) {
						// The list is reloaded only when the helper reports that the delete
						// succeeded.
						final boolean deleted = RoutinesController.this.getHelper().deleteRoutine(routine);
						if (deleted) {
							RoutinesController.this.getRoutines();
						}
					}
				}
			}
		});
		return 0;
	}

	private int onDispose(final Object data) {
		this.post(new Runnable() {
			@Override
			public void run() {
				synchronized (RoutinesController.this) {
					// call synchronized dispose
					RoutinesController.this.dispose();
				}
			}
		});
		return 0;
	}

	private int onStartup(final Object data) {

		this.post(new Runnable() {
			@Override
			public void run() {
				synchronized (RoutinesController.this) {
					// Routines are loaded before startupDone is set, so a reader that sees the
					// flag finds the list already in the model.
					RoutinesController.this.getRoutines();
					RoutinesController.this.model.setStartupDone(true);
				}
			}
		});

		return 0;
	}

	private void getRoutines() {
		final List<Routine> routines = this.getHelper().getAllRoutines();
		// Each routine costs one extra count query; the counts are stored on the routine objects
		// before the whole list replaces the model's.
		for (final Routine routine : routines) {
			final int count = this.getHelper().getWorkoutsCountForRoutine(routine);
			routine.setTotal(count);
		}
		this.model.setRoutines(routines);
	}

	@Override
	public RoutinesModel getModel() {
		return this.model;
	}

	public DatabaseHelper getHelper() {
		return DatabaseManager.getHelper();
	}
}
