package com.galberio.sappasportlog.models;

import android.util.Log;

import com.galberio.core.models.PropertyObservableImpl;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseGroup;
import com.galberio.sappasportlog.persistence.entities.Routine;
import com.galberio.sappasportlog.persistence.entities.Workout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class to store all data for New Workout operations ... 
 */
public class NewTrainingModel extends PropertyObservableImpl {
    /**
     * Model for the new workout screen. State is guarded by this instance's monitor, and observers
     * are notified outside the lock.
     */
    private static final String TAG = NewTrainingModel.class.getSimpleName();
    /**
     * Additional flag providing infromation that exercises list has changed and UI views needs to reinitalize
     */
    public static final int EXERCISES_CHANGE = 4;
    /**
     * Additional flag providing infromation that newly created workout has changed
     */
    public static final int NEWLY_CREATED_WORKOUT_CHANGE = 5;
    /**
     * Additional flag providing infromation that selected exercises for currently created workout have changed
     */
    public static final int SELECTED_EXERCISES_CHANGE = 6;
    /**
     * Additional flag providing infromation that workout list has changed
     */
    public static final int WORKOUTS_CHANGE = 3;
    /**
     * Additional flag providing infromation that the same workout for currently selected exercises has changed
     */
    public static final int SAME_WORKOUT_CHANGE = 2;
    /**
     * Max workout ID has changed
     */
    public static final int MAX_WORKOUT_ID_CHANGE = 7;
    /**
     * Startup data was loaded
     */
    public static final int STARTUP_DONE_CHANGE = 8;
    /**
     * Routines list has changed
     */
    public static final int ROUTINES_CHANGE = 9;
    /**
     * Notifies observers that the same Routine has changed
     */
    public static final int SAME_ROUTINE_CHANGE = 10;
    /**
     * Notifies observers with position of selected {@link Routine}
     */
    public static final int SELECTED_ROUTINE_CHANGE = 11;

	private List<Exercise> exercises;
	private List<ExerciseGroup> exerciseGroups;

    private List<Workout> workouts;
    private Workout sameWorkout;
    private Workout createdWorkout;
    private int maxWorkoutID;
    private boolean isStartupDone;
    private boolean sortByPopularity;

    private List<Routine> routines;
    private Routine sameRoutine;
    private boolean isUnfinishedWorkout;

    //<editor-fold desc="Exercises, Workouts and different getters, setters and algorithms">
    private NewTrainingModel(){

    }

    @Override
    public void dispose(){
        synchronized (this){
            sameRoutine = null;
            routines = null;
            exercises = null;
            workouts = null;
            sameWorkout = null;
            createdWorkout = null;
            super.dispose();
        }
    }

    /**
     * Returns Exercises for operation in New Workout
     * @return LIST of Exercises for New Workout
     */
    public List<Exercise> getExercises() {
        synchronized (this){
            return exercises;
        }
    }

    /**
     * Sets Exercises from Database for operation in New Workout
     * @param newExercises Exercises for New Workout operation
     */
    public void setExercises(List<Exercise> newExercises) {
        synchronized (this){
            // Groups are rebuilt only when groups are already set. So setExerciseGroups must be
            // called before setExercises for the grouping to take effect.
            exercises = newExercises;

            if(exercises != null && exerciseGroups != null){
                Map<Integer, List<Exercise>> groupsMap = new HashMap<>();

                //first populate Map of ID->Exercise<List>
                for(ExerciseGroup g : exerciseGroups){
                    groupsMap.put(g.getId(), new ArrayList<Exercise>());
                }

                //exercises without a known group go to the group with ID 0
                for(Exercise e : exercises){
                    List<Exercise> arr = null;
                    if(e.getGroup() != null) {
                        arr = groupsMap.get(e.getGroup().getId());
                        if(arr == null){
                            arr = groupsMap.get(0);
                        }
                    }else{
                        arr = groupsMap.get(0);
                    }

                    if(arr == null){
                        arr = new ArrayList<Exercise>();
                        groupsMap.put(0, arr);
                        exerciseGroups.add(new ExerciseGroup());
                    }

                    arr.add(e);
                }

                // Empty groups are dropped from exerciseGroups for good, so a later setExercises
                // cannot bring them back unless the groups are set again, except the uncategorized
                // group, which is added back when needed.
                List<ExerciseGroup> newGroups = new ArrayList<>();

                //now populate exercise grouplist with data, keeping only non-empty groups
                for(ExerciseGroup g: exerciseGroups){
                    List<Exercise> exercisesList = groupsMap.get(g.getId());
                    // Every group, including an empty one, gets its exercise list replaced before
                    // the filtering.
                    g.setExercises(new CopyOnWriteArrayList<Exercise>(exercisesList));
                    if(exercisesList.size() > 0){
                        newGroups.add(g);
                    }
                }

                exerciseGroups = new CopyOnWriteArrayList<>(newGroups);
            }
        }

        notifyObservers(EXERCISES_CHANGE, null);
    }

