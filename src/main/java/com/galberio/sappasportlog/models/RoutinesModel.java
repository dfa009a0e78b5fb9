/*
 * Keeps the list of routines and a startup flag, calling notifyObservers with a change code after
 * each setter. It also derives data from that list: lookup by id, the exercise ids of a routine,
 * and whether any routine has been performed.
 */
package com.galberio.sappasportlog.models;

import android.util.Log;

import com.galberio.core.models.PropertyObservableImpl;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.Routine;

import java.util.List;

public class RoutinesModel extends PropertyObservableImpl {
    private static final String TAG = RoutinesModel.class.getSimpleName();
    public static final int STARTUP_DONE_CHANGE = 1;
    public static final int ROUTINES_CHANGE = 2;
    private boolean  isStartupDone;
    private List<Routine> routines;

    @Override
    public void dispose() {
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
        notifyObservers(STARTUP_DONE_CHANGE, null);
    }

    /**
     * Linear search returning the first routine with the id, or null. If setRoutines was never
     * called, the list is null and the loop throws uncaught.
     */
    public Routine getRoutineById(int id) {

        for(Routine r : this.getRoutines()) {
            if (r.getId() == id) {
                return r;
            }
        }
        return null;
    }

    public List<Routine> getRoutines() {
        synchronized (this) {
            return routines;
        }
    }

    public void setRoutines(List<Routine> routines) {

        synchronized (this) {
            this.routines = routines;
        }

        notifyObservers(ROUTINES_CHANGE, null);
    }

    // Get exercise IDs from Routine
    public int[] getRoutineExerciseIDs(Routine routine) {

        try {

            List<Exercise> sessionExercises = routine.getExercises();
            int[] sessionExercisesIDs = new int[sessionExercises.size()];

            int i = 0;
            for (Exercise e : sessionExercises) {
                sessionExercisesIDs[i++] = e.getId();
            }

            return sessionExercisesIDs;

        } catch (Exception ex) {
            Log.e(TAG, "Error getRoutinExerciseIDs", ex);
        }

        return null;
    }

    /**
     * True as soon as one routine has a total above zero. A null or empty list gives false.
     */
    public synchronized boolean hasAtLeastOneRoutinePerformed() {
        if (routines != null) {
            for (Routine r : routines) {
                if (r.getTotal() > 0) {
                    return true;
                }
            }
        }

        return false;
    }
}
