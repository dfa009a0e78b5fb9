package com.galberio.sappasportlog.models;

import com.galberio.sappasportlog.activities.training.SpecialTimeData;
import com.galberio.sappasportlog.activities.training.SpecialTimeDataExercise;
import com.galberio.sappasportlog.activities.training.SpecialTimeDataResult;
import com.galberio.sappasportlog.activities.training.WorkoutSpecialData;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseResult;
import com.galberio.sappasportlog.persistence.entities.ExerciseSet;
import com.galberio.sappasportlog.persistence.entities.MeasureUnit;
import com.galberio.sappasportlog.persistence.entities.Workout;
import com.galberio.sappasportlog.views.utils.ExerciseSetsComparator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-memory state of the workout being trained or edited: exercise order, the selected exercise
 * and result, the unsaved "mock" result and its sets, the comparison with the previous workout,
 * and the stopwatch and rest timer data kept in WorkoutSpecialData. The view refreshes itself
 * after each message, so only the inherited startup event is notified.
 */
public class TrainingModel extends HistoryModel {
	@SuppressWarnings("unused")
	private final static String TAG = "TrainingModel";

	/**
	 * Id of the unsaved result; the view titles the tab of a result with this id as the new one.
	 */
	private static final int MOCK_RESULT_ID = -1;

	public static TrainingModel createInstance() {
		return new TrainingModel();
	}

	private WorkoutSpecialData workoutData = new WorkoutSpecialData();

	private Exercise selectedExercise;
	private ExerciseResult selectedResult;
	private ExerciseResult mockResult;
	private ExerciseResult previousExerciseResult;
	private Exercise emptyExercise;

	private boolean isEditMode;
	private boolean isTrainingFinished;
	private boolean isValuesFromPrevSet;

	/**
	 * Returns null when the position is outside the exercise list, e.g. one past the last.
	 */
	public Exercise getExerciseByPosition(int position) {
		synchronized (this) {
			Workout workout = getCurrentWorkout();
			if (workout == null) {
				return null;
			}
			List<Exercise> exercises = workout.getExercises();
			if (position < 0 || position >= exercises.size()) {
				return null;
			}
			return exercises.get(position);
		}
	}

	public Exercise getCurrentWorkoutExerciseByID(int id) {
		synchronized (this) {
			return getExerciseByID(id);
		}
	}

	public void deleteExerciseFromWorkout(Workout workout, Exercise exercise) {
		synchronized (this) {
			workout.getExercises().remove(exercise);
		}
	}

	/**
	 * Appends the exercises at the end of the workout's list.
	 */
	public void addExercisesToWorkout(Workout workout, List<Exercise> exercises) {
		synchronized (this) {
			workout.getExercises().addAll(exercises);
		}
	}

	/**
	 * Moves the exercise at from to to, shifting the ones between, as a drag and drop does. For
	 * example, [A, C, D, E] with from 3 and to 1 gives [A, E, C, D].
	 */
	public void swapExerciseOrders(int from, int to) {
		synchronized (this) {
			List<Exercise> exercises = getCurrentWorkout().getExercises();
			// The remove shortens the list first, so to indexes the shortened list. For example,
			// [A, B, C, D] with from 1 and to 3 gives [A, C, D, B].
			Exercise moved = exercises.remove(from);
			exercises.add(to, moved);
		}
	}

	public void changeExercisesSuperset(Exercise exercise, boolean superSet) {
		synchronized (this) {
			exercise.setSuperSet(superSet);
		}
	}

	public void changeWorkoutName(Workout workout, String name) {
		synchronized (this) {
			workout.setName(name);
		}
	}

	/**
	 * Moves the workout to the given day, keeping the start's time of day and the duration.
	 */
	public void updateCurrentWorkoutDates(Date date) {
		synchronized (this) {
			Workout workout = getCurrentWorkout();
			Calendar day = Calendar.getInstance();
			day.setTime(date);
			Calendar start = Calendar.getInstance();
			start.setTime(workout.getStartDate());
			// Only year, month and day are replaced, in the default time zone, so the start keeps
			// its hours, minutes, seconds and milliseconds.
			start.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
			// Measured against the old start before it is replaced. For example, moving from the
			// 3rd to the 5th gives two days in milliseconds, and the end moves by the same amount,
			// so the duration is kept.
			long shift = start.getTimeInMillis() - workout.getStartDate().getTime();
			workout.setStartDate(start.getTime());
			// The end date may be null; then only the start moves.
			if (workout.getEndDate() != null) {
				workout.setEndDate(new Date(workout.getEndDate().getTime() + shift));
			}
		}
	}