    /**
     * Gets Exercises selected for user to create workout with
     * @param ids IDs of Exercises selected by user for New Workout
     * @return Exercises selected by user or {@literal null} if there are no Exercises set
     */
    public List<Exercise> getSelectedExercises(long[] ids) {
        synchronized (this){
            List<Exercise> allExercises = getExercises();

            if(allExercises == null) return null;

            List<Exercise> foundSelected = new ArrayList<>();

            // Output follows the order of exercises, not the order of ids. A duplicate id adds the
            // same exercise twice.
            for(Exercise ind : allExercises){
                for(long id : ids){
                    if(id == ind.getId()){
                        foundSelected.add(ind);
                    }
                }
            }

            return foundSelected;
        }
    }

    public static NewTrainingModel createInstance(){
        return new NewTrainingModel();
    }

    /**
     * Gets all user Workouts
     * @return All User Workouts or NULL when not set
     */
    public List<Workout> getWorkouts() {
        synchronized (this){
            return workouts;
        }
    }

    /**
     * Sets all user Workouts and notifies observers
     * @param workouts All workouts (can be null)
     */
    public void setWorkouts(List<Workout> workouts) {
        synchronized (this){
            this.workouts = workouts;
        }
        notifyObservers(WORKOUTS_CHANGE, null);
    }

    public int getMaxWorkoutID() {
        synchronized (this){
            return maxWorkoutID;
        }
    }

    public String[] getWorkoutsString() {
        String[] result = null;
        List<Workout> workouts = getWorkouts();

        if(workouts != null){
            result = new String[workouts.size()];
            int i = 0;
            for(Workout w : workouts){
                result[i++] = w.getName();
            }
        }

        return result;
    }

    /**
     * Sets Exercises of the given workout
     */
    public void setExerisesForWorkout(Workout workout, CopyOnWriteArrayList<Exercise> exercises){
        // Locks on the workout object, not on the model.
        synchronized (workout){
            workout.setExercises(exercises);
        }
    }

    /**
     * Sets workout that is the same for all selected exercises
     * @param workout common workout for all exercises
     */
    public void setSameWorkout(Workout workout) {
        synchronized (this){
            this.sameWorkout = workout;
        }

        notifyObservers(SAME_WORKOUT_CHANGE, null);
    }

    /**
     * Sets routine that is the same for all selected exercises
     * @param routine common routine for all exercises
     */
    public void setSameRoutine(Routine routine) {
        synchronized (this){
            this.sameRoutine = routine;
        }

        notifyObservers(SAME_ROUTINE_CHANGE, null);
    }

