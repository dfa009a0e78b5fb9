/*
 * Serializable holder for a workout's per-exercise special time data, the selected exercise id and
 * a rest time, with lookup by exercise id. A value of -1 for the id or rest time marks it as
 * unset.
 */
package com.galberio.sappasportlog.activities.training;

import java.io.Serializable;
import java.util.ArrayList;

public class WorkoutSpecialData implements Serializable {

    /**
     * A fixed value keeps previously serialized instances readable while the class stays
     * compatible.
     */
    private static final long serialVersionUID = -5309276056969608153L;

    private ArrayList<SpecialTimeDataExercise> specialTimeDataExercises;
    private int selectedExerciseId;
    private long restTime;

    public WorkoutSpecialData() {
        super();

        this.specialTimeDataExercises = new ArrayList<SpecialTimeDataExercise>();
        this.selectedExerciseId = -1;
        this.restTime = -1;
    }

    public ArrayList<SpecialTimeDataExercise> getSpecialTimeDataExercises() {
        return specialTimeDataExercises;
    }

    /**
     * Replaces the default empty list with the caller's list reference.
     */
    public void setSpecialTimeDataExercises(
            ArrayList<SpecialTimeDataExercise> exercisesData) {
        this.specialTimeDataExercises = exercisesData;
    }

    /**
     * Linear scan that returns the first entry with a matching exercise id, or null if none
     * matches.
     */
    public SpecialTimeDataExercise getExerciseDataById(int id) {
        SpecialTimeDataExercise res = null;
        for (SpecialTimeDataExercise sted : getSpecialTimeDataExercises()) {
            if (sted.getExerciseId() == id) {
                res = sted;
                break;
            }
        }
        return res;
    }

    public int getSelectedExerciseId() {
        return selectedExerciseId;
    }

    public void setSelectedExerciseId(int selectedExerciseId) {
        this.selectedExerciseId = selectedExerciseId;
    }

    public long getRestTime() {
        return restTime;
    }

    public void setRestTime(long restTime) {
        this.restTime = restTime;
    }

}