	public void updateExerciseRestTime(Exercise exercise, int restTime) {
		synchronized (this) {
			// The model's own instance is found by id, so the caller's object need not be the one
			// that changes. Nothing is changed when the lookup finds no exercise.
			Exercise ref = getExerciseByID(exercise.getId());
			if (ref != null) {
				ref.setRestTime(restTime);
			}
		}
	}

	public boolean isEditMode() {
		synchronized (this) {
			return isEditMode;
		}
	}

	public void setEditMode(boolean isEditMode) {
		synchronized (this) {
			this.isEditMode = isEditMode;
		}
	}

	public boolean isTrainingFinished() {
		synchronized (this) {
			return isTrainingFinished;
		}
	}

	public void setTrainingFinished(boolean isTrainingFinished) {
		synchronized (this) {
			this.isTrainingFinished = isTrainingFinished;
		}
	}

	public boolean isValuesFromPrevSet() {
		synchronized (this) {
			return isValuesFromPrevSet;
		}
	}

	public void setValuesFromPrevSet(boolean isValuesFromPrevSet) {
		synchronized (this) {
			this.isValuesFromPrevSet = isValuesFromPrevSet;
		}
	}

	public WorkoutSpecialData getWorkoutSpecialData() {
		synchronized (this) {
			return workoutData;
		}
	}

	public void setWorkoutData(WorkoutSpecialData workoutData) {
		synchronized (this) {
			this.workoutData = workoutData;
		}
	}

	/**
	 * An elapsedRealtime deadline, or -1 when no rest timer runs.
	 */
	public void setRestTime(long restTime) {
		synchronized (this) {
			workoutData.setRestTime(restTime);
		}
	}

	public Exercise getSelectedExercise() {
		synchronized (this) {
			return selectedExercise;
		}
	}

	/**
	 * Also remembered in WorkoutSpecialData, so the selection is restored with the saved workout.
	 */
	public void setSelectedExercise(Exercise exercise) {
		synchronized (this) {
			selectedExercise = exercise;
			workoutData.setSelectedExerciseId(exercise != null ? exercise.getId() : -1);
		}
	}

	/**
	 * Position of the selected exercise in the workout's list, or -1 when none is selected.
	 */
	public int getSelectedExercisePos() {
		synchronized (this) {
			Workout workout = getCurrentWorkout();
			if (workout == null || selectedExercise == null) {
				return -1;
			}
			List<Exercise> exercises = workout.getExercises();
			for (int i = 0; i < exercises.size(); i++) {
				// Compared by id, so a reloaded copy of the selected exercise is still found.
				if (exercises.get(i).getId() == selectedExercise.getId()) {
					return i;
				}
			}
			return -1;
		}
	}

	public ExerciseResult getSelectedResult() {
		synchronized (this) {
			return selectedResult;
		}
	}

	public void setSelectedResult(ExerciseResult result) {
		synchronized (this) {
			selectedResult = result;
		}
	}

	/**
	 * The exercise's own result with this id, or null.
	 */
	public ExerciseResult getExerciseResultByID(Exercise exercise, int id) {
		synchronized (this) {
			List<ExerciseResult> results = exercise.getResults();
			if (results != null) {
				for (ExerciseResult result : results) {
					if (result.getId() == id) {
						return result;
					}
				}
			}
			return null;
		}
	}

	public ExerciseResult getMockResult() {
		synchronized (this) {
			return mockResult;
		}
	}

	public boolean isMockSelected() {
		synchronized (this) {
			// The mock must be non-null, otherwise having no mock and no selection would count as
			// the mock being selected. The result is then compared by reference to the instance
			// built by createMockResult.
			return mockResult != null && selectedResult == mockResult;
		}
	}

	/**
	 * Builds the unsaved result of the exercise with one empty set per measure, in the order
	 * given.
	 */
	public void createMockResult(Workout workout, Exercise exercise, List<MeasureUnit> measures) {
		synchronized (this) {
			ExerciseResult mock = new ExerciseResult();
			mock.setId(MOCK_RESULT_ID);
			mock.setWorkout(workout);
			mock.setExercise(exercise);
			List<ExerciseSet> sets = new ArrayList<ExerciseSet>();
			for (MeasureUnit measure : measures) {
				ExerciseSet set = new ExerciseSet();
				set.setResult(mock);
				set.setMeasure(measure);
				sets.add(set);
			}
			// A copy-on-write list lets the sets be iterated while another holder changes the
			// list, without a ConcurrentModificationException.
			mock.setSets(new CopyOnWriteArrayList<ExerciseSet>(sets));
			mockResult = mock;
		}
	}

