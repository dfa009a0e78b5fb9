/*
 * Holds the catalog data a statistics screen chooses from: all exercises, all body measures and
 * all measure units, plus the current selections of exercises and body measures. Selections go in
 * as arrays of IDs, are resolved against the full lists and stored as copy-on-write lists of the
 * same element objects, and come back out as ID arrays or, for body measures, as positions in the
 * full list. The full lists must therefore be set before the matching update call, and measure
 * units before updateExerciseMeasures. Fields are read and written under the model's monitor,
 * while each exercise's measure list is guarded by that exercise's own monitor; observers hear
 * only of startup completion and new body measures.
 */
package com.galberio.sappasportlog.models;

import android.util.Log;

import com.galberio.core.models.PropertyObservableImpl;
import com.galberio.sappasportlog.persistence.entities.BodyMeasure;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseMeasureJoin;
import com.galberio.sappasportlog.persistence.entities.ExerciseSet;
import com.galberio.sappasportlog.persistence.entities.MeasureUnit;
import com.galberio.sappasportlog.utils.ErrorUtil;
import com.galberio.sappasportlog.views.utils.ExerciseSetsComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatsModel extends PropertyObservableImpl {
    private static final String TAG = StatsModel.class.getSimpleName();
    /**
     * Full lists against which selections are resolved; the selected lists hold these same element
     * objects, not copies.
     */
    private List<BodyMeasure> bodyMeasures;
    private List<Exercise> exercises;
    private boolean isStartupDone;
    private List<Exercise> selectedExercises;
    private List<MeasureUnit> measureUnits;
    private List<BodyMeasure> selectedBodyMeasures;

    /**
     * Change codes handed to notifyObservers so observers can tell which property changed.
     */
    public static final int STARTUP_DONE_CHANGE = 1;
    public static final int EXERCISES_CHANGE = 2;
    public static final int BODY_MEASURES_CHANGE = 7;

    @Override
    public void dispose() {
        // Drops every reference under the lock, so a concurrent getter sees either the old lists
        // or null, and calls the base dispose while still holding it.
        synchronized (this) {
            selectedBodyMeasures = null;
            measureUnits = null;
            selectedExercises = null;
            exercises = null;
            bodyMeasures = null;
            super.dispose();
        }
    }

    public static StatsModel createModel() {
        return new StatsModel();
    }

    public boolean isStartupDone() {
        synchronized (this) {
            return isStartupDone;
        }
    }

    public void setStartupDone(boolean startupDone) {
        synchronized (this) {
            isStartupDone = startupDone;
        }
        // The lock is released before notifying, so other threads are not blocked while observers
        // run.
        notifyObservers(STARTUP_DONE_CHANGE, null);
    }

    /**
     * Replaces the list without notifying observers; an earlier selection still points at the old
     * exercise objects until updateSelectedExercises runs again.
     */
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
     * Linear scan returning the first exercise with the ID, or null; setExercises must have been
     * called with a list, since a null list makes the iterator call throw.
     */
    public Exercise getExerciseByID(int id) {
        Exercise e;
        List<Exercise> exercises = getExercises();
        Iterator<Exercise> iterator = exercises.iterator();
        while (iterator.hasNext()) {
            e = iterator.next();
            if (e.getId() == id) {
                return e;
            }
        }
        return null;
    }

    /**
     * Searches only the given exercise's own measure units, not the model-wide list; returns null
     * when no unit has the ID.
     */
    public MeasureUnit getExerciseMeasureByID(Exercise e, int id) {
        MeasureUnit m;
        List<MeasureUnit> mea = e.getMeasureUnits();
        Iterator<MeasureUnit> it = mea.iterator();
        while(it.hasNext()) {
            m = it.next();
            if (m.getId() == id) {
                return m;
            }
        }
        return null;
    }

    /**
     * Copies into a new list before sorting, so the caller's collection keeps its order; the
     * result is copy-on-write, so it can be iterated while another thread modifies it.
     */
    protected Collection<ExerciseSet> sortSets(Collection<ExerciseSet> set) {
        List<ExerciseSet> sortedSets = new ArrayList<ExerciseSet>(set);
        //sort the sets
        Collections.sort(sortedSets, new ExerciseSetsComparator());
        return new CopyOnWriteArrayList<ExerciseSet>(sortedSets);
    }

    public void setExerciseMeasures(Exercise ex, List<MeasureUnit> measureUnits) {
        // Locks on the exercise rather than the model, the same monitor updateExerciseMeasures
        // uses, so the two don't interleave on one exercise.
        synchronized (ex) {
            ex.setMeasureUnits(measureUnits);
        }
    }

    public void setMeasureUnits(List<MeasureUnit> measureUnits) {
        synchronized (this) {
            this.measureUnits = measureUnits;
        }
    }

    public List<MeasureUnit> getMeasureUnits() {
        synchronized (this) {
            return measureUnits;
        }
    }

    /**
     * Rebuilds the exercise's measure list from the join rows, substituting the model-wide
     * MeasureUnit instances by ID; order follows the join rows, and an ID absent from the known
     * units gives a null entry. If the units were never set, the exception is logged and the
     * exercise keeps its old list.
     */
    public void updateExerciseMeasures(Exercise ex, List<ExerciseMeasureJoin> emeJoin) {
        try {
            synchronized (ex) {
                //replaces the exercise measures with the known measure units
                List<MeasureUnit> muTmp = new ArrayList<MeasureUnit>();
                for (ExerciseMeasureJoin emj : emeJoin) {
                    MeasureUnit mu = getMeasureByID(emj.getMeasure().getId());
                    muTmp.add(mu);
                }
                ex.setMeasureUnits(new CopyOnWriteArrayList<MeasureUnit>(muTmp));
            }
        }catch (Exception e) {
            Log.e(TAG, "Error updating exercise measures " + ex, e);
        }
    }

    /**
     * Requires setMeasureUnits to have been called; a null list throws here, which
     * updateExerciseMeasures catches.
     */
    private MeasureUnit getMeasureByID(int measureId) {
        List<MeasureUnit> measureUnits = getMeasureUnits();
        for (MeasureUnit mu : measureUnits) {
            if (mu.getId() == measureId) {
                return mu;
            }
        }
        return null;
    }

    /**
     * Resolves IDs in the given order and skips unknown ones: IDs {5, 2, 9} with only measures 2
     * and 5 loaded give [measure 5, measure 2]. With no body measures loaded the selection becomes
     * null rather than empty.
     */
    public void updateSelectedBodyMeasures(int[] selectedBodyMeasuresIDs) {
        try {
            synchronized (this) {

                List<BodyMeasure> exList = getBodyMeasures();
                if (exList == null) {
                    this.selectedBodyMeasures = null;
                } else {
                    List<BodyMeasure> exercisesList = new ArrayList<BodyMeasure>();

                    for (int ID : selectedBodyMeasuresIDs) {
                        Log.d(TAG, "Selected body measurements = " + ID);
                        BodyMeasure foundMeasure = getBodyMeasureByID(ID);
                        if (foundMeasure != null) {
                            exercisesList.add(foundMeasure);
                        }
                    }
                    this.selectedBodyMeasures = new CopyOnWriteArrayList<BodyMeasure>(exercisesList);
                }
            }
        }catch (Exception e) {
            Log.e(TAG, "Error updating selected body measurements " + selectedBodyMeasuresIDs, e);
        }
    }

    /**
     * bodyMeasures must be non-null here; updateSelectedBodyMeasures checks this before calling.
     */
    private BodyMeasure getBodyMeasureByID(int ID) {
        synchronized (this) {
            Iterator<BodyMeasure> it = bodyMeasures.iterator();
            BodyMeasure bm;
            while (it.hasNext()) {
                bm = it.next();
                if (bm.getId() == ID) {
                    return bm;
                }
            }
            return null;
        }
    }

    /**
     * Same resolution as updateSelectedBodyMeasures, but over exercises; a null exercise list
     * clears the selection to null.
     */
    public void updateSelectedExercises(int[] selectedExercisesIDs) {
        try {
            synchronized (this) {

                List<Exercise> exList = getExercises();
                if (exList == null) {
                    this.selectedExercises = null;
                } else {
                    List<Exercise> exercisesList = new ArrayList<Exercise>();
                    for (Integer ID : selectedExercisesIDs) {
                        Log.d(TAG, "Selected exercise = " + ID);
                        Exercise foundEx = getExerciseByID(ID);
                        if (foundEx != null) {
                            exercisesList.add(foundEx);
                        }
                    }
                    this.selectedExercises = new CopyOnWriteArrayList<Exercise>(exercisesList);
                }
            }
        }catch (Exception e) {
            Log.e(TAG, "Error updating selected exercises " + selectedExercisesIDs, e);
        }
    }

    public List<Exercise> getSelectedExercises() {
        synchronized (this) {
            return selectedExercises;
        }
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
     * Maps the selection back to IDs in selection order, e.g. selected exercises with IDs 4 and 9
     * give [4, 9]; a null selection or any failure gives an empty array, never null.
     */
    public synchronized int[] getSelectedExerciseIds() {
        int[] listIDs;
        try {
            List<Exercise> exrs = getSelectedExercises();

            if (exrs == null) {
                listIDs = new int[0];
            } else {
                listIDs = new int[exrs.size()];
                int i = 0;
                for (Exercise e : exrs) {
                    listIDs[i++] = e.getId();
                }
            }
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getSelectedExerciseIds", e);
            listIDs = new int[0];
        }
        return listIDs;
    }

    /**
     * Body-measure counterpart of getSelectedExerciseIds, with the same empty-array fallback.
     */
    public synchronized int[] getSelectedBodyMeasureIds() {
        int[] listIDs;
        try {
            List<BodyMeasure> bMeasures = getSelectedBodyMeasures();
            if (bMeasures == null) {
                listIDs = new int[0];
            } else {
                listIDs = new int[bMeasures.size()];
                int i = 0;
                for (BodyMeasure bm : bMeasures) {
                    listIDs[i++] = bm.getId();
                }
            }
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getSelectedBodyMeasureIds", e);
            listIDs = new int[0];
        }
        return listIDs;
    }

    /**
     * Returns indexes into the full body-measure list rather than IDs, ordered by that list: full
     * list [A, B, C, D] with selection [D, B] gives [1, 3]. Membership uses indexOf, so it depends
     * on BodyMeasure equality, and the cost grows with the product of both list sizes.
     */
    public synchronized int[] getSelectedBodyMeasuresPos() {
        int[] listIDs;
        try {
            List<BodyMeasure> bMeasures = getSelectedBodyMeasures();
            if (bMeasures == null) {
                listIDs = new int[0];
            } else {
                ArrayList<Integer> tmpList = new ArrayList<Integer>();

                List<BodyMeasure> allMeasures = getBodyMeasures();
                if (allMeasures == null) {
                    listIDs = new int[0];
                } else {
                    for (int i=0; i< allMeasures.size(); i++) {
                        BodyMeasure bm = allMeasures.get(i);
                        if (bMeasures.indexOf(bm) > -1){
                            tmpList.add(i);
                        }
                    }
                    listIDs = new int[tmpList.size()];
                    int i = 0;
                    for (int measurePos : tmpList) {
                        listIDs[i++] = measurePos;
                    }
                }
            }
        } catch (Exception e) {
            ErrorUtil.handleSilentException(e);
            Log.e(TAG, "Error getSelectedBodyMeasuresPos", e);
            listIDs = new int[0];
        }

        return listIDs;
    }
}
