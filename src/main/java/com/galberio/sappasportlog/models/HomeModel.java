/*
 * Holds the summary data for the home screen: unfinished and latest workouts, counts, favorites,
 * goals, time spent and the latest body measure day. Most setters store their value under the
 * instance lock and then notify observers with the matching event id. setVersionUpgraded and
 * setBodyMeasures store without notifying. setBodyMeasures should run before
 * setLatestBodyMeasureDay, because the measure values are filtered only when the measure list is
 * set.
 */
package com.galberio.sappasportlog.models;

import android.util.Log;

import com.galberio.core.models.PropertyObservableImpl;
import com.galberio.sappasportlog.persistence.entities.BodyMeasure;
import com.galberio.sappasportlog.persistence.entities.BodyMeasureValue;
import com.galberio.sappasportlog.persistence.entities.BodyMeasuresDay;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.Goals;
import com.galberio.sappasportlog.persistence.entities.Routine;
import com.galberio.sappasportlog.persistence.entities.Workout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HomeModel extends PropertyObservableImpl {
	
	private final static String TAG = HomeModel.class.getSimpleName();
	
	/**
	 * Event ids, distinct within this class, passed to notifyObservers.
	 */
	public static final int STARTUP_DONE_CHANGE = 2;
	public static final int UNFINISHED_WORKOUT_CHANGE = 1;
	public static final int TOTAL_WORKOUTS_CHANGE = 3;
	public static final int FAVORITE_EXERCISE_CHANGE = 4;
	public static final int WORKOUTS_PER_WEEK_CHANGE = 5;
	public static final int LATEST_WORKOUT_CHANGE = 6;
	public static final int FAVORITE_ROUTINE_CHANGE = 7;
	public static final int LATEST_BODY_MEASURE_DAY_CHANGE = 8;
	public static final int GOALS_CHANGE = 9;
	public static final int TOTAL_SETS_CHANGE = 10;
	public static final int TOTAL_TIME_SPENT = 11;

	
	private Workout unfinishedWorkout;
	private boolean isStartupDone;
	private int totalWorkouts;
	private Exercise favoriteExercise;
	private float workoutsPerWeek;
	private Workout latestWorkout;
	private Routine favoriteRoutine;
	
	/** Maximum number of measure values kept for the latest body measure day */
	private final static int MAX_MEASURES_PER_DAY = 3;
	
	private List<BodyMeasure> measures;
	private BodyMeasuresDay bodyMeasureDay;
	private Goals mGoals;
	private long mTotalSets;
	private long mTotalTimeSpent;
	
	/**
	 * Clears object references and calls the parent dispose inside the lock. The counters, flags
	 * and favoriteRoutine keep their values.
	 */
	@Override
	public void dispose() {
		synchronized (this) {
			bodyMeasureDay = null;
			mGoals = null;
			measures = null;
			latestWorkout = null;
			favoriteExercise = null;
			unfinishedWorkout = null;
			super.dispose();
		}
		
	}

	public Workout getUnfinishedWorkout() {
		synchronized (this) {
			return unfinishedWorkout;
		}
	}

	public void setUnfinishedWorkout(Workout unfinishedWorkout) {
		synchronized (this) {
			this.unfinishedWorkout = unfinishedWorkout;
		}
		// The parameter is passed as the event payload. Most other setters pass null.
		notifyObservers(UNFINISHED_WORKOUT_CHANGE, unfinishedWorkout);
	}

	public boolean isStartupDone() {
		synchronized (this) {
			return isStartupDone;
		}
	}

	/**
	 * Notifies only when the flag actually changes.
	 */
	public void setStartupDone(boolean isStartupDone) {
		boolean valueChanged = false;
		synchronized (this) {
			if (this.isStartupDone != isStartupDone) {
				this.isStartupDone = isStartupDone;
				valueChanged = true;
			}
		}
		if (valueChanged) {
			notifyObservers(STARTUP_DONE_CHANGE, null);
		}
	}

	public int getTotalWorkouts() {
		synchronized (this) {
			return totalWorkouts;
		}
	}

	public void setTotalWorkouts(int totalWorkouts) {
		synchronized (this) {
			this.totalWorkouts = totalWorkouts;
		}
		notifyObservers(TOTAL_WORKOUTS_CHANGE, null);
	}

	public Exercise getFavoriteExercise() {
		synchronized (this) {
			return favoriteExercise;
		}
	}

	public void setFavoriteExercise(Exercise favoriteExercise) {
		synchronized (this) {
			this.favoriteExercise = favoriteExercise;
		}
		notifyObservers(FAVORITE_EXERCISE_CHANGE, null);
	}

	
	public float getWorkoutsPerWeek() {
		synchronized (this) {
			return workoutsPerWeek;
		}
	}

	public void setWorkoutsPerWeek(float workoutsPerWeek) {
		synchronized (this) {
			this.workoutsPerWeek = workoutsPerWeek;
		}
		notifyObservers(WORKOUTS_PER_WEEK_CHANGE, null);
	}

	
	public Workout getLatestWorkout() {
		synchronized (this) {
			return latestWorkout;
		}
	}

	public void setLatestWorkout(Workout latestWorkout) {
		synchronized (this) {
			this.latestWorkout = latestWorkout;
		}
		notifyObservers(LATEST_WORKOUT_CHANGE, null);
	}
	
	private boolean isVersionUpgraded;
	private boolean isCleanInstall;
	
	/**
	 * Stores both flags without notifying observers.
	 */
	public void setVersionUpgraded(boolean b, boolean isCleanInstall) {
		synchronized (this) {
			isVersionUpgraded = b;
			this.isCleanInstall = isCleanInstall;
		}
	}

	
	public boolean isVersionUpgraded() {
		synchronized (this) {
			return isVersionUpgraded;
		}
	}

	public boolean isCleanInstall() {
		synchronized (this) {
			return isCleanInstall;
		}
	}

	public void setFavoriteRoutine(Routine routine) {
		synchronized (this) {
			this.favoriteRoutine = routine;
		}
		notifyObservers(FAVORITE_ROUTINE_CHANGE, null);
	}

	public Routine getFavoriteRoutine() {
		synchronized (this) {
			return favoriteRoutine;
		}
	}

	/**
	 * Always stores the day. When day, joins and measures are all non-null, it keeps joins whose
	 * measure id is among the loaded measures and swaps in the loaded instance. It then keeps only
	 * those belonging to this day's id, at most MAX_MEASURES_PER_DAY of them. Example: four
	 * matching joins A, B, C and D give A, B and C.
	 */
	public void setLatestBodyMeasureDay(BodyMeasuresDay day, List<BodyMeasureValue> joins) {
		//Set BodyMeasuresDay data to BodyMeasureValue joins
		synchronized (this) {
			try {
				this.bodyMeasureDay = day;
				//Filter out values which had deleted measure from database
				if (bodyMeasureDay != null && joins != null && measures != null) {
					ArrayList<BodyMeasureValue> nonDeletedJoins = new ArrayList<BodyMeasureValue>();
		    		for (BodyMeasureValue join : joins) {
						for (BodyMeasure wm : measures) {
							if (wm.getId() == join.getBodyMeasure().getId()) {
								join.setBodyMeasure(wm);
								nonDeletedJoins.add(join);
								break;
							}
						}
		    		}
		    		
		    		ArrayList<BodyMeasureValue> newJoins = new ArrayList<BodyMeasureValue>();
		    		for (BodyMeasureValue join : nonDeletedJoins) {
						if (join.getBodyMeasure() != null) {
							// Each kept join must have a non-null day.
							if (join.getBodyMeasuresDay().getId() == day.getId()) {
								newJoins.add(join);
								if (newJoins.size() >= MAX_MEASURES_PER_DAY) {
									break;
								}
							}
						}
		    		}
		    		
					day.setBodyMeasureValues(new CopyOnWriteArrayList<BodyMeasureValue>(newJoins));
				}
				// Fires while the lock is held, and also when day is null. An exception logged
				// below skips the notification.
				notifyObservers(LATEST_BODY_MEASURE_DAY_CHANGE, null);
			} catch (Exception e) {
				Log.e(TAG, "Error setBodyMeasureInfo", e);
			}
		}
	}
	
	/**
	 * Stores the list without notifying. It is the source used when filtering body measure values.
	 */
	public void setBodyMeasures(List<BodyMeasure> measures) {
		synchronized (this) {
			this.measures = measures;
		}
	}
	
	public List<BodyMeasure> getBodyMeasures() {
		synchronized (this) {
			return measures;
		}
	}


	public BodyMeasuresDay getLatestBodyMeasureDay() {
		synchronized (this) {
			return bodyMeasureDay;
		}
	}
	
	public synchronized Goals getGoals() {
		return mGoals;
	}

	/**
	 * Synchronized methods like this one notify observers while still holding the lock.
	 */
	public synchronized void setGoals(Goals goal) {
		this.mGoals = goal;
		notifyObservers(GOALS_CHANGE, null);
	}
	
	public synchronized long getTotalSets() {
		return mTotalSets;
	}

	public synchronized void setTotalSets(long totalSets) {
		this.mTotalSets = totalSets;
		notifyObservers(TOTAL_SETS_CHANGE, null);
	}
	
	public synchronized long getTotalTimeSpent() {
		return mTotalTimeSpent;
	}

	public synchronized void setTotalTimeSpent(long timeSpent) {
		this.mTotalTimeSpent = timeSpent;
		notifyObservers(TOTAL_TIME_SPENT, null);
	}
	
}
