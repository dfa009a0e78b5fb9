/*
 * Routes training-screen events to handlers that keep an in-memory TrainingModel and the storage
 * helper from getHelper() in step for the workout being logged. handleMessage is synchronized and
 * switches on the message code, and codes it does not list fall through to HistoryController. Most
 * handlers read their inputs from a Map<String,Object> under string keys such as "position" or
 * "setsData", write the change to storage and then mirror it in the model, or the other way round.
 * Startup and destroy are deferred through post(), and their runnables take the controller's lock,
 * so they cannot interleave with message handling. Selecting an exercise rebuilds its measures and
 * results and a mock result whose values are prefilled from this or earlier workouts.
 */
package com.galberio.sappasportlog.controllers;

import android.util.Log;

import com.galberio.sappasportlog.activities.training.ExerciseSetsData;
import com.galberio.sappasportlog.activities.training.WorkoutSpecialData;
import com.galberio.sappasportlog.apps.GymGymApp;
import com.galberio.sappasportlog.events.HistoryViewEvent;
import com.galberio.sappasportlog.events.TrainingViewEvent;
import com.galberio.sappasportlog.models.TrainingModel;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseResult;
import com.galberio.sappasportlog.persistence.entities.ExerciseSet;
import com.galberio.sappasportlog.persistence.entities.MeasureUnit;
import com.galberio.sappasportlog.persistence.entities.Workout;
import com.galberio.sappasportlog.utils.ErrorUtil;
import com.galberio.sappasportlog.utils.SharedPrefsUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Training-screen controller built on HistoryController, which supplies post(), getHelper(),
 * dispose() and the model that getModel narrows to TrainingModel.
 */
public class TrainingController extends HistoryController {
    private static final String TAG = TrainingController.class.getSimpleName();

    public TrainingController() {
        // The model passed up here is the one getModel later casts back to TrainingModel, so the
        // superclass must keep this instance.
        super(TrainingModel.createInstance());
    }

