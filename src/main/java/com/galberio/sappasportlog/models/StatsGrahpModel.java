/*
 * Holds the exercise and body-measure data behind a statistics chart and derives plot-ready
 * numbers from it, with observers told of changes through integer codes. Callers load the
 * measure-unit catalogue, exercises, body measures and per-exercise results, pick a selection by
 * ID, then call computeExerciseStats or computeBodyMeasuresStats, which rebuild series, min/max,
 * totals, counts and the Y-axis range and step that the getters return. Almost all fields are
 * guarded by the instance monitor; setters that notify call notifyObservers only after leaving the
 * synchronized block. A few methods lock an Exercise, ExerciseSet or MeasureUnit instead of the
 * model. After dispose the collections are null, so the model must not be used again.
 */
package com.galberio.sappasportlog.models;

import android.util.Log;

import com.galberio.core.models.PropertyObservableImpl;
import com.galberio.sappasportlog.persistence.entities.BodyMeasure;
import com.galberio.sappasportlog.persistence.entities.BodyMeasureValue;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseMeasureJoin;
import com.galberio.sappasportlog.persistence.entities.ExerciseResult;
import com.galberio.sappasportlog.persistence.entities.ExerciseSet;
import com.galberio.sappasportlog.persistence.entities.MeasureUnit;
import com.galberio.sappasportlog.utils.ErrorUtil;
import com.galberio.sappasportlog.views.utils.ExerciseSetsComparator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatsGrahpModel extends PropertyObservableImpl {
	private static final String TAG = StatsGrahpModel.class.getSimpleName();
	
	/**
	 * Change codes passed as the first argument to notifyObservers; observers tell them apart by
	 * value.
	 */
	public static final int STARTUP_DONE_CHANGE = 1;
	public static final int EXERCISES_CHANGE = 2;
	public static final int EXERCISE_RESULTS_CHANGE = 4;
	public static final int EXERCISE_INFO_UPDATE = 5;
	public static final int EXERCISE_MIN_MAX_CHANGE = 6;	
	public static final int BODY_MEASURES_CHANGE = 7;
	public static final int BODYMEASURE_VALUES_CHANGE = 8;	
	public static final int BODYMEASURES_INFO_UPDATE = 9;
	public static final int BODYMEASURE_MIN_MAX_CHANGE = 10;
	
	private boolean isStartupDone;
	/**
	 * Starts true; it is only stored and read here and triggers no notification.
	 */
	private boolean isExercisesActive = true;

	//Body measures data
	private List<BodyMeasure> bodyMeasures;
	
	//Exercises data
	private List<Exercise> exercises;
	/**
	 * Full measure-unit catalogue; getMeasureByID searches it to resolve IDs in
	 * updateExerciseMeasures and hasSpecialUnitTypes.
	 */
	private List<MeasureUnit> measureUnits;
	/**
	 * Built by updateSelectedExercises in the order of the given IDs; every step of
	 * computeExerciseStats reads it.
	 */
	private List<Exercise> selectedExercises;	
	/**
	 * Union of the selected exercises' units with duplicates removed, in first-seen order.
	 */
	private List<MeasureUnit> selectedMeasures;
	private boolean exerciseInfoUpdate;
	private boolean bodyMeasureInfoUpdate;		
	
	// Selected body measures
	private List<BodyMeasure> selectedBodyMeasures;
	
	/**
	 * Only stored and read here; nothing in this class sorts by it.
	 */
	private boolean sortByPopularity;
	private boolean showAllMeasuresTogetherMode;
	
	//Exercises min/max
	private Map<Exercise, BigDecimal> maxExercises = new HashMap<Exercise, BigDecimal>();
	/**
	 * Filled only by setExerciseMinMax from outside, and kept apart from exerciseMinMaxMap, which
	 * computeExerciseStats derives itself.
	 */
	private Map<Exercise, BigDecimal> minExercises = new HashMap<Exercise, BigDecimal>();
	
	//Body measures min/max
	private Map<BodyMeasure, BigDecimal> maxBodyMeasures = new HashMap<BodyMeasure, BigDecimal>();
	private Map<BodyMeasure, BigDecimal> minBodyMeasures = new HashMap<BodyMeasure, BigDecimal>();
			
	private boolean hasNonEmptyResult;
	private boolean multipleExercises;
	/**
	 * Largest Y among the exercise series points. It starts from 0, so it is never negative.
	 */
	private double maxYValue;
	/**
	 * Honoured only when a single exercise is selected (see calcExerciseDomainValuesMapping).
	 */
	private boolean showOnlyMaxStats;
	/**
	 * For each exercise and measure, a flat list of alternating X index and value, e.g. [0, 10, 1,
	 * 8]; getAllExerciseValues reads the odd positions.
	 */
	private HashMap<Exercise, Map<MeasureUnit, List<Number>>> seriesNumbersMap;
	/**
	 * Maps an X index to the workout start date. X restarts at 0 for each exercise, so a later
	 * exercise overwrites dates for indexes it shares with an earlier one.
	 */
	private Map<Long, Date> domainValuesMapping = new HashMap<Long, Date>();
	/**
	 * Each list holds two entries: index 0 is the minimum and index 1 the maximum.
	 */
	private HashMap<Exercise, Map<MeasureUnit, List<BigDecimal>>> exerciseMinMaxMap;
	private HashMap<Exercise, Map<MeasureUnit, BigDecimal>> exerciseTotalsMap;
	/**
	 * These two sums are written only when exactly one exercise is selected; otherwise they keep
	 * their previous values.
	 */
	private long exerciseSetsSum;
	private long exerciseWorkoutsSum;
	/**
	 * Axis values written by calcMinMaxMinMax on each compute call.
	 */
	private double plotStep;
	private double plotMaxY;
	private double plotMinY;

	//Body Measures
	private boolean hasNonEmptyBodyMeasureResult;
	/**
	 * For each body measure, a flat list of alternating date-in-milliseconds and value.
	 */
	private Map<BodyMeasure, List<Number>> bodyMeasureSeriesNumbers;
	/**
	 * Two-element array of minimum then maximum. Measures with no non-null value get no entry.
	 */
	private HashMap<BodyMeasure, BigDecimal[]> bodyMeasureMinMaxMap;
	/**
	 * Number of values per measure, counting null-valued ones too.
	 */
	private HashMap<BodyMeasure, Integer> bodyMeasuresUsageMap;

	/**
	 * Clears every collection under the lock before handing over to the parent. After this the
	 * min/max and map getters throw NullPointerException.
	 */
	@Override
	public void dispose() {
		synchronized (this) {
			bodyMeasuresUsageMap = null;
			bodyMeasureMinMaxMap = null;
			bodyMeasureSeriesNumbers = null;
			exerciseTotalsMap = null;
			exerciseMinMaxMap = null;
			selectedBodyMeasures = null;
			seriesNumbersMap = null;
			minExercises = null;
			maxExercises = null;
			minBodyMeasures = null;
			maxBodyMeasures = null;
			measureUnits = null;
			selectedExercises = null;
			selectedMeasures = null;
			exercises = null;
			domainValuesMapping = null;
			bodyMeasures = null;
			super.dispose();
		}
	}

	public static StatsGrahpModel createModel() {
		return new StatsGrahpModel();
	}
	
	public boolean isStartupDone() {
		synchronized (this) {
			return this.isStartupDone;
		}
	}

	/**
	 * The flag is written under the lock; notification follows after the lock is released, so
	 * observers run without holding this model's monitor.
	 */
	public void setStartupDone(boolean isStartupDone) {
		synchronized (this) {
			this.isStartupDone = isStartupDone;
		}
		notifyObservers(STARTUP_DONE_CHANGE, null);
	}	
	
	/*EXERCISES*/
	public void setExercises(List<Exercise> exercises) {
		synchronized (this) {
			this.exercises = exercises;
		}					
	}
	
	public List<Exercise> getExercises() {
		synchronized (this) {
			return exercises;
		}		
	}
	
	/**
	 * Linear search that returns null for an unknown ID. The exercise list must already be set;
	 * updateSelectedExercises checks this before calling.
	 */
	public Exercise getExerciseByID(int exerciseID) {
		Exercise exercise = null;
		for (Exercise e : getExercises()) {
			if(e.getId() == exerciseID) {
				exercise = e;
				break;
			}
		}
		return exercise;
	}
	
	/**
	 * Works in two passes. The first gives each result its own sets, picked from allSets by result
	 * ID, so allSets must be non-null whenever results are. The second swaps each set's measure
	 * for the matching unit from this exercise's measure list and sorts the sets. The exercise's
	 * measure units must therefore be loaded first. Passing null results clears the exercise's
	 * results and still notifies. Each result is checked against every set.
	 */
	public void setExerciseResults(Exercise exercise, List<ExerciseResult> exerciseResults, List<ExerciseSet> allSets) {
		synchronized (this) {
		    if (exerciseResults != null) {
		        // Attach the matching sets to each result
		        for (ExerciseResult exerciseResult : exerciseResults) {
		            List<ExerciseSet> sets = new ArrayList<ExerciseSet>();
		            
		            for (ExerciseSet exerciseSet : allSets) {
		                // Sets are matched by result ID. setResult then points each set at this
		                // same result object, which calcExerciseDomainValuesMapping later reaches
		                // through getResult().getWorkout().
		                if (exerciseResult.getId() == exerciseSet.getResult().getId()) {
    		                exerciseSet.setResult(exerciseResult);
    		                sets.add(exerciseSet);
		                }		                
		            }

		            // Each result gets its own copy-on-write list, so later iteration sees a
		            // snapshot.
		            exerciseResult.setSets(new CopyOnWriteArrayList<ExerciseSet>(sets));
                }
		    }

		    exercise.setResults(exerciseResults);

		    if (exerciseResults != null) {
		        // Set measure unit object on set
		        for (ExerciseResult exerciseResult : exerciseResults) {
		            Collection<ExerciseSet> sets = exerciseResult.getSets();

		            for (ExerciseSet set : sets) {
		                // Locks only the single set while its measure is swapped, not the whole
		                // model.
		                synchronized (set) {
		                    // If the measure ID is not among this exercise's units, the lookup
		                    // returns null and the set is left with a null measure.
		                    set.setMeasure(getExerciseMeasureByID(exercise, set.getMeasure().getId()));	
                        }		                
		            }

		            // sortSets returns a new list, so the collection iterated above is not changed
		            // while the loop runs.
		            exerciseResult.setSets(sortSets(sets));
		        }
		    }
		}
		
		// The exercise is passed along so observers know whose results changed.
		notifyObservers(EXERCISE_RESULTS_CHANGE, exercise);
	}	
	
	/**
	 * Searches only the units attached to this exercise, not the catalogue, and returns null when
	 * none matches.
	 */
	public MeasureUnit getExerciseMeasureByID(Exercise exercise, int measureID) {
		MeasureUnit measureUnit = null;
		List<MeasureUnit> measures = exercise.getMeasureUnits();
		for (MeasureUnit m : measures) {
			if(m.getId() == measureID) {
				measureUnit = m;
				break;
			}
		}
		
		return measureUnit;
	}
	
	// Sorts the sets with ExerciseSetsComparator
    protected Collection<ExerciseSet> sortSets(Collection<ExerciseSet> sets) {
        List<ExerciseSet> setsList = new ArrayList<ExerciseSet>(sets);

        Collections.sort(setsList, new ExerciseSetsComparator());

        return new CopyOnWriteArrayList<ExerciseSet>(setsList);
    }
    
    /**
     * Locks the exercise rather than the model, the same monitor updateExerciseMeasures uses.
     */
    public void setExerciseMeasures(Exercise exercise, List<MeasureUnit> measures) {
    	synchronized (exercise) {
    		exercise.setMeasureUnits(measures);	
		}    	
    }
	
    public void setExerciseInfoUpdated(boolean updated) {
    	synchronized (this) {
    		this.exerciseInfoUpdate = updated;
		}    	
    	
    	// Notifies even when the flag's value has not changed.
    	notifyObservers(EXERCISE_INFO_UPDATE, null);
    }
    
    public void setMeasureUnits(List<MeasureUnit> measureUnits) {
    	synchronized (this) {
    		this.measureUnits = measureUnits;
		}    	
    }
    
	/**
	 * @return the measureUnits
	 */
	public List<MeasureUnit> getMeasureUnits() {
		synchronized (this) {
			return measureUnits;
		}			
	}	

	public boolean isExerciseInfoUpdate() {
		synchronized (this) {
			return exerciseInfoUpdate;	
		}		
	}
	
	/**
	 * Resolves each join entry to the catalogue's MeasureUnit instance, keeping the order of
	 * measureIds. An ID missing from the catalogue adds a null entry. If anything throws, for
	 * example because no catalogue is loaded, the error is logged and the exercise keeps its old
	 * units, since setMeasureUnits runs last.
	 */
	public void updateExerciseMeasures(Exercise exercise, List<ExerciseMeasureJoin> measureIds) {
		try {
			synchronized (exercise) {
				/** Resolve measure units from the join entries */
				List<MeasureUnit> updatedMeasures = new ArrayList<MeasureUnit>();

				for (ExerciseMeasureJoin eViewModelMeasureUnit : measureIds) {						
					MeasureUnit measure = getMeasureByID(eViewModelMeasureUnit.getMeasure().getId());
					updatedMeasures.add(measure);
				}

				exercise.setMeasureUnits(new CopyOnWriteArrayList<MeasureUnit>(updatedMeasures));	
			}			
		}
		catch(Exception e) {
			Log.e(TAG, "Error updating exercise measures " + exercise, e);
		}
	}

	/**
	 * Returns the first catalogue unit with the given ID, or null. The catalogue must be loaded
	 * first.
	 */
	private MeasureUnit getMeasureByID(int measureID) {
		for (MeasureUnit m : getMeasureUnits()) {
			if(m.getId() == measureID) {
				return m;
			}
		}
		
		return null;
	}

	/**
	 * Keeps the order of the given IDs, skips unknown IDs and keeps duplicates as repeated
	 * entries. A null array throws inside the try; it is logged and the previous selection stays.
	 */
	public void updateSelectedBodyMeasures(int[] bodyMeasureIDs) {
		try {
			synchronized (this) {
				// The body measure selection is cleared when the body measure list is null.
				List<BodyMeasure> bodyMeasures = getBodyMeasures();
				
				if(bodyMeasures == null) {
					selectedBodyMeasures = null;
				}
				else {
					List<BodyMeasure> result = new ArrayList<BodyMeasure>();
					
					for (int id : bodyMeasureIDs) {
						Log.d(TAG, "Body measurements = " + id);
						BodyMeasure exercise = getBodyMeasureByID(id);
						
						if(exercise!=null) {
							result.add(exercise);	
						}											
					}
					
					selectedBodyMeasures = new CopyOnWriteArrayList<BodyMeasure>(result);
				}				
			}			
		}
		catch(Exception e) {
			Log.e(TAG, "Error updating selected body measurements " + bodyMeasureIDs, e);
		}
	}

	/**
	 * Expects bodyMeasures to be non-null; updateSelectedBodyMeasures checks this before calling.
	 */
	private BodyMeasure getBodyMeasureByID(int id) {
		synchronized (this) {
			for (BodyMeasure m : bodyMeasures) {
				if(m.getId() == id) {
					return m;
				}
			}			
		}
		return null;
	}
	
	/**
	 * Same rules as updateSelectedBodyMeasures: input order kept, unknown IDs skipped, duplicates
	 * kept. The new list replaces the old one rather than changing it.
	 */
	public void updateSelectedExercises(int[] exerciseIDs) {
		try {
			synchronized (this) {
				List<Exercise> exercises = getExercises();
				
				if(exercises == null) {
					selectedExercises = null;
				}
				else {
					List<Exercise> result = new ArrayList<Exercise>();
					
					for (int id : exerciseIDs) {
						Log.d(TAG, "Exercise = " + id);
						Exercise exercise = getExerciseByID(id);
						
						if(exercise!=null) {
							result.add(exercise);
						}											
					}
					
					selectedExercises = new CopyOnWriteArrayList<Exercise>(result);
				}				
			}			
		}
		catch(Exception e) {
			Log.e(TAG, "Error updating selected exercises " + exerciseIDs, e);
		}
	}
	
	public List<Exercise> getSelectedExercises() {
		synchronized (this) {
			return selectedExercises;	
		}		
	}
	
	/**
	 * Depends on updateSelectedExercises having run and on each selected exercise having its
	 * measure units set. A null unit list throws, is logged, and leaves the previous
	 * selectedMeasures in place.
	 */
	public void updateSelectedMeasures() {
		try {
			synchronized (this) {
				List<Exercise> selectedExercises = getSelectedExercises();

				if (selectedExercises==null || selectedExercises.size() == 0) {
					selectedMeasures = null;
				}
				else {
					List<MeasureUnit> result = new ArrayList<MeasureUnit>();

					for (Exercise exercise : selectedExercises) {
						for (MeasureUnit mUnit : exercise.getMeasureUnits()) {
							synchronized (mUnit) {
                                // contains relies on MeasureUnit equality, so a unit shared by two
                                // selected exercises appears once.
                                if(!result.contains(mUnit)) {
                                    result.add(mUnit);
                                }
                            }
						}
					}

					selectedMeasures = new CopyOnWriteArrayList<MeasureUnit>(result);
				}
			}
		}
		catch(Exception e) {
			Log.e(TAG, "Error updating selected measures ", e);
		}
	}
	
	public List<MeasureUnit> getSelectedMeasures() {
		synchronized (this) {
			return selectedMeasures;	
		}		
	}
    
	public void setSortByPopularity(boolean sort) {
    	synchronized (this) {
    		this.sortByPopularity = sort;
		}      	    	
    }
	
	public boolean isSortByPopularity() {
		synchronized (this) {
			synchronized (this) {
				return sortByPopularity;
			}			
		}
	}	
	
	/**
	 * Gets max value of body measures
	 * @param bodyMeasure
	 * @return
	 */
	public BigDecimal getBodyMeasureMax(BodyMeasure bodyMeasure) {
		synchronized (this) {
			return maxBodyMeasures.get(bodyMeasure);
		}			
	}
	
	/**
	 * Gets min value of body measures
	 * @param bodyMeasure
	 * @return
	 */
	public BigDecimal getBodyMeasureMin(BodyMeasure bodyMeasure) {
		synchronized (this) {
			return minBodyMeasures.get(bodyMeasure);
		}	
	}
	
	/**
	 * Gets max value of exercise measure
	 * @param exercise
	 * @return
	 */
	public BigDecimal getExerciseMax(Exercise exercise) {
		synchronized (this) {
			return maxExercises.get(exercise);
		}	
	}
	
	/**
	 * Gets min value of exercise measure
	 * @param exercise
	 * @return
	 */
	public BigDecimal getExerciseMin(Exercise exercise) {
		synchronized (this) {
			return minExercises.get(exercise);
		}	
	}
	
	/**
	 * Set min/max for exercise measure
	 * @param exercise
	 * @param max
	 * @param min
	 */
	public void setExerciseMinMax(Exercise exercise, BigDecimal max, BigDecimal min) {
		// Both maps are written under one lock so a reader never sees a new max paired with an old
		// min.
		synchronized (this) {
			maxExercises.put(exercise, max);
			minExercises.put(exercise, min);
		}			
		
		notifyObservers(EXERCISE_MIN_MAX_CHANGE, null);
	}
	
	/**
	 * Set min/max for body measure
	 * @param bodyMeasure
	 * @param max
	 * @param min
	 */
	public void setBodyMeasuresMinMax(BodyMeasure bodyMeasure, BigDecimal max, BigDecimal min) {
		synchronized (this) {
			maxBodyMeasures.put(bodyMeasure, max);
			minBodyMeasures.put(bodyMeasure, min);
		}			
		
		notifyObservers(BODYMEASURE_MIN_MAX_CHANGE, null);
	}

	public List<BodyMeasure> getBodyMeasures() {
		synchronized (this) {
			return bodyMeasures;
		}
	}
	
	public void setBodyMeasures(List<BodyMeasure> bodyMeasures) {
		synchronized (this) {
			this.bodyMeasures = bodyMeasures;	
		}
		
		notifyObservers(BODY_MEASURES_CHANGE, null);
	}

	public List<BodyMeasure> getSelectedBodyMeasures() {
		synchronized (this) {
			return selectedBodyMeasures;
		}
	}

	/**
	 * Attaches the values to the entity itself; the model keeps no separate copy. The measure is
	 * passed to observers.
	 */
	public void setBodyMeasureValues(BodyMeasure bodyMeasuer, List<BodyMeasureValue> bodyMeasureValues) {
		synchronized (this) {
			bodyMeasuer.setValues(bodyMeasureValues);	
		}
		
		notifyObservers(BODYMEASURE_VALUES_CHANGE, bodyMeasuer);
	}

	public boolean isBodyMeasureInfoUpdate() {
		synchronized (this) {
			return bodyMeasureInfoUpdate;	
		}		
	}

	public void setBodyMeasureInfoUpdate(boolean bodyMeasureInfoUpdate) {
		synchronized (this) {
			 this.bodyMeasureInfoUpdate = bodyMeasureInfoUpdate;	
		}	
		
		notifyObservers(BODYMEASURES_INFO_UPDATE, null);
	}	

	public boolean isExercisesActive() {
		synchronized (this) {
			return isExercisesActive;
		}		
	}

	/**
	 * Does not notify, unlike most setters here.
	 */
	public void setExercisesActive(boolean isExercisesActive) {
		synchronized (this) {
			this.isExercisesActive = isExercisesActive;	
		}		
	}	
	
	/**
	 * Returns true at the first set whose catalogue unit has a special unit type, and false for an
	 * empty list. If a set's measure ID is missing from the catalogue, the lookup returns null and
	 * the next call throws; nothing here catches it.
	 */
	public boolean hasSpecialUnitTypes(List<ExerciseSet> allSets) {
		for (ExerciseSet exerciseSet : allSets) {
			MeasureUnit measureUnit = getMeasureByID(exerciseSet.getMeasure().getId());
			
			if(measureUnit.getSpecialUnitType()!=null) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Only stored and read; none of the computations here consult it.
	 */
	public synchronized void setShowAllMeasuresTogetherMode(boolean value) {
		this.showAllMeasuresTogetherMode = value;
	}
	
	public synchronized boolean getShowAllMeasuresTogetherMode() {
		return showAllMeasuresTogetherMode;
	}
	
	/**
	 * Order matters. calcMultipleExercises must run before calcExerciseDomainValuesMapping, which
	 * reads multipleExercises. calcExerciseDomainValuesMapping builds seriesNumbersMap, which
	 * getAllExerciseValues then reads. seriesNumbersMap is rebuilt only when a selection exists,
	 * so without one the previous series feed the axis calculation. If no series were ever built,
	 * a NullPointerException is thrown.
	 */
	public synchronized void computeExerciseStats() {
		findNonEmptyExerciseResults();
		calcMultipleExercises();
		calcExerciseDomainValuesMapping();
		onExercisesMinMaxChange();
		onExercisesTotalsChange();
		onExercisesUsageCount();
		calcMinMaxMinMax(getAllExerciseValues());
	}
	
	/**
	 * Derives plotMinY, plotMaxY and plotStep from all plotted values. Example [10, 20, 20, 30]:
	 * the range 10..30 gets headroom, so maxY is 32 and Ylen is 22. The most common difference is
	 * 10, cut to 2 by its prime factor 5 because 2 lies closest to Ylen/10 = 2.2. minY then drops
	 * by one step to 8, giving 8..32 with step 2. An empty list yields -1..1 with step 1.
	 */
	private void calcMinMaxMinMax(List<Double> allValues) {
		// Calc minY, maxY
		boolean hasAllMinValue = false;
		boolean hasAllMaxValue = false;
		double maxY = 0;
		double minY = 0;
		
		for (double dValue : allValues) {
			if(!hasAllMinValue) {
				minY = dValue;
				hasAllMinValue = true;
			}
			else {
				if(dValue < minY) {
					minY = dValue;
				}
			}
			
			if(!hasAllMaxValue) {
				maxY = dValue;
				hasAllMaxValue = true;
			}
			else {
				if(dValue > maxY) {
					maxY = dValue;
				}
			}
		}
		
		// A flat series, such as all values 5, gets a range of 4..6 so the axis is never
		// zero-height. Otherwise one tenth of the range is added on top: 10..30 becomes 10..32.
		if(minY == maxY) {
			minY--;
			maxY++;
		}
		else {
			//Headroom above the max for better viz
			maxY+=Math.abs((maxY-minY)/10);
		}
		
		double Ylen = Math.abs(maxY - minY);
		
		double step = 1;
		
		if(Ylen == 0) {
			step = 1;
		}
		else {
			Map<Double, Integer> valuesPopularityMap = new HashMap<Double, Integer>();

			// Only positive values are counted when looking for the most frequent value, but
			// differences below include negative values.
			for (double dValue : allValues) {
				if (dValue > 0) {
					Integer freq = valuesPopularityMap.get(dValue);

					if (freq == null) {
						valuesPopularityMap.put(dValue, 1);
					} else {
						freq = freq + 1;
						valuesPopularityMap.put(dValue, freq);
					}
				}
			}

			// Differences between consecutive values
			Map<Double, Integer> diffsPopularityMap = new HashMap<Double, Integer>();

			// Counts absolute differences between neighbours in list order; zero differences are
			// ignored. For [10, 20, 20, 30] that is {10: 2}.
			for (int i = 1; i < allValues.size(); i++) {
				double diffVal = Math.abs(allValues.get(i) - allValues.get(i - 1));

				if (diffVal > 0) {
					Integer freq = diffsPopularityMap.get(diffVal);

					if (freq == null) {
						diffsPopularityMap.put(diffVal, 1);
					} else {
						freq = freq + 1;
						diffsPopularityMap.put(diffVal, freq);
					}
				}
			}

			// Find most often diff step
			Set<Double> diffKeys = diffsPopularityMap.keySet();
			int maxDiffFreq = 0;
			double diffMax = 0;

			// Ties go to whichever key HashMap iteration reaches first, so for equal counts the
			// chosen difference is not predictable.
			for (double xVal : diffKeys) {
				Integer freq = diffsPopularityMap.get(xVal);

				if (freq > maxDiffFreq) {
					maxDiffFreq = freq;
					diffMax = xVal;
				}
			}

			Set<Double> keySet = valuesPopularityMap.keySet();
			boolean hasMaxValue = false;
			int maxFreq = 0;
			double maxValue = 0;

			// Find most popular value with max frequency
			for (double xVal : keySet) {
				Integer freq = valuesPopularityMap.get(xVal);

				if (freq > maxFreq) {
					maxFreq = freq;
					maxValue = xVal;
					hasMaxValue = true;
				}
			}

			// Check whether there is a second popular value
			boolean hasSemiMaxValue = false;
			int semiMaxFreq = 0;

			// A second popular value exists whenever at least two distinct positive values occur,
			// whatever their counts.
			if (hasMaxValue) {
				for (double xVal : keySet) {
					Integer freq = valuesPopularityMap.get(xVal);

					if (maxValue != xVal && freq > semiMaxFreq) {
						semiMaxFreq = freq;
						hasSemiMaxValue = true;
					}
				}
			}

			if (!hasSemiMaxValue) {
				// Used when fewer than two distinct positive values exist; Ylen 22 gives
				// round(2.2) = 2, and the step is never below 1.
				step = Math.max(1, Math.round(Ylen / 10));
			} else {
				/**
				 * Calc optimal step based on most popular diff between consecutive values
				 */
				if (diffMax != 0) {
					double optStep = (Ylen / 10);
					step = diffMax;

					// Only a whole-number difference is factored. For 10, the factors [2, 5] give
					// candidate steps 5 and 2. A prime such as 7 has only itself as a factor,
					// which is skipped, so the step stays 7.
					if ((int) step == step) {
						// Divide the step by the prime factor that brings it closest to the optimal step
						int yLen = (int) step;
						List<Integer> parts = primeFactors(yLen);
						double bestDelta = Double.MAX_VALUE;
						boolean deltaFound = false;
						int minj = 0;

						for (int j = parts.size() - 1; j >= 0; j--) {
							int part = parts.get(j);

							if (part != yLen) {
								double delta = Math.abs(optStep - step / part);

								if (delta < bestDelta) {
									bestDelta = delta;
									deltaFound = true;
									minj = part;
								}
							}
						}

						if (deltaFound) {
							if (minj != 0) {
								step = (step / minj);
							}
						}
					}

					int iter = 0;
					int maxIter = 30;

					// Doubles or halves the step until it lies between optStep/1.5 and
					// optStep*1.5. The counter is raised before the check, so at most 29 changes
					// happen.
					if (optStep / 1.5 > step) {
						while (optStep / 1.5 > step) {
							iter++;

							if (iter >= maxIter) {
								break;
							}

							step *= 2;
						}
					} else if (optStep * 1.5 < step) {
						while (step > optStep * 1.5) {
							iter++;

							if (iter >= maxIter) {
								break;
							}

							step /= 2;
						}
					}

					// Shift min so the most popular value lands on a grid line
					double mod = ((maxValue - minY) % step);
					double delta = step - mod;

					if (delta != 0) {
						minY -= delta;
					}
				}
			}
		}
		
		// Keeps the step strictly positive, at least 0.0001.
		step = Math.max(0.0001, step);
		this.plotStep = step;
		this.plotMinY = minY;
		this.plotMaxY = maxY;
	}
	
	/**
	 * Takes every odd-position entry, the Y values, from all series. Series are joined in HashMap
	 * order, so the difference count in calcMinMaxMinMax also sees the jump from the end of one
	 * series to the start of the next.
	 */
	private List<Double> getAllExerciseValues() {
		List<Double> allValues = new ArrayList<Double>();
		Collection<Map<MeasureUnit, List<Number>>> values = seriesNumbersMap.values();
		
		for (Map<MeasureUnit, List<Number>> series : values) {
			Collection<List<Number>> seriesValues = series.values();
			
			for (List<Number> list : seriesValues) {
				for (int i = 1; i < list.size();i+=2) {
					Number number = list.get(i);
					double dValue = number.doubleValue();
					allValues.add(dValue);
				}
			}
		}
		
		return allValues;
	}
	
	/**
	 * Same extraction for body measures; the X positions hold dates in milliseconds and are
	 * skipped.
	 */
	private List<Double> getAllBodyMeasuresValues() {
		List<Double> allValues = new ArrayList<Double>();
		Collection<List<Number>> values = bodyMeasureSeriesNumbers.values();
		
		for (List<Number> list : values) {			
			for (int i = 1; i < list.size();i+=2) {
				Number number = list.get(i);
				double dValue = number.doubleValue();
				allValues.add(dValue);
			}
		}
		
		return allValues;
	}
	
	/**
	 * Trial division in ascending order, e.g. 12 gives [2, 2, 3]. The loop compares i with n / i
	 * rather than i * i, which stays within int range. An input of 1 or less yields an empty list.
	 */
	private static List<Integer> primeFactors(int numbers) {
		int n = numbers;
		List<Integer> factors = new ArrayList<Integer>();
		int i;

		for (i = 2; i <= n / i; i++) {
			while (n % i == 0) {
				factors.add(i);
				n /= i;
			}
		}

		if (n > 1) {
			factors.add(n);
		}

		return factors;
	}
	
	/**
	 * Runs only for a single selected exercise. setsSum adds the number of result entries, not of
	 * sets. Workouts are counted as runs of consecutive results with a different workout ID, so
	 * results must be grouped by workout: IDs [3, 3, 5, 3] count as 3.
	 */
	private void onExercisesUsageCount() {
		Log.d(TAG, "onExercisesUsageCount");
		
		try {
			List<Exercise> exercises = getSelectedExercises();
			long setsSum = 0;
			long workoutSum = 0;
			
			if (exercises != null && exercises.size()==1) {
				for (Exercise exercise : exercises) {
					List<ExerciseResult> results = exercise.getResults();
					
					if (results != null) {
						// Count all sets
						setsSum += results.size();
						
						// Count only workouts
						int workoutId = -1;
						
						for (ExerciseResult exerciseResult : results) {
							if (workoutId == -1 || workoutId != exerciseResult.getWorkout().getId()) {
								workoutId = exerciseResult.getWorkout().getId();
								workoutSum ++;
							}
						}						
					}					
				}
				
				exerciseSetsSum = setsSum;
				exerciseWorkoutsSum = workoutSum;
			}
		}
		catch(Exception e) {
			Log.e(TAG, "Error onExercisesUsageCount", e);
		}
	}

	/**
	 * Rebuilt empty on each call and filled only for a single selected exercise. It sums non-null
	 * set values per measure, e.g. 10 and 12.5 give 22.5. Null results throw; the error is logged
	 * and the map keeps whatever was summed before that point.
	 */
	private void onExercisesTotalsChange() {
		Log.d(TAG, "onExercisesTotalsChange");
		
		try {
			exerciseTotalsMap = new HashMap<Exercise, Map<MeasureUnit, BigDecimal>>();
			List<Exercise> exercises = getSelectedExercises();

			if (exercises != null && exercises.size()==1) {					
				BigDecimal zeroValue = new BigDecimal(0);					

				for (Exercise exercise : exercises) {
					Map<MeasureUnit, BigDecimal> map = new HashMap<MeasureUnit, BigDecimal>();
					exerciseTotalsMap.put(exercise, map);
					List<ExerciseResult> results = exercise.getResults();

					for (ExerciseResult exerciseResult : results) {
						Collection<ExerciseSet> sets = exerciseResult.getSets();

						for (ExerciseSet set : sets) {
							if (set.getValue() == null) {
								continue;
							}

							BigDecimal temp = map.get(set.getMeasure());

							if (temp == null) {
								temp = zeroValue;
							}

							// Adds the value first and the running total second. Sets with a
							// null value are skipped.
							map.put(set.getMeasure(), set.getValue().add(temp));
						}
					}
				}
			}
		}
		catch(Exception e) {
			Log.e(TAG, "Error onExerciseTotalsChange", e);
		}
	}

	/**
	 * Rebuilt on each call and filled only for a single selected exercise. The first non-null
	 * value seeds both min and max. BigDecimal.compareTo returns -1, 0 or 1, and equal values of
	 * different scale such as 2.0 and 2.00 compare as equal, so the first one stays.
	 */
	private void onExercisesMinMaxChange() {
		Log.d(TAG, "onExercisesMinMaxChange");
		
		try {
			exerciseMinMaxMap = new HashMap<Exercise, Map<MeasureUnit, List<BigDecimal>>>();
			List<Exercise> exercises = getSelectedExercises();

			if (exercises != null && exercises.size()==1) {								
				for (Exercise exercise : exercises) {
					Map<MeasureUnit, List<BigDecimal>> map = new HashMap<MeasureUnit, List<BigDecimal>>();
					exerciseMinMaxMap.put(exercise, map);								
					List<ExerciseResult> results = exercise.getResults();

					for (ExerciseResult exerciseResult : results) {
						Collection<ExerciseSet> sets = exerciseResult.getSets();

						for (ExerciseSet set : sets) {							
							if (set.getValue() == null) {
								continue;
							}

							/** Calc min and max */
							List<BigDecimal> minMaxList = map.get(set.getMeasure());

							if(minMaxList == null) {
								minMaxList = new ArrayList<BigDecimal>(2);
								map.put(set.getMeasure(), minMaxList);
							}

							if(minMaxList.size() == 0) {
								//Minimum
								minMaxList.add(set.getValue());
								//Maximum
								minMaxList.add(set.getValue());
							}

							//Find min
							BigDecimal currMinValue = minMaxList.get(0);

							if(currMinValue.compareTo(set.getValue()) == 1) {
								// currMinValue > set.getValue()
								minMaxList.set(0, set.getValue());
							}

							//Find max
							BigDecimal currMaxValue = minMaxList.get(1);

							if(currMaxValue.compareTo(set.getValue()) == -1) {
								// currMaxValue < set.getValue()
								minMaxList.set(1, set.getValue());
							}							
						}
					}
				}										
			}
		}
		catch(Exception e) {
			Log.e(TAG, "Error onMinMaxChange", e);
		}
	}

	/**
	 * True only for two or more selected exercises; a null or single selection gives false.
	 */
	private void calcMultipleExercises() {
		List<Exercise> exercises = getSelectedExercises();
		multipleExercises = (exercises != null && exercises.size() > 1);
	}

	/**
	 * Builds per-exercise series and the X-to-date mapping. In the default mode each result takes
	 * one X index and all its sets share it. For example, results with (reps 10, weight 50) and
	 * (reps 8, weight 55) give reps [0, 10, 1, 8], weight [0, 50, 1, 55] and dates {0, 1}. A
	 * result whose set values are all null still uses up an X index. Exercises with null results
	 * get an empty series map.
	 */
	private void calcExerciseDomainValuesMapping() {
		boolean showOnlyMaxStatsLocal = showOnlyMaxStats && !multipleExercises;
		
		List<Exercise> selExercises = getSelectedExercises();
		
		if (selExercises != null) {
			domainValuesMapping = new HashMap<Long, Date>();
			seriesNumbersMap = new HashMap<Exercise, Map<MeasureUnit, List<Number>>>();
			double maxYValue = 0;
			
			for (Exercise exercise : selExercises) {
				List<ExerciseResult> results = exercise.getResults();
				Map<MeasureUnit, List<Number>> seriesNumbers = new HashMap<MeasureUnit, List<Number>>();
				seriesNumbersMap.put(exercise, seriesNumbers);

				if (results == null) {
					continue;
				}
				long xMax = 0;
				
				// Max mode keeps, for each run of consecutive results in the same workout, the set
				// with the highest value per measure, and gives one X index per workout. When a
				// second set arrives for the same measure, a null value on either set throws here.
				// This method has no catch, so the exception reaches the caller of
				// computeExerciseStats.
				if (showOnlyMaxStatsLocal) {					
					/**
					 * Group sets by workout, keeping the max set per measure
					 */
					Map<MeasureUnit, ExerciseSet> map = null;
					List<Map<MeasureUnit, ExerciseSet>> maxinadayList = new ArrayList<Map<MeasureUnit, ExerciseSet>>();			
					int workoutId = -1;
					
					for (ExerciseResult exerciseResult : results) {
						if (workoutId == -1 || workoutId != exerciseResult.getWorkout().getId()) {
							workoutId = exerciseResult.getWorkout().getId();
							map = new HashMap<MeasureUnit, ExerciseSet>();
							maxinadayList.add(map);
						}
						
						Collection<ExerciseSet> sets = exerciseResult.getSets();
						
						for (ExerciseSet exerciseSet : sets) {
							ExerciseSet setVal = map.get(exerciseSet.getMeasure());
							if (setVal == null) {
								map.put(exerciseSet.getMeasure(), exerciseSet);
							} else {
								if (setVal.getValue().compareTo(exerciseSet.getValue()) == -1) {
									map.put(exerciseSet.getMeasure(), exerciseSet);
								}
							}
						}
					}
					
					/**
					 * Build series from the max values of each workout by measure
					 */
					for (Map<MeasureUnit, ExerciseSet> measures : maxinadayList) {
						Set<MeasureUnit> keys = measures.keySet();
						ExerciseSet exerciseSet = null;
						
						for (MeasureUnit measureUnit : keys) {
							List<Number> list = seriesNumbers.get(measureUnit);

							if (list == null) {
								list = new ArrayList<Number>();
								seriesNumbers.put(measureUnit, list);
							}

							exerciseSet = measures.get(measureUnit);

							if (exerciseSet.getValue() != null) {
								list.add(xMax);
								list.add(exerciseSet.getValue());

								maxYValue = Math.max(maxYValue, exerciseSet.getValue().doubleValue());
							}
						}
						
						// The date comes from the last set visited, which belongs to this workout
						// group through the result link made in setExerciseResults. A group with
						// no sets takes no X index.
						if (exerciseSet != null) {
							domainValuesMapping.put(xMax, exerciseSet.getResult().getWorkout().getStartDate());
							xMax++;
						}
					}
				}
				else {
					for (ExerciseResult exerciseResult : results) {
						Collection<ExerciseSet> sets = exerciseResult.getSets();

						for (ExerciseSet exerciseSet : sets) {
							List<Number> list = seriesNumbers.get(exerciseSet.getMeasure());

							if (list == null) {
								list = new ArrayList<Number>();
								seriesNumbers.put(exerciseSet.getMeasure(), list);
							}

							if (exerciseSet.getValue() != null) {
								list.add(xMax);
								list.add(exerciseSet.getValue());

								maxYValue = Math.max(maxYValue, exerciseSet.getValue().doubleValue());
							}
						}

						domainValuesMapping.put(xMax, exerciseResult.getWorkout().getStartDate());
						xMax++;
					}
				}				
			}	
			
			this.maxYValue = maxYValue;
		}		
	}

	/**
	 * True as soon as any selected exercise has at least one result; false when nothing is
	 * selected.
	 */
	private void findNonEmptyExerciseResults() {
		boolean hasNonEmptyResultLocal = false;
		List<Exercise> selExercises = getSelectedExercises();
		
		if (selExercises != null) {
			for (Exercise exercise : selExercises) {
				List<ExerciseResult> results = exercise.getResults();

				if (results != null && results.size() > 0) {
					hasNonEmptyResultLocal = true;
					break;
				}				
			}	
		}
		
		hasNonEmptyResult = hasNonEmptyResultLocal;
	}	

	public synchronized boolean hasNonEmptyResult() {
		return hasNonEmptyResult;
	}

	public synchronized boolean isMultipleExercises() {
		return multipleExercises;
	}

	public synchronized void setShowOnlyMaxStats(boolean showOnlyMaxStats) {
		this.showOnlyMaxStats = showOnlyMaxStats;
	}	

	public synchronized double getMaxYValue() {
		return maxYValue;
	}

	/**
	 * Returns null for an exercise that was not selected at the last compute.
	 */
	public synchronized Map<MeasureUnit, List<Number>> getSeriesNumbersByExercise(Exercise exercise) {		
		return seriesNumbersMap.get(exercise);
	}

	public synchronized Map<Long, Date> getExerciseDomainValuesMapping() {
		return domainValuesMapping;
	}

	/**
	 * Non-null only for the exercise that was the sole selection at the last compute; the totals
	 * getter below follows the same rule.
	 */
	public synchronized Map<MeasureUnit, List<BigDecimal>> getExerciseMinMaxMap(Exercise exercise) {
		return exerciseMinMaxMap.get(exercise);
	}
	
	public synchronized Map<MeasureUnit, BigDecimal> getExerciseTotalsMap(Exercise exercise) {
		return exerciseTotalsMap.get(exercise);
	}

	public synchronized long getExerciseSetsSum() {
		return exerciseSetsSum;
	}

	public synchronized long getExerciseWorkoutsSum() {
		return exerciseWorkoutsSum;
	}
	
	/**
	 * Needs a non-null body-measure selection, because computeBodyMeasuresSeriesNumbers iterates
	 * it without a check and nothing catches that failure. The series must be built before
	 * getAllBodyMeasuresValues feeds the shared axis calculation, which then overwrites the plot
	 * values left by any exercise computation.
	 */
	public synchronized void computeBodyMeasuresStats() {
		computeNonEmptyBodyMeasureResult();
		computeBodyMeasuresSeriesNumbers();
		onBodyMeasuresMinMaxChange();
		onBodyMeasuresUsageCount();
		calcMinMaxMinMax(getAllBodyMeasuresValues());
	}

	/**
	 * Counts every stored value, including null-valued ones. A measure whose value list is null
	 * gets no entry.
	 */
	private void onBodyMeasuresUsageCount() {
		Log.d(TAG, "onBodyMeasuresUsageCount");
		
		try {
			bodyMeasuresUsageMap = new HashMap<BodyMeasure, Integer>();
			List<BodyMeasure> bodyMeasures = getSelectedBodyMeasures();

			if (bodyMeasures != null) {
				for (BodyMeasure bodyMeasure : bodyMeasures) {
					List<BodyMeasureValue> results = bodyMeasure.getValues();
					if (results != null) {
						bodyMeasuresUsageMap.put(bodyMeasure, results.size());
					}
				}
			}
		} catch(Exception e) {
			Log.e(TAG, "Error onBodyMeasuresUsageCount", e);
		}
	}
	
	/**
	 * Scans each measure's values once, tracking min and max. A measure whose value list is null
	 * throws inside the loop; the catch logs it, and measures after it in the selection get no
	 * entry.
	 */
	private void onBodyMeasuresMinMaxChange() {
		Log.d(TAG, "onBodyMeasuresMinMaxChange");
		
		try {
			bodyMeasureMinMaxMap = new HashMap<BodyMeasure, BigDecimal[]>();
			List<BodyMeasure> bodyMeasures = getSelectedBodyMeasures();

			if (bodyMeasures != null) {								
				for (BodyMeasure bodyMeasure : bodyMeasures) {
					BigDecimal minVal = null;
					BigDecimal maxVal = null;
					List<BodyMeasureValue> values = bodyMeasure.getValues();
					
					for (BodyMeasureValue bodyMeasureValue : values) {
						BigDecimal value = bodyMeasureValue.getValue();
						
						if (value != null) {
							if(minVal == null) {
								minVal = value;
							}
							
							if (maxVal == null) {
								maxVal = value;
							}
							
							//Find min
							if(minVal.compareTo(value) == 1) {
								// minVal > value
								minVal = value;
							}
							
							//Find max
							if(maxVal.compareTo(value) == -1) {
								// maxVal < value
								maxVal = value;
							}
						}
					}
					
					if(minVal != null && maxVal != null) {
						BigDecimal[] minmaxVal = new BigDecimal[2];
						minmaxVal[0] = minVal;
						minmaxVal[1] = maxVal;
						bodyMeasureMinMaxMap.put(bodyMeasure, minmaxVal);
					}							
				}
			}
		}
		catch(Exception e) {
			Log.e(TAG, "Error onMinMaxChange", e);
		}
	}	

	/**
	 * X is the measurement day's time in epoch milliseconds. For example, a value of 72.5 on a
	 * given day adds that day's millisecond timestamp and then 72.5. Values that are null are
	 * skipped, and a measure with a null list keeps an empty series.
	 */
	private void computeBodyMeasuresSeriesNumbers() {
		double maxYValue = 0;
		Map<BodyMeasure, List<Number>> seriesNumbers = new HashMap<BodyMeasure, List<Number>>();
		List<BodyMeasure> bodyMeasures = getSelectedBodyMeasures();
		
		for (BodyMeasure bodyMeasure : bodyMeasures) {
			List<BodyMeasureValue> bodyMeasureValues = bodyMeasure.getValues();
			
			List<Number> list = new ArrayList<Number>();
			seriesNumbers.put(bodyMeasure, list);

			if (bodyMeasureValues == null) {
				continue;
			}
			
			for (BodyMeasureValue bodyMeasureValue : bodyMeasureValues) {
				BigDecimal value = bodyMeasureValue.getValue();
				
				if (value != null) {
					Date date = bodyMeasureValue.getBodyMeasuresDay().getDate();					
					list.add(date.getTime());
					list.add(value);
					maxYValue = Math.max(maxYValue, value.doubleValue());
				}
			}
		}
		
		bodyMeasureSeriesNumbers = seriesNumbers;
	}

	/**
	 * Reset to false first, so an empty or null selection reports no data.
	 */
	private void computeNonEmptyBodyMeasureResult() {
		hasNonEmptyBodyMeasureResult = false;
		List<BodyMeasure> bodyMeasures = getSelectedBodyMeasures();
		
		if (bodyMeasures != null) {
			for (BodyMeasure bodyMeasure : bodyMeasures) {
				List<BodyMeasureValue> results = bodyMeasure.getValues();

				if (results != null && results.size() > 0) {
					hasNonEmptyBodyMeasureResult = true;
					break;
				}				
			}	
		}
	}	
	
	/**
	 * @return the hasNonEmptyBodyMeasureResult
	 */
	public synchronized boolean hasNonEmptyBodyMeasuresResult() {
		return hasNonEmptyBodyMeasureResult;
	}
	
	public synchronized Map<BodyMeasure, List<Number>> getBodyMeasureSeriesNumbers() {		
		return bodyMeasureSeriesNumbers;
	}
	
	/**
	 * Returns null when the last compute gave this measure no min/max entry; the max getter below
	 * does the same.
	 */
	public synchronized BigDecimal getBodyMeasureMinValue(BodyMeasure bodyMeasure) {		
		return bodyMeasureMinMaxMap.containsKey(bodyMeasure) ? bodyMeasureMinMaxMap.get(bodyMeasure)[0] : null;
	}

	/**
	 * @return the max value of the body measure
	 */
	public synchronized BigDecimal getBodyMeasureMaxValue(BodyMeasure bodyMeasure) {
		return bodyMeasureMinMaxMap.containsKey(bodyMeasure) ? bodyMeasureMinMaxMap.get(bodyMeasure)[1] : null;
	}
	
	/**
	 * The Integer is unboxed, so a measure absent from the usage map, such as one never selected,
	 * throws NullPointerException.
	 */
	public synchronized int getBodyMeasureUsageCount(BodyMeasure bodyMeasure) {
		return bodyMeasuresUsageMap.get(bodyMeasure);
	}

	/**
	 * @return the plotStep
	 */
	public synchronized double getPlotStep() {
		return plotStep;
	}

	/**
	 * @return the plotMaxY
	 */
	public synchronized double getPlotMaxY() {
		return plotMaxY;
	}

	/**
	 * @return the plotMinY
	 */
	public synchronized double getPlotMinY() {
		return plotMinY;
	}

	/**
	 * Returns IDs in selection order, or an empty array when nothing is selected or an error is
	 * logged.
	 */
	public synchronized int[] getSelectedExerciseIds() {
		try {
			List<Exercise> exrs = getSelectedExercises();
			int[] result;
			
			if(exrs == null) {
				result = new int[0];
			}
			else {
				result = new int[exrs.size()];
				int i = 0;
				
				for (Exercise exercise : exrs) {
					result[i++] = exercise.getId();
				}
			}
			
			return result;	
		}
		catch(Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error getSelectedExerciseIds", e);
			return new int[0];
		}		
	}

	/**
	 * Returns the indexes in the full body-measure list of the entries found in the selection,
	 * using equals, in ascending order whatever the selection order. With all [A, B, C] and
	 * selected [C, A], the result is [0, 2]. An entry selected twice still yields one position.
	 */
	public synchronized int[] getSelectedBodyMeasuresPos() {
		try {
			List<BodyMeasure> bms = getSelectedBodyMeasures();
			int[] positions;
			
			if(bms == null) {
				positions = new int[0];
			}
			else {
				List<BodyMeasure> all = getBodyMeasures();
				
				if(all == null) {
					positions = new int[0];
				}
				else {
					List<Integer> bmsPos = new ArrayList<Integer>();
					
					for (int i = 0; i < all.size(); i++) {
						BodyMeasure bmCursor = all.get(i);
						
						if(bms.indexOf(bmCursor) > -1) {
							bmsPos.add(i);
						}						
					}
					
					positions = new int[bmsPos.size()];
					int i = 0;
					
					for (Integer ipos : bmsPos) {
						positions[i++] = ipos;
					}
				}
			}
			
			return positions;	
		}
		catch(Exception e) {
			ErrorUtil.handleSilentException(e);
			Log.e(TAG, "Error getSelectedBodyMeasuresPos", e);
			return new int[0];
		}		
	}
}