    /**
     * Notifies observers with IDs of the given Exercises that are found in the exercise list
     * @param exrs Exercises to be selected
     * @param selected unused flag
     */
    public void setExercisesSelected(Collection<Exercise> exrs, boolean selected) {
        int [] ids = null;

        synchronized (this){
            // The array is sized to the input, so unmatched entries leave trailing zeros. For
            // example, three inputs with one match give [id,0,0].
            ids = new int[exrs.size()];
            int i = 0;
            List<Exercise> currentExercises = getExercises();
            Exercise realItem = null;
            for(Exercise e : exrs){
                realItem = getExerciseByID(e.getId());
                // indexOf(null) returns -1 here because the list holds no nulls, so IDs that were
                // not found are skipped. Throws if exercises is null.
                if(currentExercises.indexOf(realItem)!=-1){
                    ids[i++] = realItem.getId(); //only add if really found
                }
            }
        }

        notifyObservers(SELECTED_EXERCISES_CHANGE, ids);
    }

    /**
     * Finds position of the Routine with the same ID and notifies observers with it
     * @param routine Routine to find with search
     * @param selected unused flag
     */
    public void setRoutineSelected(Routine routine, boolean selected) {
        int selectedRoutinePos = -1;
        synchronized (this){
            // Throws NullPointerException if routines is not set. Observers are notified only when
            // a match is found.
            for(int i=0; i<routines.size(); i++){
                Routine r = routines.get(i);
                if(r.getId() == routine.getId()){
                    selectedRoutinePos = i;
                    break;
                }
            }
        }

        if(selectedRoutinePos != -1){
            notifyObservers(SELECTED_ROUTINE_CHANGE, selectedRoutinePos);
        }
    }

    /**
     * Gets exercise from the List with ID = id
     * @param id exercise ID to find
     * @return Exercise with found ID or {@literal null} when not found
     */
    public Exercise getExerciseByID(int id) {
        synchronized (this){
            List<Exercise> exercises = getExercises();

            if(exercises != null) {
                Exercise finalReference = null;
                for (Exercise e : exercises) {
                    if (e.getId() == id) {
                        finalReference = e;
                        break;
                    }
                }

                return finalReference;
            }else{
                return null;
            }
        }
    }

    /**
     * Similar to getExercisesByID except hits look for Routine
     * @param id Routine ID to find
     * @return Reference to Routine with specified ID or {@literal null}
     */
    public Routine getRoutineByID(int id){
        synchronized (this){
            List<Routine> routines = getRoutines();

            if(routines != null) {
                Routine finalReference = null;
                for (Routine r : routines) {
                    if (r.getId() == id) {
                        finalReference = r;
                        break;
                    }
                }

                return finalReference;
            }else{
                return null;
            }
        }
    }

    /**
     * Sets newly created workout and notifies observers
     * @param workout newly created {@link Workout}
     */
    public void setNewlyCreateWorkout(Workout workout) {
        synchronized (this) {
            createdWorkout = workout;
        }

        notifyObservers(NEWLY_CREATED_WORKOUT_CHANGE, null);
    }

    /**
     * Return reference to workout created or selected
     * @return Reference to created or selected {@link Workout}
     */
    public Workout getCreatedWorkout() {
        synchronized (this){
            return createdWorkout;
        }
    }

    /**
     * Sets Max ID of all Workouts
     * @param maxWorkoutID Max ID of all {@link Workout}'s
     */
    public void setMaxWorkoutID(int maxWorkoutID) {
        synchronized (this){
            this.maxWorkoutID = maxWorkoutID;
        }

        notifyObservers(MAX_WORKOUT_ID_CHANGE, null);
    }

    /**
     * Gets worokut holding the same data in ALL selected Exercises
     * @return Same workout for ALL Selected Exercises
     */
    public Workout getSameWorkout() {
        synchronized (this){
            return sameWorkout;
        }
    }

    /**
     * Indicates that all the data are loaded
     * @return false if some of the data were not loaded properly or haven't yet loaded
     */
    public boolean isStartupDone() {
        synchronized (this){
            return isStartupDone;
        }
    }

    /**
     * Sets whether initial loading is done and notifies observers
     * @param isStartupDone loading without errors is done - initial values are in program.
     */
    public void setStartupDone(boolean isStartupDone) {
        synchronized (this){
            this.isStartupDone = isStartupDone;
        }
        notifyObservers(STARTUP_DONE_CHANGE, null);
    }

