package com.galberio.sappasportlog.controllers;

import android.content.Context;
import android.util.Log;

import com.galberio.core.controllers.AsyncController;
import com.galberio.sappasportlog.events.HomeViewEvent;
import com.galberio.sappasportlog.models.HomeModel;
import com.galberio.sappasportlog.persistence.DatabaseHelper;
import com.galberio.sappasportlog.persistence.DatabaseManager;
import com.galberio.sappasportlog.persistence.entities.BodyMeasureValue;
import com.galberio.sappasportlog.persistence.entities.BodyMeasuresDay;
import com.galberio.sappasportlog.persistence.entities.Goals;
import com.galberio.sappasportlog.persistence.entities.Workout;
import com.galberio.sappasportlog.utils.ErrorUtil;
import com.galberio.sappasportlog.utils.SharedPrefsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Controller for the home screen. It computes the dashboard from the database, handles the app
 * version for the what's-new dialog and saves the goals.
 */
public class HomeController extends AsyncController {

	private static final String TAG = HomeController.class.getSimpleName();

	private final HomeModel model = new HomeModel();

	/**
	 * Codes of HomeViewEvent. The open codes return 0, so the screen opens.
	 */
	@Override
	public synchronized int handleMessage(final int what, final Object data) {
		int result = 0;
		switch (what) {
		case HomeViewEvent.OPEN_START_TRAINING:
		case HomeViewEvent.OPEN_EXERCISES:
		case HomeViewEvent.OPEN_HISTORY:
		case HomeViewEvent.OPEN_STATS:
		case HomeViewEvent.OPEN_ROUTINES:
		case HomeViewEvent.OPEN_BODYMEASURES:
			// open start training, exercises, history, stats, routines, body measures
			break;
		case HomeViewEvent.DISPOSE:
			result = this.onDispose(data);
			break;
		case HomeViewEvent.STARTUP:
			result = this.onStartup(data);
			break;
		case HomeViewEvent.RESUME:
			result = this.onResume(data);
			break;
		case HomeViewEvent.SAVE_GOALS:
			result = this.onSaveGoals(data);
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Loads the dashboard. The startup flag is set by the resume message, which the screen sends
	 * after this one, once the version has been handled.
	 */
	private int onStartup(final Object data) {
		// Posted and run under the controller lock. The startup flag is left to onResume.
		this.post(new Runnable() {
			@Override
			public void run() {
				synchronized (HomeController.this) {
					HomeController.this.loadDashboard();
				}
			}
		});
		return 0;
	}

	/**
	 * Data: "version" (int, -1 when unknown) and "context". The version flags are set before the
	 * startup flag, so they can be read when startup is done. A later resume reloads the dashboard.
	 */
	@SuppressWarnings("unchecked")
	private int onResume(final Object data) {
		final Map<String, Object> args = (Map<String, Object>) data;
		// The map must hold an Integer under "version"; -1 skips the version check.
		final int version = (Integer) args.get("version");
		final Context context = (Context) args.get("context");

		this.post(new Runnable() {
			@Override
			public void run() {
				synchronized (HomeController.this) {
					HomeController.this.checkVersion(version, context);
					// The first resume only marks startup done, because onStartup already loads
					// the dashboard. Each later resume reloads it.
					if (HomeController.this.model.isStartupDone()) {
						HomeController.this.loadDashboard();
					}
					HomeController.this.model.setStartupDone(true);
				}
			}
		});
		return 0;
	}

	/**
	 * A stored version of 0 means a clean install.
	 */
	private void checkVersion(final int version, final Context context) {
		Log.d(TAG, "checkVersion(" + version + ")");
		try {
			boolean isUpgraded = false;
			boolean isCleanInstall = false;
			// An unknown version leaves both flags false and the stored version unchanged.
			if (version != -1) {
				final int storedVersion = SharedPrefsUtils.getVersion(context);
				if (storedVersion != version) {
					// Example: stored 12, current 14 gives upgraded and not clean install. Stored
					// 0, current 14 gives both. Stored 15, current 14 gives neither, and 14 is
					// still stored.
					isUpgraded = version > storedVersion;
					isCleanInstall = storedVersion == 0;
					SharedPrefsUtils.setVersion(context, version);
				}
			}
			this.model.setVersionUpgraded(isUpgraded, isCleanInstall);
		} catch (final Exception e) {
			Log.e(TAG, "Error checkVersion", e);
			ErrorUtil.handleSilentException(e);
		}
	}

	private void loadDashboard() {
		Log.d(TAG, "loadDashboard()");
		try {
			// Asks for at most one unfinished workout; only the first is shown.
			final List<Workout> unfinished = this.getHelper().getUnfinishedWorkouts(1);
			this.model.setUnfinishedWorkout(unfinished != null && unfinished.size() > 0 ? unfinished.get(0) : null);

			this.model.setTotalWorkouts(this.getHelper().getWorkoutsTotal(false));
			this.model.setFavoriteExercise(this.getHelper().getFavoriteExercise());
			this.model.setWorkoutsPerWeek(this.getWorkoutsPerWeek());
			this.model.setLatestWorkout(this.getHelper().getLatestWorkout());
			this.model.setFavoriteRoutine(this.getHelper().getFavoriteRoutine());

			this.model.setBodyMeasures(this.getHelper().getAllBodyMeasures());
			final BodyMeasuresDay day = this.getHelper().getLatestBodyMeasureDay();
			List<BodyMeasureValue> values = null;
			if (day != null) {
				// The helper takes a list of days, so the single latest day is wrapped.
				final List<BodyMeasuresDay> days = new ArrayList<BodyMeasuresDay>();
				days.add(day);
				values = this.getHelper().getBodyMeasureValuesForDays(days);
			}
			this.model.setLatestBodyMeasureDay(day, values);

			this.model.setGoals(this.getHelper().getGoal());
			this.model.setTotalSets(this.getHelper().getAllExerciseResultsCount());
			this.model.setTotalTimeSpent(this.getHelper().getTotalWorkoutsDuration());
		} catch (final Exception e) {
			Log.e(TAG, "Error loadDashboard", e);
			ErrorUtil.handleSilentException(e);
		}
	}

	/**
	 * Finished workouts per week since the oldest workout, counting at least one week; -1 when
	 * there is no workout or a query failed.
	 */
	private float getWorkoutsPerWeek() {
		float workoutsPerWeek = -1;
		final int oldestId = this.getHelper().getOldestWorkoutId();
		if (oldestId != -1) {
			final Workout oldest = this.getHelper().getWorkoutByID(oldestId);
			if (oldest != null) {
				// The oldest workout must have a start date.
				final long millis = System.currentTimeMillis() - oldest.getStartDate().getTime();
				// Rounded up, so the oldest workout is inside the counted days.
				final int daysBack = (int) Math.ceil(millis / (24d * 60 * 60 * 1000));
				final int count = this.getHelper().getWorkoutsCount(daysBack);
				if (count != -1) {
					// Example: 9 workouts over 21 days gives 3 per week. 2 workouts over 3 days
					// divides by 1 and gives 2, not 4.67.
					workoutsPerWeek = count / Math.max(1f, daysBack / 7f);
				}
			}
		}
		return workoutsPerWeek;
	}

	/**
	 * Data: "notes" (String). Blank notes are stored as null.
	 */
	@SuppressWarnings("unchecked")
	private int onSaveGoals(final Object data) {
		final Map<String, Object> args = (Map<String, Object>) data;
		String notes = (String) args.get("notes");
		if (notes != null) {
			notes = notes.trim();
		}
		// Also maps null to null. Example: "   " is stored as null.
		final String goalNotes = "".equals(notes) ? null : notes;

		this.post(new Runnable() {
			@Override
			public void run() {
				synchronized (HomeController.this) {
					try {
						// An existing goals row is reused, so only its notes change and its other
						// fields keep their values.
						Goals goals = HomeController.this.getHelper().getGoal();
						if (goals == null) {
							goals = new Goals();
						}
						goals.setNotes(goalNotes);
						HomeController.this.getHelper().createGoal(goals);
						// The model is updated only after createGoal returns, so a failed save
						// leaves the shown goals unchanged.
						HomeController.this.model.setGoals(goals);
					} catch (final Exception e) {
						Log.e(TAG, "Error onSaveGoals", e);
						ErrorUtil.handleSilentException(e);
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
				synchronized (HomeController.this) {
					HomeController.this.dispose();
				}
			}
		});
		return 0;
	}

	@Override
	protected synchronized void dispose() {
		Log.d(TAG, "dispose()");
		super.dispose();
		this.model.dispose();
	}

	@Override
	public HomeModel getModel() {
		return this.model;
	}

	public DatabaseHelper getHelper() {
		return DatabaseManager.getHelper();
	}
}
