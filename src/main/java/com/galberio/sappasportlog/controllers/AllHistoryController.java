package com.galberio.sappasportlog.controllers;

import android.util.Log;

import com.galberio.core.controllers.AsyncController;
import com.galberio.sappasportlog.events.AllHistoryViewEvent;
import com.galberio.sappasportlog.models.AllHistoryModel;
import com.galberio.sappasportlog.persistence.DatabaseHelper;
import com.galberio.sappasportlog.persistence.DatabaseManager;
import com.galberio.sappasportlog.persistence.entities.Workout;
import com.galberio.sappasportlog.utils.ErrorUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Controller for the history list; loads finished workouts page by page, newest first.
 */
public class AllHistoryController extends AsyncController {

	private static final String TAG = AllHistoryController.class.getSimpleName();

	/** Number of workouts fetched per page */
	private static final int PAGE_SIZE = 20;

	private final AllHistoryModel model = AllHistoryModel.createModel();

	/**
	 * Codes of AllHistoryViewEvent: 1 dispose, 2 startup, 3 load next page, 4 open history
	 * (returns 0, the view opens it), 5 delete workout, 6 workout deleted elsewhere.
	 */
	@Override
	public synchronized int handleMessage(final int what, final Object data) {
		int result = 0;
		switch (what) {
		case AllHistoryViewEvent.DISPOSE:
			result = this.onDispose(data);
			break;
		case AllHistoryViewEvent.STARTUP:
			result = this.onStartup(data);
			break;
		case AllHistoryViewEvent.LOAD_NEXT_WORKOUTS:
			result = this.onLoadNextWorkouts(data);
			break;
		case AllHistoryViewEvent.OPEN_HISTORY:
			// not handled here, the view opens the history
			break;
		case AllHistoryViewEvent.DELETE_WORKOUT:
			result = this.onDeleteWorkout(data);
			break;
		case AllHistoryViewEvent.HISTORY_DELETED:
			result = this.onHistoryDeleted(data);
			break;
		default:
			break;
		}
		return result;
	}

	private int onStartup(final Object data) {
		this.post(new Runnable() {
			@Override
			public void run() {
				synchronized (AllHistoryController.this) {
					AllHistoryController.this.loadNextPage();
					// Startup counts as done only once the first page is in the model.
					AllHistoryController.this.model.setStartupDone(true);
				}
			}
		});
		return 0;
	}

	private int onLoadNextWorkouts(final Object data) {
		this.post(new Runnable() {
			@Override
			public void run() {
				synchronized (AllHistoryController.this) {
					AllHistoryController.this.loadNextPage();
				}
			}
		});
		return 0;
	}

	/**
	 * Data: "workoutID" (int). Returns 1 when the workout is not in the list; otherwise the delete
	 * is posted and reported through the model's WORKOUT_DELETED event.
	 */
	@SuppressWarnings("unchecked")
	private int onDeleteWorkout(final Object data) {
		// data must be a Map with an Integer under "workoutID". Anything else throws on the
		// caller's thread.
		final int workoutId = (Integer) ((Map<String, Object>) data).get("workoutID");
		// Looked up on the caller's thread. An unknown id returns 1 and nothing is posted.
		final Workout workout = this.model.getWorkoutByID(workoutId);
		if (workout == null) {
			return 1;
		}

		this.post(new Runnable() {
			@Override
			public void run() {
				synchronized (AllHistoryController.this) {
					try {
						// The workout leaves the list only when the database reports it deleted.
						// Exceptions are logged and the list is left as it was.
						final boolean deleted = AllHistoryController.this.getHelper().deleteWorkout(workout);
						if (deleted) {
							AllHistoryController.this.model.deleteWorkout(workout);
						}
					} catch (final Exception e) {
						Log.e(TAG, "Error onDeleteWorkout", e);
						ErrorUtil.handleSilentException(e);
					}
				}
			}
		});
		return 0;
	}

	/**
	 * Data: "workoutId" (int), a workout deleted in the history screen; it is dropped from the
	 * list.
	 */
	@SuppressWarnings("unchecked")
	private int onHistoryDeleted(final Object data) {
		// The key here is "workoutId". The id is checked only in the posted task, so an unknown id
		// is ignored and the call still returns 0.
		final int workoutId = (Integer) ((Map<String, Object>) data).get("workoutId");

		this.post(new Runnable() {
			@Override
			public void run() {
				synchronized (AllHistoryController.this) {
					final Workout workout = AllHistoryController.this.model.getWorkoutByID(workoutId);
					if (workout != null) {
						AllHistoryController.this.model.deleteWorkout(workout);
					}
				}
			}
		});
		return 0;
	}

	/**
	 * The offset is the number of workouts already listed, so deleted rows do not make a page
	 * skip workouts. A short page is the last one.
	 */
	private void loadNextPage() {
		Log.d(TAG, "loadNextPage()");
		// With 40 workouts listed, the offset is 40 and the query asks for rows 40 to 59.
		final int offset = this.model.getWorkouts().size();
		List<Workout> workouts = this.getHelper().getAllWorkouts(offset, PAGE_SIZE, true);
		// A failed query counts as an empty page. That marks the last page and still advances the
		// page counter.
		if (workouts == null) {
			workouts = new ArrayList<Workout>();
		}
		this.model.setCurrentPage(this.model.getCurrentPage() + 1);
		// A full page of 20 may have more after it; 0 to 19 workouts mark the last page.
		this.model.setLastPage(workouts.size() < PAGE_SIZE);
		this.model.addWorkouts(workouts);
	}

	private int onDispose(final Object data) {
		this.post(new Runnable() {
			@Override
			public void run() {
				synchronized (AllHistoryController.this) {
					AllHistoryController.this.dispose();
				}
			}
		});
		return 0;
	}

	@Override
	protected synchronized void dispose() {
		Log.d(TAG, "dispose()");
		// The base class is disposed before the model.
		super.dispose();
		this.model.dispose();
	}

	@Override
	public AllHistoryModel getModel() {
		return this.model;
	}

	public DatabaseHelper getHelper() {
		return DatabaseManager.getHelper();
	}
}