    /**
     * Indicates that data view should use sorted by popularity view of data
     * @param sortByPopularity flag indicating usage of Popularity sorting
     */
    public void setSortByPopularity(boolean sortByPopularity){
        synchronized (this){
            this.sortByPopularity = sortByPopularity;
        }
    }

    /**
     * Checks if views should operate using sort by popularity data
     * @return {@literal true} if we want popularity sorted view
     */
    public boolean isSortByPopularity(){
        synchronized (this){
            return sortByPopularity;
        }
    }

    //</editor-fold>

    //<editor-fold desc="Routines related methods">

    /**
     * Gets {@link Routine}'s
     * @return {@link Routine}'s to be processed
     */
    public List<Routine> getRoutines() {
        synchronized (this){
            return routines;
        }
    }

    /**
     * Sets all routines and notifies observers.
     * @param allRoutines list of {@link Routine}'s
     */
    public void setRoutines(List<Routine> allRoutines) {
        synchronized (this){
            routines = allRoutines;
        }
        notifyObservers(ROUTINES_CHANGE, null);
    }

    /**
     * Gets the {@link Routine} that is the same for all selected exercises.
     * @return same {@link Routine} or null if not set
     */
    public Routine getSameRoutine() {
        synchronized (this){
            return sameRoutine;
        }
    }
    //</editor-fold>


    /**
     * Indicates whether there is an unfinished workout.
     * @return true when there are some unfnished workouts
     */
    public boolean isUnfinishedWorkout() {
        synchronized (this){
            return isUnfinishedWorkout;
        }
    }

    /**
     * Sets whether there is an unfinished workout. This function only sets the flag.
     * @param isUnfinishedWorkout flag indicating that there is unfinished workout in provided dataset
     */
    public void setUnfinishedWorkout(boolean isUnfinishedWorkout) {
        synchronized (this){
            this.isUnfinishedWorkout = isUnfinishedWorkout;
        }
    }
    /**
     * Returns IDs of all Exercises of the given Routine
     * @return IDs of all Routine Exercises or null on error
     */
    public int[] getRoutineExerciseIDs(Routine r) {
        // Any failure, such as the routine having no exercise list, is logged and turned into a
        // null result.
        int[] result = null;
        try {
            List<Exercise> exercises = r.getExercises();
            result = new int[exercises.size()];
            int i = 0;
            for (Exercise e : exercises) {
                result[i++] = e.getId();
            }
        }catch (Exception ex){
            Log.e(TAG, "Error getRoutinExerciseIDs", ex);
            result = null;
        }
        return result;
    }

    public List<ExerciseGroup> getExerciseGroups() {
        synchronized (this){
            return exerciseGroups;
        }
    }

    public void setExerciseGroups(List<ExerciseGroup> exerciseGroupList) {
        synchronized (this){
            // The caller's list is kept and the uncategorized group is appended to it, so the
            // caller's list changes. An unmodifiable list would throw here.
            this.exerciseGroups = exerciseGroupList;

            if(this.exerciseGroups == null){
                this.exerciseGroups = new CopyOnWriteArrayList<>();
            }

            //add ungrouped group
            ExerciseGroup uncaterogized = new ExerciseGroup();
            this.exerciseGroups.add(uncaterogized);
        }
    }

    /**
     * Metod to get position of exercise group based on ID of Exercise item within this group
     * @param itemId ID of exercise within group
     * @return Position in of group in collection or -1 if not found
     */
    public int getExerciseGroupPosByExerciseId(int itemId) {
        // This runs without the lock. A null group list or exercise list is caught, logged, and
        // gives -1.
        try {
            for (int i = 0; i < exerciseGroups.size(); i++) {
                ExerciseGroup g = exerciseGroups.get(i);
                List<Exercise> exrs = g.getExercises();
                for (Exercise e : exrs) {
                    if (e.getId() == itemId) {
                        return i;
                    }
                }

            }
        }catch (Exception ex){
            Log.e(TAG, "Error getExerciseGroupPosByExerciseId", ex);
        }

        return -1;
    }
}
