package com.galberio.sappasportlog.models;

import android.util.Log;

import com.galberio.core.models.PropertyObservableImpl;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.Routine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Model class for storing temporary data when creating rotuines. Countains all exercises and max Routine ID,
 * Routine that's being created, exercises for this Routine.
 */
public class NewRoutineModel extends PropertyObservableImpl {
    /**
     * Model for creating or editing a routine. The added and non-added lists together partition
     * the exercises by ID and are rebuilt whenever either side changes.
     */
    private static final String TAG = NewRoutineModel.class.getSimpleName();
    /**
     * Fired when startup loading is done either by success or failure.
     */
    public static final int STARTUP_DONE = 1;
    /**
     * Fired when the editable Routine is changed.
     */
    public static final int EDITABLE_ROUTINE_CHANGE = 3;
    /**
     * Fired when max ID for Routine changes.
     */
    public static final int MAX_ROUTINE_ID_CHANGE = 4;
    /**
     * Fired when list of exercises added to Routine is changed.
     */
    public static final int ADDED_EXERCISE_CHANGE = 5;
    /**
     * Fired when exercises are marked as supersets in Routine.
     */
    public static final int EXERCISE_SUPERSET_CHANGE = 6;

    private List<Exercise> exercises;
    private List<Exercise> nonAddedExercises;
    private List<Exercise> addedExercises;
    private boolean isStartupDone;
    private Routine editableRoutine;
    private int maxRoutinID;
    private boolean isEditMode;
    private boolean sortByPopularity;

    public NewRoutineModel(){
        // This starts as an empty list, so adding and looking up by ID work before any routine is
        // set. dispose sets it to null.
        addedExercises = new CopyOnWriteArrayList<>();
    }

    @Override
    public void dispose(){
        synchronized (this){
            exercises = null;
            editableRoutine = null;
            addedExercises = null;
            // nonAddedExercises is not cleared here and keeps its last list.
            super.dispose();
        }
    }

    /**
     * Indicates that all the startup was done.
     * @return true when all necessary data is loaded for the views to operate
     */
    public boolean isStartupDone(){
        synchronized (this){
            return isStartupDone;
        }
    }

    public void setSortByPopularity(boolean sortByPopularity){
        synchronized (this){
            this.sortByPopularity = sortByPopularity;
        }
    }

    public boolean isSortByPopularity(){
        synchronized (this){
            return sortByPopularity;
        }
    }

    /**
     * Set all startup is loaded.
     * @param startupDone false if there were problem with loading startup data and true info when executed correctly
     */
    public void setStartupDone(boolean startupDone) {
        synchronized (this){
            this.isStartupDone = startupDone;
        }
        notifyObservers(STARTUP_DONE, null);
    }

    /**
     * Set the List of all {@link Exercise}'s available.
     * @param newExercises all possibly available {@link Exercise}'s, regardless if selected or not
     */
    public void setExercises(List<Exercise> newExercises) {
        synchronized (this){
            // When both the old and the new list exist, the superset flag of each matching old
            // exercise is copied onto the new instance. The first load takes the list as given.
            if(exercises != null && newExercises != null) {
                List<Exercise> tmpList = new ArrayList<>();
                for(Exercise newEx : newExercises){
                    // keep the superset flag of the previous instance with the same ID
                    Exercise oldEx = getExerciseByID(newEx.getId());
                    if(oldEx != null){
                        newEx.setSuperSet(oldEx.isSuperSet());
                    }
                    tmpList.add(newEx);
                }

                this.exercises = new CopyOnWriteArrayList<Exercise>(tmpList);
            }else {
                this.exercises = newExercises;
            }

            // Non-added is rebuilt before added is remapped. Both match by ID, so the split stays
            // consistent even though added still holds the old instances at this point.
            updateNonAddedExericises();
            updateAddedExercises();
        }
        // The added list may have changed instances or shrunk, so observers are always told.
        notifyObservers(ADDED_EXERCISE_CHANGE, null); //because update on added exercises
    }