	public void setMockSetsEmpty() {
		synchronized (this) {
			// Only the values are cleared; the sets and their measures stay, so the form keeps one
			// field per measure.
			for (ExerciseSet set : mockResult.getSets()) {
				set.setValue(null);
			}
		}
	}

	public void setSetsAsPreceeding(Collection<ExerciseSet> sets, boolean hasPreceeding) {
		synchronized (this) {
			for (ExerciseSet set : sets) {
				set.setHasPreceeding(hasPreceeding);
			}
		}
	}

	/**
	 * Copies each value to the set of the same measure. With overwrite false only sets that have
	 * no value yet are filled, so values copied before are kept.
	 */
	public void setExerciseSetsValues(Collection<ExerciseSet> sets, List<ExerciseSet> values, boolean overwrite) {
		synchronized (this) {
			for (ExerciseSet set : sets) {
				if (!overwrite && set.getValue() != null) {
					continue;
				}
				for (ExerciseSet value : values) {
					// Matched by measure id, not position, and the first match wins. A set whose
					// measure has no entry in values keeps its value.
					if (value.getMeasure().getId() == set.getMeasure().getId()) {
						set.setValue(value.getValue());
						break;
					}
				}
			}
		}
	}

	/**
	 * The exercise's measures are its current ones plus any other measure its stored sets use.
	 */
	public void setExerciseMeasures(Exercise exercise, List<MeasureUnit> measuresFromSets, List<MeasureUnit> measuresForExercise) {
		synchronized (this) {
			// Copied so the caller's list is not changed.
			List<MeasureUnit> measures = new ArrayList<MeasureUnit>(measuresForExercise);
			for (MeasureUnit measure : measuresFromSets) {
				// Ids decide duplicates: a measure already present keeps its place and is not
				// added twice.
				if (getMeasure(measures, measure.getId()) == null) {
					measures.add(measure);
				}
			}
			exercise.setMeasureUnits(new CopyOnWriteArrayList<MeasureUnit>(measures));
		}
	}

	/**
	 * Attaches to each result its sets, sorted by measure, with each set's measure replaced by the
	 * exercise's loaded instance so its unit can be shown.
	 */
	public void setExerciseResults(Exercise exercise, List<ExerciseResult> results, List<ExerciseSet> sets) {
		synchronized (this) {
			List<MeasureUnit> measures = exercise.getMeasureUnits();
			for (ExerciseResult result : results) {
				List<ExerciseSet> resultSets = new ArrayList<ExerciseSet>();
				for (ExerciseSet set : sets) {
					// Sets are matched to results by result id. A set whose result is not in
					// results is attached to none.
					if (set.getResult().getId() == result.getId()) {
						MeasureUnit measure = getMeasure(measures, set.getMeasure().getId());
						if (measure != null) {
							// A set whose measure is not among the exercise's keeps the measure it
							// came with.
							set.setMeasure(measure);
						}
						resultSets.add(set);
					}
				}
				Collections.sort(resultSets, new ExerciseSetsComparator());
				result.setSets(new CopyOnWriteArrayList<ExerciseSet>(resultSets));
			}
			// Replaces any results the exercise held before.
			exercise.setResults(new CopyOnWriteArrayList<ExerciseResult>(results));
		}
	}

	/**
	 * The private helpers below take no lock; they are only called from inside synchronized
	 * blocks.
	 */
	private MeasureUnit getMeasure(List<MeasureUnit> measures, int id) {
		for (MeasureUnit measure : measures) {
			if (measure.getId() == id) {
				return measure;
			}
		}
		return null;
	}

	public void setEmptyExercise(Exercise exercise) {
		synchronized (this) {
			emptyExercise = exercise;
		}
	}

	public Exercise getEmptyExercise() {
		synchronized (this) {
			return emptyExercise;
		}
	}

	public void resetPrevExerciseResult() {
		synchronized (this) {
			previousExerciseResult = null;
		}
	}

