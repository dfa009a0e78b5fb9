package com.galberio.sappasportlog.models;

import com.galberio.core.models.PropertyObservableImpl;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Model of the exercises screen: the exercise groups, each holding its exercises. State is guarded
 * by this instance's monitor, and observers are notified outside the lock.
 */
public class ExercisesModel extends PropertyObservableImpl {

    /**
     * Exercises and their groups have changed
     */
    public static final int EXERCISES_CHANGE = 1;
    /**
     * Startup data was loaded
     */
    public static final int STARTUP_DONE_CHANGE = 5;

    private List<Exercise> exercises;
    private List<ExerciseGroup> exerciseGroups;
    private boolean isStartupDone;

    /**
     * Instances come from createInstance.
     */
    private ExercisesModel() {

    }

    public static ExercisesModel createInstance() {
        return new ExercisesModel();
    }

    @Override
    public void dispose() {
        synchronized (this) {
            exercises = null;
            exerciseGroups = null;
            super.dispose();
        }
    }

    public List<ExerciseGroup> getExerciseGroups() {
        synchronized (this) {
            return exerciseGroups;
        }
    }

    /**
     * Keeps the given list and appends the uncategorized group (id 0) to it. Must be called before
     * setExercises.
     */
    public void setExerciseGroups(List<ExerciseGroup> exerciseGroupList) {
        synchronized (this) {
            this.exerciseGroups = withUncategorized(exerciseGroupList);
        }
    }

    /**
     * The given list (a new one for null) with the uncategorized group (id 0) appended.
     */
    static List<ExerciseGroup> withUncategorized(List<ExerciseGroup> exerciseGroupList) {
        List<ExerciseGroup> groups = exerciseGroupList;
        if (groups == null) {
            // CopyOnWriteArrayList iterators never throw ConcurrentModificationException, so views
            // can iterate while the list changes.
            groups = new CopyOnWriteArrayList<>();
        }

        //add ungrouped group
        ExerciseGroup uncategorized = new ExerciseGroup();
        groups.add(uncategorized);
        return groups;
    }

    /**
     * Puts every exercise into its group (exercises without a known group go to the group with
     * id 0) and keeps only the groups that have exercises.
     */
    public void setExercises(List<Exercise> newExercises) {
        synchronized (this) {
            // The list is kept by reference; deleteExercise removes from this same list.
            exercises = newExercises;

            if (exercises != null && exerciseGroups != null) {
                exerciseGroups = groupExercises(exerciseGroups, exercises);
            }
        }

        notifyObservers(EXERCISES_CHANGE, null);
    }

    /**
     * Puts every exercise into its group (exercises without a known group go to the group with
     * id 0, which the groups must hold) and returns the groups that have exercises.
     */
    static List<ExerciseGroup> groupExercises(List<ExerciseGroup> groups, List<Exercise> exercises) {
        Map<Integer, List<Exercise>> groupsMap = new HashMap<>();

        for (ExerciseGroup g : groups) {
            // Each group gets a fresh list, so exercises from an earlier call are dropped. Groups
            // sharing an id share one list.
            groupsMap.put(g.getId(), new ArrayList<Exercise>());
        }

        for (Exercise e : exercises) {
            List<Exercise> arr = null;
            if (e.getGroup() != null) {
                arr = groupsMap.get(e.getGroup().getId());
            }
            if (arr == null) {
                // Example: an exercise whose group 12 is not in the list goes to group 0. A group
                // missing from the list is treated like no group.
                arr = groupsMap.get(0);
            }

            arr.add(e);
        }

        List<ExerciseGroup> newGroups = new ArrayList<>();

        for (ExerciseGroup g : groups) {
            List<Exercise> exercisesList = groupsMap.get(g.getId());
            // Every group is reset, so a group left out of the result holds an empty list.
            g.setExercises(new CopyOnWriteArrayList<Exercise>(exercisesList));
            // Example: groups A with 2 exercises, B with none and uncategorized with 1 give [A,
            // uncategorized].
            if (exercisesList.size() > 0) {
                newGroups.add(g);
            }
        }

        // A new list is returned, so later changes to the given list do not reach the model.
        return new CopyOnWriteArrayList<>(newGroups);
    }

    /**
     * @return the group with this id or {@literal null} if not found
     */
    public ExerciseGroup getExerciseGroupById(int id) {
        synchronized (this) {
            if (exerciseGroups != null) {
                for (ExerciseGroup exerciseGroup : exerciseGroups) {
                    if (exerciseGroup.getId() == id) {
                        return exerciseGroup;
                    }
                }
            }

            return null;
        }
    }

    /**
     * @return the exercise with this id or {@literal null} if not found
     */
    public Exercise getExerciseByID(int id) {
        synchronized (this) {
            if (exercises != null) {
                for (Exercise e : exercises) {
                    if (e.getId() == id) {
                        return e;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Takes the exercise out of the model and marks it deleted, which is what the helper's
     * deleteExercise stores.
     * @return the removed exercise or {@literal null} if the id is unknown
     */
    public Exercise deleteExercise(int id) {
        synchronized (this) {
            // The monitor is reentrant, so the nested synchronized getter does not block.
            Exercise exercise = getExerciseByID(id);
            if (exercise != null) {
                exercise.setDeleted(true);
                // The exercise stays in its group's list until setExercises regroups.
                exercises.remove(exercise);
            }
            return exercise;
        }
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
        // Notified outside the lock, so an observer can read the model right away.
        notifyObservers(STARTUP_DONE_CHANGE, null);
    }
}