    /**
     * Method to ensure it reimports all the added exercises after changing Exercises
     */
    private void updateAddedExercises(){
        synchronized (this) {
            List<Exercise> added = new ArrayList<>();
            if (exercises != null) {
                // This throws NullPointerException after dispose, when addedExercises is null.
                for(Exercise e : this.addedExercises){
                    Exercise addedExercise = getExerciseByID(e.getId());
                    if(addedExercise != null){
                        added.add(addedExercise);
                    }
                }
            }
            this.addedExercises = new CopyOnWriteArrayList<>(added);
        }
    }

    /**
     * Method to ensure that non added exercises are actually not added.
     */
    private void updateNonAddedExericises() {
        synchronized (this) {
            List<Exercise> nonAddedExercises = new ArrayList<>();
            if (exercises != null) {
                for (Exercise exercise : this.exercises) {
                    Exercise addedExercise = getAddedExerciseByID(exercise.getId());
                    if(addedExercise == null){
                        nonAddedExercises.add(exercise);
                    }
                }
            }
            this.nonAddedExercises = new CopyOnWriteArrayList<>(nonAddedExercises);
        }
    }

    /**
     * Gets all the {@link Exercise}'s reguardless if added to Routine or not.
     * @return List of all available {@link Exercise}'s
     */
    public List<Exercise> getExercises() {
        synchronized (this){
            return exercises;
        }
    }

    /**
     * Get all Exercises that was added to currently created or edited Routine.
     * @return List of added {@link Exercise}'s to routine. Can be empty (when none selected) or null after disposal.
     */
    public List<Exercise> getAddedExercises() {
        synchronized (this){
            return addedExercises;
        }
    }

    /**
     * Gets {@link Exercise}'s that were not yet added to Routine being edited or created.
     * @return List of {@link Exercise}'s that are not added. Can be empty if no exercises are unadded
     */
    public List<Exercise> getNonAddedExercises() {
        synchronized (this){
            return nonAddedExercises;
        }
    }

    /**
     * Removes all {@link Exercise}'s from added ones based on the IDs provided.
     * @param exerciseIDs All IDs to be removed from {@link Routine}
     */
    public void removeExerciseIDs(int[] exerciseIDs) {
        boolean fireEvent = false;
        synchronized (this) {
            if(addedExercises != null) {
                // Each ID removes at most one entry, the first with that ID. Unknown IDs are
                // ignored.
                for(int id : exerciseIDs){
                    Exercise exercise = getAddedExerciseByID(id);
                    if(exercise != null){
                        // CopyOnWriteArrayList allows removal while other threads iterate over
                        // older snapshots.
                        addedExercises.remove(exercise);
                        fireEvent = true;
                    }
                }
            }
            if(fireEvent){
                // Non-added is refreshed only when something was actually removed.
                updateNonAddedExericises();
            }
        }
        if(fireEvent) {
            notifyObservers(ADDED_EXERCISE_CHANGE, null);
        }
    }

    /**
     * Method to add exercises to editable or crated Routine
     * @param exerciseIDs IDs of {@link Exercise} to be added to {@link Routine}
     */
    public void addExerciseIDs(int[] exerciseIDs) {
        boolean fireEvent = false;
        synchronized(this) {
            if(addedExercises != null) {
                for (int id : exerciseIDs) {
                    // The exercise must exist in exercises, and its ID must not already be added.
                    // This keeps the added IDs unique.
                    Exercise exercise = getExerciseByID(id);
                    Exercise addedExercise = getAddedExerciseByID(id);
                    if(addedExercise == null){//only add data if not added yet
                        if(exercise != null){ //if exercise exist absolutely
                            fireEvent = true;
                            addedExercises.add(exercise);
                        }
                    }
                }
            }
            if(fireEvent){
                updateNonAddedExericises();
            }
        }
        if(fireEvent) {
            notifyObservers(ADDED_EXERCISE_CHANGE, null);
        }
    }