	/**
	 * Keeps a result whose sets hold, per measure found in both results, the current value minus
	 * the previous one, e.g. 52.5 now and 50 before give +2.5.
	 */
	public void setPreviousExerciseComparisonResult(Exercise exercise, ExerciseResult prevResult, ExerciseResult currentResult) {
		synchronized (this) {
			ExerciseResult comparison = new ExerciseResult();
			comparison.setExercise(exercise);
			comparison.setWorkout(currentResult.getWorkout());
			List<ExerciseSet> sets = new ArrayList<ExerciseSet>();
			for (ExerciseSet current : currentResult.getSets()) {
				for (ExerciseSet prev : prevResult.getSets()) {
					if (prev.getMeasure().getId() == current.getMeasure().getId()) {
						// The break below runs at the first set with the same measure even when a
						// value is missing. So a measure with a null value on either side gets no
						// comparison set.
						if (current.getValue() != null && prev.getValue() != null) {
							ExerciseSet set = new ExerciseSet();
							set.setResult(comparison);
							set.setMeasure(current.getMeasure());
							// A drop gives a negative value, e.g. 48 now and 50 before give -2.
							set.setValue(current.getValue().subtract(prev.getValue()));
							sets.add(set);
						}
						break;
					}
				}
			}
			comparison.setSets(new CopyOnWriteArrayList<ExerciseSet>(sets));
			previousExerciseResult = comparison;
		}
	}

	public ExerciseResult getPreviousExerciseResult() {
		synchronized (this) {
			return previousExerciseResult;
		}
	}

	/**
	 * Stopwatch data of the selected result, with an entry for every stopwatch set at its position
	 * in the result's sets. An entry whose values were never set starts from the set's value (in
	 * milliseconds) as a stopped watch, so an untouched watch keeps that value when saved.
	 */
	public SpecialTimeDataResult getSelectedResultSpecialTimeData() {
		synchronized (this) {
			if (selectedExercise == null || selectedResult == null) {
				return null;
			}
			// Missing exercise and result entries are created here, so viewing a result adds it to
			// the saved stopwatch data.
			SpecialTimeDataResult resultData = getResultData(selectedExercise.getId(), selectedResult.getId());
			int position = 0;
			for (ExerciseSet set : selectedResult.getSets()) {
				// Only sets whose measure has a special unit type are stopwatches, but position
				// counts every set, so it stays equal to the set's index in the result.
				if (set.getMeasure().getSpecialUnitType() != null) {
					SpecialTimeData data = getSetData(resultData, position);
					if (!data.isValuesDefined() && set.getValue() != null) {
						long end = new Date().getTime();
						data.setEndTS(end);
						// The start is placed value milliseconds before now, e.g. a value of 90000
						// gives end minus start of 90 seconds.
						data.setStartTS(end - set.getValue().longValue());
					}
				}
				position++;
			}
			return resultData;
		}
	}

	public SpecialTimeData getSpecialTimeData(int exerciseId, int resultId, int setPosition) {
		synchronized (this) {
			return getSetData(getResultData(exerciseId, resultId), setPosition);
		}
	}

	/**
	 * Drops the stopwatch data of the selected exercise's unsaved result.
	 */
	public void deleteMockSpecialTimeData() {
		synchronized (this) {
			if (selectedExercise == null) {
				return;
			}
			// Looked up directly rather than through getResultData, so deleting never creates
			// empty entries.
			SpecialTimeDataExercise exerciseData = workoutData.getExerciseDataById(selectedExercise.getId());
			if (exerciseData != null) {
				SpecialTimeDataResult resultData = exerciseData.getResultById(MOCK_RESULT_ID);
				if (resultData != null) {
					exerciseData.getResults().remove(resultData);
				}
			}
		}
	}

	/**
	 * Missing entries are created and registered, so the return is never null.
	 */
	private SpecialTimeDataResult getResultData(int exerciseId, int resultId) {
		SpecialTimeDataExercise exerciseData = workoutData.getExerciseDataById(exerciseId);
		if (exerciseData == null) {
			exerciseData = new SpecialTimeDataExercise();
			exerciseData.setExerciseId(exerciseId);
			workoutData.getSpecialTimeDataExercises().add(exerciseData);
		}
		SpecialTimeDataResult resultData = exerciseData.getResultById(resultId);
		if (resultData == null) {
			resultData = new SpecialTimeDataResult(exerciseId, resultId);
			exerciseData.getResults().add(resultData);
		}
		return resultData;
	}

	private SpecialTimeData getSetData(SpecialTimeDataResult resultData, int position) {
		SpecialTimeData data = resultData.getSetByPos(position);
		if (data == null) {
			data = new SpecialTimeData(position);
			// Entries are appended in the order they are first asked for, which need not be
			// position order.
			resultData.getSets().add(data);
		}
		return data;
	}
}
