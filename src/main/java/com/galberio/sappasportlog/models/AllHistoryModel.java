package com.galberio.sappasportlog.models;

import com.galberio.core.models.PropertyObservableImpl;
import com.galberio.sappasportlog.persistence.entities.Workout;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Model holding the paged list of {@link Workout}s of the history.
 */
public class AllHistoryModel extends PropertyObservableImpl {
	
	/** Is supposed to fired when the workouts change */ 
	public static final int WOKROUTS_CHANGE = 1;

	/** Fired when a workout has been deleted */ 
	public static final int WORKOUT_DELETED = 3;

	/** Is supposed to fired when the flag startupDone changes */ 
	public static final int STARTUP_DONE_CHANGE = 2;

	/** 
	 * The {@link Workout}s being listed by the view.
	 */
	private List<Workout> workouts = new CopyOnWriteArrayList<Workout>();
	
	/** Page of the current List that is being shown */
	private int currentPage = 0;
	
	/** Whether the last page has been loaded */
	private boolean isLastPage = false;
	
	/** Flag indicating whether startup is done */
	private boolean isStartupDone;
	
	public static AllHistoryModel createModel() {
		
		return new AllHistoryModel();
	}
	
	@Override
	public void dispose() {
		
		synchronized (this) {
			
			workouts = null;
			
			super.dispose();
		}
	}
	
	/**
	 * Appends the supplied {@link Workout}s to the current list.
	 * 
	 * @param workouts
	 */
	public void addWorkouts(List<Workout> workouts) {
		
		synchronized (this) {
			
			// A null argument or a disposed model throws here; observers are notified outside the
			// lock.
			this.workouts.addAll(workouts);
		}
		
		// fire event
		notifyObservers(WOKROUTS_CHANGE, null);
	}

	public List<Workout> getWorkouts() {
		
		synchronized (this) {
			
			return workouts;
		}
	}

	public int getCurrentPage() {
		
		synchronized (this) {
			return currentPage;
		}
	}

	public void setCurrentPage(int currentPage) {
		
		synchronized (this) {
			this.currentPage = currentPage;
		}
	}

	public void setLastPage(boolean isLastPage) {

		synchronized (this) {
			this.isLastPage = isLastPage;
		}
	}
	
	public boolean isLastPage() {

		synchronized (this) {
			return isLastPage;
		}
	}
	
	/**
	 * Iterates over a copy-on-write snapshot, so concurrent appends are safe; returns null if the
	 * id is not found.
	 */
	public Workout getWorkoutByID(int workoutID) {
		
		Iterator<Workout> workoutItr = getWorkouts().iterator();
		while (workoutItr.hasNext()) {
			
			Workout workout = workoutItr.next();
			
			if (workout.getId() == workoutID) {
				
				return workout;
			}
		}
		
		return null;
	}
	
	public boolean isStartupDone() {

		synchronized (this) {
			return isStartupDone;			
		}
	}

	public void setStartupDone(boolean isStartupDone) {

		synchronized (this) {
			this.isStartupDone = isStartupDone;
		}
				
		// Unlike AllBodyMeasuresModel, fires even when the value did not change.
		notifyObservers(STARTUP_DONE_CHANGE, null);
	}

	public void deleteWorkout(Workout workout) {
		
		final boolean workoutWasRemoved;
		
		synchronized (this) {
			// Relies on Workout equality; no event is fired if the workout was not in the list.
			workoutWasRemoved = workouts.remove(workout);
		}
		
		if (workoutWasRemoved) {
			notifyObservers(WORKOUT_DELETED, workout.getId());
		}
	}
	
}