    /**
     * Each case assigns and returns in one step, so the local result only matters when a handler
     * throws: the exception is logged, reported through ErrorUtil, and the caller receives the
     * initial value. Because the method is synchronized on the controller, events never mutate the
     * model or storage concurrently with each other or with the posted startup and destroy
     * runnables.
     */
    @Override
    public synchronized int handleMessage(int message, Object data) {
        // stays -100 when a handler throws
        int result = -100;
        try {
            switch (message) {
                // STARTUP and DESTROY are HistoryViewEvent codes that this class takes over
                // instead of passing them to the superclass.
                case HistoryViewEvent.STARTUP:
                    return result = onStartup(data);
                case TrainingViewEvent.SELECT_EXERCISE:
                    return result = onSelectExercise(data);
                case TrainingViewEvent.SELECT_EXERCISE_RESULT:
                    return result = onSelectExerciseResult(data);
                case TrainingViewEvent.SAVE_RESULT:
                    return result = onSaveResults(data);
                case TrainingViewEvent.DELETE_RESULT:
                    return result = onDeleteResult(data);

                case TrainingViewEvent.COMPLETE_TRAINING:
                    return result = onCompleteTraining(data);
                case TrainingViewEvent.EDIT_RESULT:
                    return result = onEditResult(data);
                case TrainingViewEvent.DELETE_EXERCISE:
                    return result = onDeleteExercise(data);
                case TrainingViewEvent.ADD_EXERCISE:
                    return result = onAddExercise(data);

                case TrainingViewEvent.DISCARD_WORKOUT:
                    return result = onDiscardWorkout(data);
                case TrainingViewEvent.CHANGE_WORKOUT_DATE:
                    return result = onChangeWorkoutDate(data);
                case HistoryViewEvent.DESTROY:
                    return result = onDestroy(data);
                case TrainingViewEvent.SWAP_ACTIVE_EXERCISES:
                    return result = onSwapActiveExercises(data);

                case TrainingViewEvent.SAVE_NOTES:
                    return result = onSaveNotes(data);
                case TrainingViewEvent.CHANGE_TIMER:
                    return result = onChangeTimer(data);
                case TrainingViewEvent.CREATE:
                    return result = onCreate(data);
                case TrainingViewEvent.SAVE_WORKOUT_NAME:
                    return result = onSaveWorkoutName(data);

                case TrainingViewEvent.PAUSE:
                    return result = onPause(data);
                case TrainingViewEvent.SHOW_REST_TIMER:
                    return result = onShowRestTimer(data);
                case TrainingViewEvent.STOP_REST_TIMER:
                    return result = onStopRestTimer(data);
                case TrainingViewEvent.SAVE_EXERCISE_DESCRIPTION:
                    return result = onSaveExerciseDesc(data);

                case TrainingViewEvent.SAVE_EXERCISE_WORKOUTNOTES:
                    return result = onSaveExerciseWorkoutNotes(data);
                case TrainingViewEvent.CHANGE_WORKOUT_DURATION:
                    return result = onChangeWorkoutDuration(data);
                case TrainingViewEvent.CHANGE_SUPERSET_STATE:
                    return result = onChangeSupersetState(data);
                case TrainingViewEvent.REPLACE_EXERCISE:
                    return result = onReplaceExercise(data);
                default:
                    // Any code not listed above, including the remaining HistoryViewEvent
                    // messages, is handled by HistoryController.
                    return result = super.handleMessage(message, data);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error handleMessage", e);
            ErrorUtil.handleSilentException(e);
        }
        return result;
    }

    /**
     * Expects "position", an index into the current workout's exercises, and "exerciseId" of the
     * replacement. Storage is changed first with replaceExeriseInWorkout; the model then drops the
     * old exercise and appends the new one, and the appended entry is moved to the old position.
     * The append has to come before the move, because the move takes the last index as its source.
     */
    private int onReplaceExercise(Object data) {
        Log.d(TAG, "onReplaceExercise");
        int result;

        try {
            Map<String, Object> map = (Map<String, Object>) data;
            int position = (Integer) map.get("position");
            int exerciseId = (Integer) map.get("exerciseId");
            ArrayList<Integer> exercises = new ArrayList<>();
            exercises.add(exerciseId);

            Exercise refExercise = getHelper().getExerciseByID(exerciseId);

            Exercise oldExercise = getModel().getExerciseByPosition(position);

            Workout workout = getModel().getCurrentWorkout();
            getHelper().replaceExeriseInWorkout(workout, oldExercise, refExercise);
            getModel().deleteExerciseFromWorkout(workout, oldExercise);

            ArrayList<Exercise> exercisesToAdd = new ArrayList<Exercise>();
            exercisesToAdd.add(refExercise);
            getModel().addExercisesToWorkout(workout, exercisesToAdd);

            // the new exercise is appended last, move it to the replaced one's position
            int from = workout.getExercises().size() - 1;
            int to = position;
            getModel().swapExerciseOrders(from, to);
            // Persists the whole list from the model after the reorder, so storage receives the
            // final order rather than the appended one.
            getHelper().changeExerciseOrder(workout, workout.getExercises());

            result = 0;
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error onReplaceExercise", e);
            // A missing key (unboxing null throws NullPointerException) or a wrong value type ends
            // up here as -1, and steps already completed stay in effect.
            result = -1;
        }
        return result;
    }

    /**
     * Expects "position" and the Boolean "set". Returns -1 when no exercise is at that position.
     */
    private int onChangeSupersetState(Object data) {
        Log.d(TAG, "onChangeSupersetState2");
        int result;
        try {
            Map<String, Object> map = (Map<String, Object>) data;

            int position = (Integer) map.get("position");
            boolean set = (Boolean) map.get("set");
            Exercise ref = getModel().getExerciseByPosition(position);
            if (ref == null) {
                return result = -1;
            }
            Workout workout = getModel().getCurrentWorkout();
            // Storage is written first, and the model is changed only when the helper reports a
            // change, so the model never shows a superset state that was not stored.
            boolean changed = getHelper().changeExerciseSuperset(workout, ref, set);
            if (changed) {
                getModel().changeExercisesSuperset(ref, set);
            }
            result = 0;
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error onChangeSupersetState2", e);
            result = -1;
        }

        return result;
    }

    /**
     * Sets the workout's start date so that its length equals the entered duration, and leaves the
     * end date untouched. Always returns 0, even when the inputs fail to parse or no workout is
     * loaded.
     */
    private int onChangeWorkoutDuration(Object data) {
        Log.d(TAG, "onChangeWorkoutDuration");
        Map<String, Object> map = (Map<String, Object>) data;
        try {
            // The values must be Long; an Integer in the map throws ClassCastException, which is
            // caught below and leaves the workout unchanged.
            long hours = (Long) map.get("hours");
            long mins = (Long) map.get("minutes");
            long secs = (Long) map.get("seconds");

            Workout worokut = getModel().getCurrentWorkout();
            if (worokut != null) {
                // Converts to milliseconds, for example 1 h 2 min 3 s gives 3000 + 120000 +
                // 3600000 = 3,723,000 ms.
                long time = secs * 1000 + mins * 60 * 1000 + hours * 60 * 60 * 1000;
                long startTime;
                // In edit mode the start is counted back from the stored end date; otherwise it is
                // counted back from the current time.
                if (getModel().isEditMode()) {
                    long endTime = worokut.getEndDate().getTime();
                    startTime = endTime - time;
                } else {
                    long end = new Date().getTime();
                    startTime = end - time;
                }

                worokut.setStartDate(new Date(startTime));
                getHelper().updateWorkoutDates(worokut);
            }
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error onChangeWorkoutDuration", e);
        }
        return 0;
    }

    /**
     * Expects "notes" and "id". Saves a note tied to this workout and this exercise together,
     * keyed by workout id and exercise id.
     */
    private int onSaveExerciseWorkoutNotes(Object data) {
        Log.d(TAG, "onSaveExerciseWorkoutNotes");
        int result;
        try {
            Map<String, Object> map = (Map<String, Object>) data;
            String description = (String) map.get("notes");
            int id = (Integer) map.get("id");
            // An empty string is stored as null, so clearing the field removes the note; the text
            // is not trimmed, so whitespace-only notes are kept.
            if ("".equals(description)) {
                description = null;
            }

            // The exercise is looked up in the model by id, and the model's own instance is
            // changed before storage is updated.
            Exercise ref = getModel().getExerciseByID(id);
            Workout workout = getModel().getCurrentWorkout();
            if (ref != null && workout != null) {
                ref.setWorkoutNotes(description);
                getHelper().updateExerciseWorkoutNotes(workout.getId(), ref.getId(), description);
            }
            result = 0;
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error onSaveExerciseWorkoutNotes", e);
            result = -1;
        }

        return result;
    }

    /**
     * Expects "desc" and "id". The description is stored as given, with no empty-to-null step.
     * Failures are only logged, not passed to ErrorUtil, and the method returns 0 either way.
     */
    private int onSaveExerciseDesc(Object data) {
        Log.d(TAG, "onSaveExerciseDesc");
        try {
            Map<String, Object> map = (Map<String, Object>) data;
            String description = (String) map.get("desc");
            int id = (Integer) map.get("id");
            Exercise ref = getModel().getExerciseByID(id);
            if (ref != null) {
                ref.setDescription(description);
                getHelper().updateExerciseDescription(ref);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error onSaveExerciseDesc", e);
        }
        return 0;
    }

    /**
     * Stopping the rest timer writes -1L into the same model field that onShowRestTimer fills with
     * a real time.
     */
    private int onStopRestTimer(Object data) {
        Log.d(TAG, "onStopRestTimer()");
        getModel().setRestTime(-1L);
        return 0;
    }

    /**
     * Expects a Long under "time". Any other type, or a missing key, throws outside a local try,
     * so handleMessage returns -100.
     */
    private int onShowRestTimer(Object data) {
        Log.d(TAG, "onShowRestTimer()");
        Map<String, Object> map = (Map<String, Object>) data;
        long time = (Long) map.get("time");
        getModel().setRestTime(time);
        return 0;
    }

    /**
     * Saves the model's WorkoutSpecialData to shared preferences, which onCreate reads back, but
     * only while a workout is loaded and the training has not been completed.
     */
    private int onPause(Object data) {
        Workout workout = getModel().getCurrentWorkout();
        if (workout != null) {
            if (!getModel().isTrainingFinished()) {
                SharedPrefsUtils.saveWorkoutData(GymGymApp.getContext(), getModel().getWorkoutSpecialData());
            }
        }
        return 0;
    }

    /**
     * Restores the data saved by onPause; when nothing was saved (null), the model keeps its
     * current data.
     */
    private int onCreate(Object data) {
        WorkoutSpecialData workoutData = SharedPrefsUtils.loadWorkoutData(GymGymApp.getContext());
        if (workoutData != null) {
            getModel().setWorkoutData(workoutData);
        }
        return 0;
    }

    /**
     * Expects "name". Returns 1 for a null or empty name without changing anything; the name is
     * not trimmed, so a name of spaces is accepted.
     */
    private int onSaveWorkoutName(Object data) {
        Map<String, Object> map = (Map<String, Object>) data;
        int result;
        String name = (String) map.get("name");
        // Returns 0 for a non-empty name even when no workout is loaded, in which case nothing is
        // saved.
        if (name == null || "".equals(name)) {
            result = 1;
        } else {
            Workout workout = getModel().getCurrentWorkout();
            if (workout != null) {
                getModel().changeWorkoutName(workout, name);
                getHelper().updateWorkout(workout);
            }
            result = 0;
        }
        return result;
    }

    /**
     * Expects the indices "from" and "to". With no current workout, workout.getExercises() throws
     * and handleMessage returns -100.
     */
    private int onSwapActiveExercises(Object data) {
        Map<String, Object> map = (Map<String, Object>) data;
        int from = (Integer) map.get("from");
        int to = (Integer) map.get("to");

        Workout workout = getModel().getCurrentWorkout();

        // The model is reordered first, because the helper persists the model's list as it stands
        // after the move.
        getModel().swapExerciseOrders(from, to);
        getHelper().changeExerciseOrder(workout, workout.getExercises());
        return 0;
    }

    /**
     * Returns 1 for a missing result, 2 when a result with the same id is already selected
     * (nothing is reloaded), and 0 after selecting.
     */
    private int onSelectExerciseResult(Object data) {
        Map<String, Object> map = (Map<String, Object>) data;
        ExerciseResult result = (ExerciseResult) map.get("result");
        int error;
        if (result == null) {
            error = 1;
        } else {
            ExerciseResult selected = getModel().getSelectedResult();
            // Results are compared by id rather than by reference, because the caller's object may
            // not be the model's instance.
            if (selected != null && selected.getId() == result.getId()) {
                error = 2;
            } else {
                selectResult(result);
                error = 0;
            }
        }
        return error;
    }

    /**
     * Selects the model's own copy of the result, looked up by id among the selected exercise's
     * results. When no exercise is selected, nothing changes even though the caller returns 0.
     */
    private void selectResult(ExerciseResult result) {
        Exercise exercise = getModel().getSelectedExercise();
        if (exercise != null) {
            // An id that is not among the exercise's results selects the mock entry result
            // instead.
            ExerciseResult ref = getModel().getExerciseResultByID(exercise, result.getId());
            if (ref != null) {
                getModel().setSelectedResult(ref);
            } else {
                ExerciseResult mock = getModel().getMockResult();
                getModel().setSelectedResult(mock);
            }
        }
    }

    /**
     * Expects a Date under "date". A date later than the moment of the call is rejected with 1; a
     * null date throws and handleMessage returns -100.
     */
    private int onChangeWorkoutDate(Object data) {
        Map<String, Object> map = (Map<String, Object>) data;
        Date date = (Date) map.get("date");
        int result;
        // The model recomputes the workout's dates first, and the helper then stores the workout
        // as updated by the model.
        if (date.after(new Date())) {
            result = 1;
        } else {
            getModel().updateCurrentWorkoutDates(date);

            Workout workout = getModel().getCurrentWorkout();
            getHelper().updateWorkoutDates(workout);
            result = 0;
        }

        return result;
    }

    /**
     * Expects "timer" as a String in the selected exercise's rest time. Returns 1 when no exercise
     * is selected and -1 when the text is not an integer.
     */
    private int onChangeTimer(Object data) {
        Map<String, Object> map = (Map<String, Object>) data;
        String time = (String) map.get("timer");
        int result;
        Exercise ref = getModel().getSelectedExercise();
        if (ref == null) {
            result = 1;
        } else {
            int intTime;
            try {
                intTime = Integer.parseInt(time);
            } catch (Exception e) {
                Log.e(TAG, "Error onChangeTimer", e);
                return -1;
            }
            // Zero or negative values are ignored but still return 0, so "0" or "-5" leave the
            // rest time unchanged, while "90" stores 90.
            if (intTime > 0) {
                ref.setRestTime(intTime);
                // The selected exercise object is changed before storage, and the model's copy is
                // updated only when storage reports success.
                boolean updated = getHelper().updateExerciseRestTime(ref);
                if (updated) {
                    getModel().updateExerciseRestTime(ref, intTime);
                }
            }

            result = 0;
        }
        return result;
    }

    /**
     * Expects "notes". The text is trimmed, and blank text is stored as null, so "  " clears the
     * notes. With no current workout, setNotes throws and handleMessage returns -100.
     */
    private int onSaveNotes(Object data) {
        Map<String, Object> map = (Map<String, Object>) data;
        String notes = (String) map.get("notes");
        Workout workout = getModel().getCurrentWorkout();
        if (notes != null) {
            notes = notes.trim();
        }

        if ((notes == null) || "".equals(notes)) {
            workout.setNotes(null);
        } else {
            workout.setNotes(notes);
        }

        getHelper().updateWorkoutNotes(workout);
        return 0;
    }

    /**
     * Expects "workoutID", "editMode" and "valuesFromPrevSet". The two flags are set right away so
     * they are in place before the deferred load reads them, and 0 is returned before any workout
     * is loaded.
     */
    private int onStartup(Object data) {
        final int result = 0;
        Map<String, Object> map = (Map<String, Object>) data;
        final int workoutID = (Integer) map.get("workoutID");
        final boolean editMode = (Boolean) map.get("editMode");
        final boolean valuesFromPrevSet = (Boolean) map.get("valuesFromPrevSet");
        // getMockDefaultValues reads this flag each time a mock result is prefilled.
        getModel().setValuesFromPrevSet(valuesFromPrevSet);
        getModel().setEditMode(editMode);
        // The runnable locks the controller, so the load cannot run at the same time as
        // handleMessage.
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (TrainingController.this) {
                    final int id;
                    // -1 means: resume the latest unfinished workout, if any
                    if (workoutID == -1) {
                        // Only the first workout in the returned list is loaded; a null or empty
                        // list leaves no workout loaded.
                        List<Workout> list = getHelper().getUnfinishedWorkouts(1L);
                        if (list != null) {
                            if (list.size() > 0) {
                                Workout workout = list.get(0);
                                id = workout.getId();
                                startup(id);
                            }
                        }
                    } else {
                        startup(workoutID);
                    }
                    // Set whether or not a workout was found or loaded, because startup catches
                    // its own exceptions.
                    getModel().setStartupDone(true);
                }
            }
        });
        return result;
    }

    /**
     * Deletes the current workout from storage only; the model keeps its reference. Returns 1 when
     * no workout is loaded.
     */
    private int onDiscardWorkout(Object data) {
        Workout workout = getModel().getCurrentWorkout();
        int result;
        if (workout == null) {
            result = 1;
        } else {
            getHelper().deleteWorkout(workout);
            result = 0;
        }
        return result;
    }

    /**
     * Loads the workout, its exercises, and its results with their sets, and hands all of them to
     * the model together. An unknown id leaves the model as it was.
     */
    private void getWorkout(int workoutID) {
        Workout workout = getHelper().getWorkoutByID(workoutID);
        if (workout != null) {
            List<Exercise> list = getHelper().getExercisesForWorkout(workout, true);
            List<ExerciseResult> res = getHelper().getExerciseResultsWithSetsForWorkout(workout);
            getModel().setCurrentWorkout(workout, list, res, null);
        }
    }

    /**
     * Expects "exerciseID". Returns 1 with no workout and 2 when fewer than two exercises remain,
     * so a workout can never be left with no exercises: with one exercise the call returns 2.
     */
    private int onDeleteExercise(Object data) {
        Map<String, Object> map = (Map<String, Object>) data;
        int res;
        int exerciseID = (Integer) map.get("exerciseID");
        Workout workout = getModel().getCurrentWorkout();
        if (workout == null) {
            res = 1;
        } else {
            List<Exercise> list = workout.getExercises();
            // Uses the exercise list held by the workout object, not a fresh count from storage.
            if (list == null || list.size() < 2) {
                res = 2;
            } else {
                Exercise toRemove = getModel().getCurrentWorkoutExerciseByID(exerciseID);
                getHelper().removeExerciseFromWorkout(workout, toRemove);
                getModel().deleteExerciseFromWorkout(workout, toRemove);
                res = 0;
            }
        }
        return res;
    }

    /**
     * Expects an int[] under "exerciseIds"; the ids are boxed into a list for the helper lookup.
     * The exercises are stored first and then added to the model.
     */
    private int onAddExercise(Object data) {
        Map<String, Object> map = (Map<String, Object>) data;
        int[] ids = (int[]) map.get("exerciseIds");

        ArrayList<Integer> list = new ArrayList<Integer>(ids.length);
        for (int i : ids) {
            list.add(i);
        }

        List<Exercise> toAdd = getHelper().getExercisesByID(list);
        Workout workout = getModel().getCurrentWorkout();
        getHelper().addExercisesToWorkout(workout, toAdd);
        getModel().addExercisesToWorkout(workout, toAdd);
        return 0;
    }

    /**
     * Overwrites the values of the selected result's sets with the entered ones. Validation is the
     * same as for a new result, and an extra 5 means no result is selected.
     */
    private int onEditResult(Object data) {
        Map<String, Object> map = (Map<String, Object>) data;
        Exercise exercise = getModel().getSelectedExercise();

        ExerciseSetsData exerciseData = (ExerciseSetsData) map.get("setsData");

        Workout workout = getModel().getCurrentWorkout();
        int status = validateNewResult(exercise, exerciseData, workout);
        if (status == 0) {
            ExerciseResult selectedResult = getModel().getSelectedResult();
            // Validation has already passed at this point, so 5 is distinct from the codes
            // validateNewResult returns.
            if (selectedResult == null) {
                return status = 5;
            }

            Set<Map.Entry<ExerciseSet, String>> set = exerciseData.entrySet();

            Collection<ExerciseSet> resultSets = selectedResult.getSets();
            // Entered values are matched to existing sets by set id, and the inner loop stops at
            // the first match. Sets with no matching entry, or with a blank value, keep their old
            // value.
            for (ExerciseSet setl : resultSets) {
                for (Map.Entry<ExerciseSet, String> entry : set) {
                    if (entry.getKey().getId() == setl.getId()) {
                        String value = entry.getValue();
                        // A comma is taken as the decimal point, so "12,5" is stored as 12.5.
                        // validateNewResult has already parsed each non-blank value, so this parse
                        // succeeds.
                        if (value != null && !value.equals("")) {
                            setl.setValue(new BigDecimal(value.replace(',', '.')));
                        }
                        break;
                    }
                }
            }


            // Every set of the result is written back, including those left unchanged.
            for (ExerciseSet setl : resultSets) {
                getHelper().updateExerciseSet(setl);
            }
            // After the update, mock timing data is cleared and results are reloaded from storage
            // (forced), which also reselects the mock entry.
            getModel().deleteMockSpecialTimeData();
            getExerciseResults(workout, exercise, true);

        }
        return status;
    }

    /**
     * Expects "exercise". Returns 1 when it is null or no workout is loaded.
     */
    private int onSelectExercise(Object data) {
        Map<String, Object> map = (Map<String, Object>) data;
        Exercise e = (Exercise) map.get("exercise");
        if (e == null) {
            return 1;
        }
        Workout workout = getModel().getCurrentWorkout();
        if (workout == null) {
            return 1;
        }
        Exercise selected = getModel().getSelectedExercise();
        // Choosing the exercise that is already selected returns 0 without rebuilding anything, so
        // the entry state is kept.
        if (selected != null && selected.getId() == e.getId()) {
            return 0;
        }
        selectExercise(e, workout);
        return 0;
    }

    /**
     * Resolves the model's instance by id and selects it before building its data. createMock must
     * run before getExerciseResults, because getMockDefaultValues fills the mock that createMock
     * creates.
     */
    private void selectExercise(Exercise e, Workout workout) {
        Exercise exercise = getModel().getCurrentWorkoutExerciseByID(e.getId());
        getModel().setSelectedExercise(exercise);
        // The mock's measures come from the exercise's configured measures.
        createMock(workout, exercise);

        getExerciseMeasures(workout, exercise);

        // Not forced, so results already cached on the exercise are reused instead of being read
        // again.
        getExerciseResults(workout, exercise, false);
    }

    /**
     * Prefills the mock result for the next entry. size is the number of results already logged
     * for the exercise in this workout, and the result at that index in an earlier workout serves
     * as the template: with 2 results logged and 4 in the earlier workout, index 2 (the third
     * result) is used.
     */
    private void getMockDefaultValues(Workout workout, Exercise exercise) {

        ExerciseResult mockResult = getModel().getMockResult();
        if (mockResult == null) {
            return;
        }
        Collection<ExerciseSet> mockSets = mockResult.getSets();
        if (mockSets == null) {
            return;
        }

        // The mock sets are marked as not preceding and emptied before any source is applied, so
        // values from an earlier selection do not remain.
        getModel().setSetsAsPreceeding(mockSets, false);
        getModel().setMockSetsEmpty();
        List<ExerciseResult> exerciseResults = exercise.getResults();

        Log.d(TAG, "getMockDefaultValues(), getting results for the prev workout if any...");
        // Relies on setExerciseResults having already set the exercise's result list.
        int size = exerciseResults.size();
        List<ExerciseResult> result = getHelper().getExerciseResultsFromPrevWorkout(workout, exercise);
        // resultsSize keeps the count from whichever earlier list was read last and is checked
        // again below.
        int resultsSize = result == null ? 0 : result.size();
        if (result != null && resultsSize > size) {
            Log.d(TAG, "getMockDefaultValues() ... found prev workout with the same routine");
            // With valuesFromPrevSet on and results already logged here, the earlier workout's
            // values are skipped in favour of this workout's last result.
            if (!getModel().isValuesFromPrevSet() || exerciseResults.size() == 0) {
                getPrevExerciseResults(mockSets, size, result);
            }
        } else {
            // Fallback: the first workout id the helper returns for this exercise, looked up with
            // this workout's start date, and that workout's results for the exercise.
            Log.d(TAG, "getMockDefaultValues()... prev workout with the same routine was not found. Trying to get just the latest workout with the same exercise");
            List<Integer> list = getHelper().getLastWorkoutIds(exercise, 1, workout.getStartDate());
            if (list != null) {
                if (list.size() > 0) {
                    Integer i = list.get(0);
                    Workout lastWorkout = getHelper().getWorkoutByID(i);
                    result = getHelper().getExerciseResults(lastWorkout, exercise);
                    if (result != null) {
                        resultsSize = result.size();
                    }
                    if (result != null && result.size() > size) {
                        Log.d(TAG, "getMockDefaultValues() ... found workout with the same exercise");
                        if (!getModel().isValuesFromPrevSet() || exerciseResults.size() == 0) {
                            getPrevExerciseResults(mockSets, size, result);
                        }
                    }
                }
            }
        }


        // When this workout already has results, the sets of the last one are applied to the mock
        // after any earlier-workout values.
        if (exerciseResults.size() > 0) {
            ExerciseResult exerciseResult = exerciseResults.get(exerciseResults.size() - 1);
            Collection<ExerciseSet> sets = exerciseResult.getSets();
            // If the earlier workout had more results than this one, the mock sets are marked
            // preceding again, because the reset above cleared that flag.
            if (resultsSize > exerciseResults.size()) {
                getModel().setSetsAsPreceeding(mockSets, true);
            }
            getModel().setExerciseSetsValues(mockSets, new ArrayList<ExerciseSet>(sets), false);
        }
    }

    /**
     * The caller ensures the list has more than size entries. The chosen result is wrapped in a
     * list because the helper loads sets for a list of results; the loaded sets are attached to it
     * and copied into the mock with the preceding flag set.
     */
    private void getPrevExerciseResults(Collection<ExerciseSet> mockSets, int size, List<ExerciseResult> result) {
        // Index size points to the earlier result in the same order as the entry now being made.
        ExerciseResult prevResult = result.get(size);
        List<ExerciseResult> prev = new ArrayList<ExerciseResult>();
        prev.add(prevResult);
        List<ExerciseSet> resultSets = getHelper().getExerciseResultSets(prev);
        prevResult.setSets(resultSets);
        getModel().setSetsAsPreceeding(mockSets, true);
        getModel().setExerciseSetsValues(mockSets, resultSets, true);
    }

    /**
     * Builds the mock entry result from the measure units configured for the exercise.
     */
    private void createMock(Workout workout, Exercise exercise) {
        List<MeasureUnit> list = getHelper().getMeasuresForExercise(exercise, true);
        getModel().createMockResult(workout, exercise, list);
    }

    /**
     * Gathers the measures used by every set stored for this exercise in this workout.
     */
    private void getExerciseMeasures(Workout workout, Exercise exercise) {
        List<ExerciseSet> list = getHelper().getAllExerciseSetsForWorkoutExercise(workout, exercise);
        getExerciseMeasuresFromSets(exercise, list);
    }

    /**
     * Passes the model both the measures that appear in stored sets and the measures configured
     * for the exercise. A set with a null measure throws here.
     */
    private void getExerciseMeasuresFromSets(Exercise exercise, List<ExerciseSet> list) {
        // The HashSet removes repeats, so three sets that use one measure add a single id.
        Set<Integer> ids = new HashSet<Integer>();
        for (ExerciseSet set : list) {
            int mId = set.getMeasure().getId();
            ids.add(mId);
        }
        List<MeasureUnit> measuresFromSets = getHelper().getMeasuresForIDs(ids);
        List<MeasureUnit> measuresForExercise = getHelper().getMeasuresForExercise(exercise, true);
        getModel().setExerciseMeasures(exercise, measuresFromSets, measuresForExercise);
    }

    /**
     * Returns 0 when valid, 1 for a missing workout or exercise, 2 for no entries, only blank
     * entries, or a null set key, and 3 for a value that is not a number. For example {"10", ""}
     * gives 0, {"", ""} gives 2, and {"abc"} gives 3.
     */
    private int validateNewResult(final Exercise exercise, ExerciseSetsData map, Workout workout) {
        int res = 0;
        int index = 0;
        if (workout == null) return res = 1;
        if (exercise == null) return res = 1;
        if (map == null || map.size() == 0) return res = 2;
        Set<Map.Entry<ExerciseSet, String>> set = map.entrySet();
        for (Map.Entry<ExerciseSet, String> entry : set) {
            // Blank values are skipped and are not counted in index.
            if (entry.getValue() == null || entry.getValue().equals("")) {

            } else {
                index++;

                BigDecimal bigValue = null;
                try {
                    bigValue = new BigDecimal(entry.getValue().replace(',', '.'));
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing value", e);
                }
                // A comma is taken as the decimal point, so "7,5" parses; any parse failure gives
                // 3 before the key is checked.
                if (bigValue == null) {
                    return res = 3;
                }
                ExerciseSet key = entry.getKey();
                if (key == null) {
                    return res = 2;
                }
            }
        }

        // index counts the non-blank values, so a map with entries that are all blank is rejected
        // here.
        if (index == 0) {
            return res = 2;
        }

        return res;
    }


    /**
     * Expects an optional "result". A result passed in the map takes precedence over the model's
     * selection.
     */
    private int onDeleteResult(Object data) {
        Map<String, Object> map = (Map<String, Object>) data;
        ExerciseResult selectedResult = (ExerciseResult) map.get("result");
        if (selectedResult == null) {
            // Returns 1 while the mock entry is selected, since it has no stored result, and 2
            // when nothing is selected.
            if (getModel().isMockSelected()) {
                return 1;
            } else {
                selectedResult = getModel().getSelectedResult();
                if (selectedResult == null) {
                    return 2;
                }
            }
        }
        // After the delete, mock timing data is cleared and the selected exercise's results are
        // reloaded from storage, which reselects the mock.
        getHelper().deleteExerciseResult(selectedResult);
        getModel().deleteMockSpecialTimeData();
        getExerciseResults(getModel().getCurrentWorkout(), getModel().getSelectedExercise(), true);
        return 0;
    }

    /**
     * Completes the workout. Returns 1 with no workout and 2 at the first exercise with no
     * results, a result with no sets, or a set with a null value; that exercise is handed to
     * setEmptyExercise.
     */
    private int onCompleteTraining(Object data) {
        int res;
        boolean force = false;
        // A null data map means not forced; a map without "forced" throws on unboxing, so
        // handleMessage returns -100.
        if (data != null) {
            Map<String, Object> map = (Map<String, Object>) data;
            force = (Boolean) map.get("forced");
        }

        Workout workout = getModel().getCurrentWorkout();
        if (workout == null) {
            res = 1;
        } else {
            // A forced completion skips every check and saves the end date directly.
            if (force) {

            } else {


                // A workout with a null exercise list passes the check unchanged.
                List<Exercise> exercises = workout.getExercises();
                if (exercises != null) {
                    for (Exercise exercise : exercises) {
                        List<ExerciseResult> results = exercise.getResults();
                        if (results == null || results.size() <= 0) {
                            getModel().setEmptyExercise(exercise);
                            return 2;
                        } else {
                            for (ExerciseResult exerciseResult : results) {
                                Collection<ExerciseSet> sets = exerciseResult.getSets();
                                if (sets == null || sets.size() == 0) {
                                    getModel().setEmptyExercise(exercise);
                                    return 2;
                                } else {
                                    for (ExerciseSet exerciseSet : sets) {
                                        BigDecimal value = exerciseSet.getValue();
                                        if (value == null) {
                                            getModel().setEmptyExercise(exercise);
                                            return 2;
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }
            // The end time is the moment of completion, and it is saved with updateWorkoutEndDate.
            workout.setEndDate(new Date());
            getHelper().updateWorkoutEndDate(workout);
            // Once finished, onPause stops saving workout data to shared preferences.
            getModel().setTrainingFinished(true);
            res = 0;
        }


        return res;
    }

    /**
     * Does nothing when either argument is null. Otherwise refreshes the results, prefills the
     * mock from them, and selects the mock, so after a save, edit or delete the selection returns
     * to the mock entry.
     */
    private void getExerciseResults(Workout workout, Exercise exercise, boolean forced) {

        if (workout == null || exercise == null) {
            return;
        }
        setExerciseResults(workout, exercise, forced);
        getMockDefaultValues(workout, exercise);
        // Runs after getMockDefaultValues, so the mock already holds its prefilled values when it
        // is selected.
        getModel().setSelectedResult(getModel().getMockResult());
    }

    /**
     * Loads the sets for all results at once, refreshes the measures from those sets, and hands
     * results and sets to the model; a null list leaves everything unchanged.
     */
    private void setExerciseResults(Workout workout, Exercise exercise, boolean forced) {
        List<ExerciseResult> list;
        // Storage is read when the exercise has no cached results or a reload is forced; otherwise
        // the cached list is reused.
        if (exercise.getResults() == null || forced) {
            list = getHelper().getExerciseResults(workout, exercise);
        } else {
            list = exercise.getResults();
        }

        if (list != null) {
            // The measures are rebuilt from these sets, so a measure used only by a deleted result
            // drops out.
            List<ExerciseSet> setList = getHelper().getExerciseResultSets(list);
            getExerciseMeasuresFromSets(exercise, setList);
            getModel().setExerciseResults(exercise, list, setList);
        }
    }

    /**
     * Loads the workout for the given id. Called from the posted startup runnable while the
     * controller lock is held, then locks the model, so the order is controller first, then model.
     */
    private void startup(int workoutID) {
        // Exceptions are caught inside the lock, so the caller still marks startup as done.
        synchronized (getModel()) {
            try {
                // Returns without loading when the model reports it is disposed.
                if (getModel().isDisposed()) {
                    Log.d(TAG, "Model is disposed, quitting");
                    return;
                }

                getWorkout(workoutID);

                getPrevWorkout(workoutID);

                getBodyMeasureDay();

                // Once the workout, the previous workout and the body measure day are loaded, the
                // first exercise is selected so the screen opens with an entry ready.
                Workout workout = getModel().getCurrentWorkout();
                if (workout != null) {
                    List<Exercise> exercises = workout.getExercises();
                    if (exercises.size() > 0) {
                        selectExercise(exercises.get(0), workout);
                    }
                }
            } catch (Exception e) {
                ErrorUtil.handleSilentException(e);
                Log.e(TAG, "Error training startup", e);
            }

        }

    }

    /**
     * Creates a new result from "setsData" for the selected exercise. The previous comparison is
     * reset before validation, so a rejected save also clears it. Returns the validateNewResult
     * code.
     */
    private int onSaveResults(Object data) {
        Map<String, Object> map = (Map<String, Object>) data;
        Exercise exercise = getModel().getSelectedExercise();

        ExerciseSetsData exerciseData = (ExerciseSetsData) map.get("setsData");
        Workout workout = getModel().getCurrentWorkout();
        // Runs even when validation fails below.
        getModel().resetPrevExerciseResult();
        int status = validateNewResult(exercise, exerciseData, workout);
        if (status == 0) {
            Set<Map.Entry<ExerciseSet, String>> set = exerciseData.entrySet();
            ExerciseResult result = new ExerciseResult();
            result.setExercise(exercise);
            result.setWorkout(workout);

            List<ExerciseSet> resultSets = new ArrayList<ExerciseSet>();
            for (Map.Entry<ExerciseSet, String> entry : set) {
                // Blank entries produce no set, so a result holds only the entered values.
                if (entry.getValue() == null || entry.getValue().equals("")) {

                } else {
                    ExerciseSet s = new ExerciseSet();
                    s.setResult(result);
                    // Each new set copies the measure of the set it was entered against; the key
                    // set itself is not stored.
                    MeasureUnit measure = entry.getKey().getMeasure();
                    s.setMeasure(measure);
                    String value = entry.getValue();
                    if (value != null) {
                        value = value.replace(',', '.');
                        // Comma decimals are accepted; a failed parse would store 0, but
                        // validation has already parsed each non-blank value.
                        try {
                            s.setValue(new BigDecimal(value));
                        } catch (Exception e) {
                            s.setValue(new BigDecimal(0));
                            Log.e(TAG, "Error parsing value", e);
                        }
                    }
                    resultSets.add(s);
                }
            }
            result.setSets(new CopyOnWriteArrayList<ExerciseSet>(resultSets));
            // After the result is stored, mock timing data is cleared, results are reloaded from
            // storage, and the comparison with an earlier workout is computed from the reloaded
            // list.
            getHelper().createExerciseResult(result);
            getModel().deleteMockSpecialTimeData();
            getExerciseResults(workout, exercise, true);
            getPreviousWorkoutComparison(exercise, workout);
        }
        return status;
    }

    /**
     * Compares the newest result with the result at the same index in an earlier workout: the
     * third result logged today is matched with the third from then. Any failure, such as a null
     * list, is logged and reported, and no comparison is set.
     */
    private void getPreviousWorkoutComparison(Exercise exercise, Workout workout) {
        try {
            List<ExerciseResult> exerciseResults = exercise.getResults();
            int resultSize = exerciseResults.size();
            if (resultSize > 0) {
                // index is the position of the last result; it is used both to pick the current
                // result and to pick the earlier one.
                int index = resultSize - 1;
                ExerciseResult exerciseResult = exerciseResults.get(index);
                Collection<ExerciseSet> lastResultSets = exerciseResult.getSets();
                if (lastResultSets.size() > 0) {
                    Log.d(TAG, "getPreviousWorkoutComparison(). Trying to find prev workout same result with index " + index);
                    List<ExerciseResult> result = getHelper().getExerciseResultsFromPrevWorkout(workout, exercise);
                    // The earlier workout must have a result at the same index; if not, the
                    // fallback lookup below is used.
                    if (result.size() > index) {
                        ExerciseResult prevResult = result.get(index);
                        List<ExerciseResult> prevExResults = new ArrayList<ExerciseResult>();
                        prevExResults.add(prevResult);
                        List<ExerciseSet> prevResultSets = getHelper().getExerciseResultsSets(prevExResults, exercise.getMeasureUnits());
                        prevResult.setSets(prevResultSets);
                        getModel().setPreviousExerciseComparisonResult(exercise, prevResult, exerciseResult);
                    } else {
                        Log.d(TAG, "getPreviousWorkoutComparison()... Prev workout was not found. Looking for any workout with the same exercise");

                        // Same fallback as getMockDefaultValues: the first workout id the helper
                        // returns for this exercise, using this workout's start date.
                        List<Integer> list = getHelper().getLastWorkoutIds(exercise, 1, workout.getStartDate());
                        if (list != null) {
                            if (list.size() > 0) {
                                Integer i = list.get(0);
                                Workout lastWorkout = getHelper().getWorkoutByID(i);
                                List<ExerciseResult> list2 = getHelper().getExerciseResults(lastWorkout, exercise);
                                // list2.size() >= resultSize is the same as list2.size() > index,
                                // so list2.get(index) stays in range.
                                if (list2 != null && list2.size() >= resultSize) {
                                    ExerciseResult prevResult = list2.get(index);
                                    List<ExerciseResult> prevExResults = new ArrayList<ExerciseResult>();
                                    prevExResults.add(prevResult);
                                    List<ExerciseSet> prevResultSets = getHelper().getExerciseResultsSets(prevExResults, exercise.getMeasureUnits());
                                    prevResult.setSets(prevResultSets);
                                    Log.d(TAG, "getPreviousWorkoutComparison() ... found workout with the same exercise");
                                    getModel().setPreviousExerciseComparisonResult(exercise, prevResult, exerciseResult);

                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors here do not change the result that was already saved.
            Log.e(TAG, "Error getPreviousWorkoutComparison", e);
            ErrorUtil.handleSilentException(e);
        }
    }

    /**
     * dispose() is deferred through post() and runs under the controller lock; 0 is returned
     * before it runs.
     */
    private int onDestroy(Object data) {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (TrainingController.this) {
                    dispose();
                }
            }
        });
        return 0;
    }

    /**
     * The cast holds because the constructor passed a TrainingModel to the superclass.
     */
    @Override
    public TrainingModel getModel() {
        return (TrainingModel) super.getModel();
    }
}
