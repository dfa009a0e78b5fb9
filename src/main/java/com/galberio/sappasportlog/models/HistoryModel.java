/*
 * Holds the data behind a workout history view: the current workout with each exercise linked to
 * its results and sets, the previous workout, a body measure day and a computed total.
 * setCurrentWorkout must run before getExerciseByID, getExerciseIDs or setMeasureTotals, because
 * those read currentWorkout without a null check. Most accessors lock on the instance. Only the
 * startup and delete setters notify observers.
 */
package com.galberio.sappasportlog.models;

import android.annotation.SuppressLint;

import com.galberio.core.models.PropertyObservableImpl;
import com.galberio.sappasportlog.persistence.entities.BodyMeasuresDay;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseResult;
import com.galberio.sappasportlog.persistence.entities.ExerciseSet;
import com.galberio.sappasportlog.persistence.entities.MeasureUnit;
import com.galberio.sappasportlog.persistence.entities.Workout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class HistoryModel extends PropertyObservableImpl {
	@SuppressWarnings("unused")
	private final static String TAG = "HistoryModel";
	
	/**
	 * Event ids passed to notifyObservers so observers can tell which change fired.
	 */
	public static final int STARTUP_DONE_CHANGE = 1;
	public static final int WORKOUT_DELETED = 2;
		
	public static HistoryModel createInstance() {
		return new HistoryModel();
	}
	
	private Workout currentWorkout;
	private Workout prevWorkout;
	private BigDecimal totalSum;
	private BodyMeasuresDay bodyMeasureDay;
	
	private boolean isStartupDone;
	private boolean isDisposed;
	private boolean mIsDeleted;
	
	/**
	 * Links data by id. Each exercise gets a CopyOnWriteArrayList of the results whose exercise id
	 * matches its own, and an exercise with no results gets an empty list. When measures is null,
	 * each result's sets are left as they are.
	 */
	public void setCurrentWorkout(Workout workout, List<Exercise> exercises, List<ExerciseResult> exerciseResults, List<MeasureUnit> measures) {
		synchronized (this) {
			//Build Exercise and CopyOnWriteArrayList of ExerciseResults connections
			for (Exercise exercise : exercises) {
				List<ExerciseResult> results = new ArrayList<ExerciseResult>();
				for (ExerciseResult result : exerciseResults) {
					// Matching by id compares every exercise with every result, so the cost is
					// exercises times results.
					if (exercise.getId() == result.getExercise().getId()) {
						results.add(result);
					}
				}
				exercise.setResults(new CopyOnWriteArrayList<ExerciseResult>(results));
			}
			//Build ExerciseResult and CopyOnWriteArrayList of ExerciseSet connections if measureunits are given
			if (measures != null) {
				for (ExerciseResult result : exerciseResults) {
					List<ExerciseSet> newsets = new ArrayList<ExerciseSet>();
					if (result.getSets() != null) {
						for (ExerciseSet set : result.getSets()) {
							for (MeasureUnit measureUnit : measures) {
								if (set.getMeasure() != null && measureUnit.getId() == set.getMeasure().getId()) {
									set.setMeasure(measureUnit);
									// The first unit with a matching id replaces the set's
									// measure. A set with no match keeps its own measure object.
									break;
								}
							}
							// Sets with a null measure, or a measure without a unit, are dropped.
							// A result whose sets are null ends up with an empty list.
							if (set.getMeasure() != null && set.getMeasure().getUnit() != null) {
								newsets.add(set);
							}
						}
					}
					//Set new set array to the results object
					result.setSets(new CopyOnWriteArrayList<ExerciseSet>(newsets));
				}
			}

			// The exercises are attached before the workout is published, so a reader holding the
			// lock never sees a workout without its links.
			workout.setExercises(exercises);
			this.currentWorkout = workout;
		}
	}
	
	public Workout getCurrentWorkout() {
		synchronized (this) {
			return currentWorkout;
		}
	}
	
	/**
	 * Not locked by itself. setMeasureTotals calls it while already holding the lock. Returns null
	 * when no exercise has the id.
	 */
	public Exercise getExerciseByID(int id) {
		List<Exercise> exercises = currentWorkout.getExercises();
		for (Exercise ex : exercises) {
			if (ex.getId() == id) {
				return ex;
			}
		}
		return null;
	}
	
	@Override
	public synchronized void dispose() {
		isDisposed = true;
		bodyMeasureDay = null;
		prevWorkout = null;
		currentWorkout = null;
		super.dispose();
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
		// Observers are notified after the lock is released.
		notifyObservers(STARTUP_DONE_CHANGE, null);
	}
	
	
	/**
	 * Returns a new list of ids in the workout's exercise order.
	 */
	public List<Integer> getExerciseIDs() {
		synchronized (this) {
			List<Integer> list = new ArrayList<Integer>();
			for (Exercise ex : currentWorkout.getExercises()) {
				list.add(ex.getId());
			}
			return list;
		}
	}
	
	@SuppressLint("UseSparseArrays") 
	public void setMeasureTotals(List<ExerciseResult> results, List<MeasureUnit> measures) {
		synchronized (this) {
			Map<Integer, List<ExerciseResult>> exerciseToResultsMap = new HashMap<Integer, List<ExerciseResult>>();
			for (ExerciseResult result : results) {
				List<ExerciseResult> exerciseResults = exerciseToResultsMap.get(result.getExercise().getId());
				if (exerciseResults == null) {
					exerciseResults = new ArrayList<ExerciseResult>();
					exerciseToResultsMap.put(result.getExercise().getId(), exerciseResults);
				}
				exerciseResults.add(result);
			}
			
			Collection<List<ExerciseResult>> resultsList = exerciseToResultsMap.values();
			BigDecimal workoutSum = new BigDecimal(0);
			for (List<ExerciseResult> list : resultsList) {
				BigDecimal sum = new BigDecimal(0);
				Exercise ex = null;
				for (ExerciseResult exerciseResult : list) {
					if (ex == null) {
						// Every result in a group shares one exercise id, so the lookup runs once
						// per group. An exercise missing from the current workout is left out of
						// the total.
						ex = getExerciseByID(exerciseResult.getExercise().getId());
					}
					Collection<ExerciseSet> sts = exerciseResult.getSets();
					BigDecimal decimal = null;
					for (ExerciseSet set : sts) {
						// If the id is not in measures, setMeasure is null and the set's value is
						// multiplied in.
						MeasureUnit setMeasure = getMeasureById(set.getMeasure().getId(), measures);
						if (setMeasure != null && setMeasure.getSpecialUnitType() != null && 
								setMeasure.getSpecialUnitType().getType() == 1) {
							//Sets of special unit type 1 are left out of the product
						} else {
							if (decimal == null) {
								decimal = set.getValue();
							} else {
								decimal = decimal.multiply(set.getValue());
							}
						}
					}
					// A result whose sets were all skipped adds nothing.
					if (decimal != null) {
						sum = sum.add(decimal);
					}
				}
				if (ex != null) {
					ex.setTotal(sum);
					workoutSum = workoutSum.add(sum);
				}
			}
			// Becomes zero when results is empty.
			totalSum = workoutSum;
		}
	}
	
	/**
	 * Linear search that returns null when no unit has the id.
	 */
	private MeasureUnit getMeasureById(int id, List<MeasureUnit> measures) {
		for (MeasureUnit measureUnit : measures) {
			if (measureUnit.getId() == id) {
				return measureUnit;
			}
		}
		return null;
	}
	
	public BigDecimal getTotalSum() {
		synchronized (this) {
			return totalSum;
		}
	}

	public Workout getPrevWorkout() {
		synchronized (this) {
			return prevWorkout;
		}
	}

	public void setPrevWorkout(Workout prevWorkout) {
		synchronized (this) {
			this.prevWorkout = prevWorkout;
		}
	}

	public void setBodyMeasureDay(BodyMeasuresDay day) {
		synchronized (this) {
			bodyMeasureDay = day;
		}
	}

	public BodyMeasuresDay getBodyMeasureDay() {
		synchronized (this) {
			return bodyMeasureDay;
		}
	}

	public synchronized boolean isDisposed() {
		return isDisposed;
	}

	public void setWorkoutDelete(boolean isDeleted) {
		// Locks the inherited listeners object, not the instance. Observers are notified on every
		// call, whatever the value.
		synchronized (listeners) {
			this.mIsDeleted = isDeleted;
		}
		notifyObservers(WORKOUT_DELETED, null);
	}
}