    /**
     * Loop through all exercises searching for the one with specified ID
     * @param id id searched
     * @return reference to {@link Exercise} with id specified or null if not found - that means there is no exercise with specified ID
     */
    public Exercise getExerciseByID(int id) {
        // Throws NullPointerException if exercises was never set.
        synchronized (this) {
            Exercise helperExercise = null;
            for(Exercise exercise : getExercises()) {
                if (id == exercise.getId()) {
                    helperExercise = exercise;
                    break;
                }
            }
            return helperExercise;
        }
    }


    /**
     * Loop through all added exercises searching for the one with specified ID
     * @param id id searched
     * @return reference to {@link Exercise} with id specified or null if not found - that means there is no exercise with specified ID
     */
    public Exercise getAddedExerciseByID(int id){
        synchronized (this) {
            Exercise helperExercise = null;
            // Throws NullPointerException after dispose, when addedExercises is null.
            for (Exercise exercise : addedExercises) {
                if (id == exercise.getId()) {
                    helperExercise = exercise;
                    break;
                }
            }
            return helperExercise;
        }
    }

    /**
     * Sets editable or created {@link Routine} for modyfying by user.
     * @param routine Routine to be setup as currently editable.
     * @param routineExercises Exercises of the Routine, set as added exercises
     */
    public void setEditableRoutine(Routine routine, List<Exercise> routineExercises) {
        synchronized (this){
            this.editableRoutine = routine;
            // Copies the given list, so later changes to the caller's list do not affect this
            // model. A null list throws.
            this.addedExercises = new CopyOnWriteArrayList<Exercise>(routineExercises);
            for(int i=0; i<addedExercises.size(); i++){
                Exercise e = addedExercises.get(i);
                // Puts each routine exercise instance into the exercises list in place of the
                // entry with the same ID. This way both lists share instances and the routine's
                // superset flags are kept.
                replaceExerciseWith(e);
            }

            updateNonAddedExericises();
            // Runs after non-added so that added entries with IDs missing from exercises are
            // dropped.
            updateAddedExercises();
        }
        // Two events are sent: the added-list change first, then the routine change.
        notifyObservers(ADDED_EXERCISE_CHANGE, null);
        notifyObservers(EDITABLE_ROUTINE_CHANGE, null);

    }

    /**
     * Replaces the {@link Exercise} with the same ID in the exercise list ... NOT updating/changing values in database!
     * @param exercise new {@link Exercise} for swaping into
     * @return true when exercise was swaped, false otherwise
     */
    private synchronized boolean replaceExerciseWith(Exercise exercise) {
        // This works on a copy and publishes a fresh CopyOnWriteArrayList, so readers holding the
        // old list never see a half-finished swap. Throws if exercises is null.
        List<Exercise> tmpExercises = new ArrayList<>(exercises);
        for(int i=0; i<tmpExercises.size(); i++){
            Exercise e = tmpExercises.get(i);
            if(e.getId() == exercise.getId()){
                // Remove then insert at the same index keeps the position, for example [a,b,c]
                // with a new b gives [a,newB,c].
                tmpExercises.remove(i);
                tmpExercises.add(i, exercise);

                this.exercises = new CopyOnWriteArrayList<Exercise>(tmpExercises);

                return true;
            }
        }


        return false;
    }

    /**
     * Updates max Routine ID and notifies observers
     * @param id max Routine ID
     */
    public void setMaxRoutineID(int id) {
        synchronized (this) {
            this.maxRoutinID = id;
        }

        notifyObservers(MAX_ROUTINE_ID_CHANGE, null);
    }

    /**
     * Gets Max used ID of Routine
     * @return max Routine ID
     */
    public int getMaxRoutinID() {
        synchronized (this) {
            return maxRoutinID;
        }
    }

    /**
     * Gets Routine instance with values currently being set up by user
     * @return Reference to Routine being currently created or null where before first use
     */
    public Routine getEditableRoutine() {
        synchronized (this){
            return editableRoutine;
        }
    }

    /**
     * Moves an added exercise from one position to another, not affecting actual values in DB rotuine
     * @param from Index of item that should be moved
     * @param to Index the item should be moved to
     */
    public void swapActiveExercises(int from, int to) {
        // Bad indices are caught and logged rather than thrown. No observers are notified after a
        // move.
        try {
            synchronized (this) {
                if(addedExercises != null) {
                    Exercise temp = addedExercises.get(from);
                    // Removing first shifts the later items, so 'to' refers to positions after
                    // removal. For example, [a,b,c] moved from 0 to 2 gives [b,c,a].
                    addedExercises.remove(from);
                    addedExercises.add(to, temp);
                    Log.d(TAG, "Inserting " + temp.getName());
                }
            }
        }catch (Exception ex){
            Log.e(TAG, "Error swapActiveExercises", ex);
        }
    }

    /**
     * Method to get all names of Non ADDED Exercises
     * @return Array with Exercise Names or null if not set
     */
    public String[] getNonAddedExercisesStings(){
        synchronized (this) {
            String[] result = null;
            if(nonAddedExercises != null){
                result = new String[nonAddedExercises.size()];
                int i=0;
                for(Exercise e : nonAddedExercises){
                    result[i++] = e.getName();
                }
            }
            return result;
        }
    }

    /**
     * Indicates whether an existing {@link Routine} is edited instead of creating completly new one.
     * @return flag indicating that editing {@link Routine} instead of creating completly new one.
     */
    public boolean isEditMode() {
        synchronized (this){
            return isEditMode;
        }
    }

    /**
     * Sets whether an existing {@link Routine} is edited.
     * @param editMode flag indicating that editing {@link Routine} instead of creating completly new one.
     */
    public void setEditMode(boolean editMode) {
        synchronized (this){
            this.isEditMode = editMode;
        }
    }

    /**
     * Getter method to access IDs of all {@link Exercise} addded for this {@link Routine}
     * @return The List of {@link Exercise} ID's of added {@link Exercise}'s for this {@link Routine}
     */
    public List<Integer> getAddedExerciseIDs() {
        synchronized (this){
            // Throws NullPointerException after dispose, when the added list is null.
            List<Exercise> list = getAddedExercises();
            List<Integer> ids = new ArrayList<>();

            for(Exercise e : list){
                ids.add(e.getId());
            }

            return ids;
        }
    }

    /**
     * Setter method to set added {@link Exercise}'s for this {@link Routine} from their IDs
     * @param addedExerciseIDs List of {@link Integer} IDs of {@link Exercise}'s to be set as added. Can be null.
     */
    public void setAddedExerciseIDs(List<Integer> addedExerciseIDs) {
        boolean fireEvent = false;
        synchronized (this){

            if(addedExerciseIDs != null){
                List<Exercise> arrayList = new ArrayList<>();
                // Unknown IDs are skipped. Duplicate IDs are not filtered out here, unlike in
                // addExerciseIDs.
                for(Integer id : addedExerciseIDs){
                    Exercise exercise = getExerciseByID(id);
                    if(exercise != null){
                        arrayList.add(exercise);
                    }
                }
                this.addedExercises = new CopyOnWriteArrayList<Exercise>(arrayList);

                updateNonAddedExericises();
                fireEvent = true;
            }
        }
        if(fireEvent) {
            notifyObservers(ADDED_EXERCISE_CHANGE, null);
        }
    }

    /**
     * Sets Exercise at position specified as superset.
     * @param position of Exercise on {@link Exercise} added list {@link NewRoutineModel#getAddedExercises()}
     * @param setAsSuperset flag indicating that this Exercise is superset by another one
     */
    public void changeExercisesSuperset(int position, boolean setAsSuperset){
        Log.d(TAG, "changeExercisesSuperset (position = " + position + ", setAsSuperset = " + setAsSuperset + ")");
        synchronized (this){
            // get() throws for an out-of-range position, so the null check only catches a null
            // element.
            Exercise exercise = this.addedExercises.get(position);
            if (exercise == null) return;

            // This changes the shared Exercise instance, which is the same object as in exercises,
            // so the flag survives setExercises.
            exercise.setSuperSet(setAsSuperset);
        }

        notifyObservers(EXERCISE_SUPERSET_CHANGE, null);
    }
}
