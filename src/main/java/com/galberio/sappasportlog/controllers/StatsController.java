/*
 * Keeps a StatsModel in step with events from the stats view. handleMessage routes three event
 * codes. Startup loads every exercise, measure unit and body measure from the database on a posted
 * runnable and then applies the initial selections, while the two select events update the
 * selection directly on the calling thread. handleMessage, dispose and the posted startup work all
 * lock on the controller, so a selection change cannot interleave with the startup load. Return
 * code 0 means success or an unknown event; 1 means a selection update threw.
 */
package com.galberio.sappasportlog.controllers;

import android.util.Log;

import com.galberio.core.controllers.AsyncController;
import com.galberio.sappasportlog.models.StatsModel;
import com.galberio.sappasportlog.persistence.DatabaseHelper;
import com.galberio.sappasportlog.persistence.DatabaseManager;
import com.galberio.sappasportlog.persistence.entities.BodyMeasure;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.MeasureUnit;
import com.galberio.sappasportlog.utils.ErrorUtil;

import java.util.List;
import java.util.Map;

/**
 * Controller/Usecase of stats view
 */
public class StatsController extends AsyncController {

    private static final String TAG = StatsController.class.getSimpleName();

    /**
     * Created once in the constructor and shared by the handlers and the posted startup runnable;
     * getModel exposes it to the view.
     */
    private final StatsModel model;

    /**
     * Public event codes for handleMessage; StatsGraphController numbers its own events
     * differently, where 1 means dispose.
     */
    public static final int STARTUP= 1;
    public static final int SELECT_EXERCISE= 2;
    public static final int SELECT_BODYMEASURE= 3;

    public StatsController() {
        Log.d(TAG, "StatsController");
        this.model = StatsModel.createModel();
    }

    @Override
    public synchronized int handleMessage(int controllerEvent, Object eventData) {

        // Stays 0 when the event code matches no case, so unknown events are ignored without an
        // error code.
        int ret = 0;

        switch (controllerEvent) {
            case STARTUP:
                return onStartup(eventData);
            case SELECT_EXERCISE:
                return onSelectExercise(eventData);
            case SELECT_BODYMEASURE:
                return onSelectBodyMeasures(eventData);

        }

        return ret;
    }

    private int onSelectBodyMeasures(Object eventData) {
        int ret = 0;

        // The payload must be a Map keyed by strings; the casts run before the try, so a payload
        // of another type throws out of handleMessage instead of producing return code 1.
        @SuppressWarnings("unchecked") Map<String, Object> eventMap = (Map<String, Object>) eventData;
        int[] bodyMeasureIDs = (int[]) eventMap.get("bodyMeasureIDs");


        try {
            // A missing bodyMeasureIDs entry leaves the current selection unchanged and still
            // returns 0.
            if (bodyMeasureIDs != null) {
                updateSelectedBodyMeasures(bodyMeasureIDs);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error run", e);
            // The failure is logged and passed to ErrorUtil rather than rethrown; the caller
            // learns of it only through return code 1.
            ErrorUtil.handleSilentException(e);
            ret = 1;
        }
        return ret;
    }

    /**
     * Update view model
     *
     * @param eventData MessageEvent data
     * @return Return code
     */
    private int onSelectExercise(Object eventData) {
        int ret = 0;

        @SuppressWarnings("unchecked") Map<String, Object> eventMap = (Map<String, Object>) eventData;
        // Same contract as the body-measure handler: it reads exerciseIDs, updates the model on
        // the calling thread, and returns 1 only if that update throws.
        int[] exerciseIDs = (int[]) eventMap.get("exerciseIDs");

        try {
            if (exerciseIDs != null) {
                updateSelectedExercises(exerciseIDs);
            }

        } catch (Exception e) {
            Log.e(TAG, "Error run", e);
            ErrorUtil.handleSilentException(e);
            ret = 1;
        }
        return ret;
    }

    private void updateSelectedExercises(int[] exerciseIDs) {
        this.model.updateSelectedExercises(exerciseIDs);
    }

    private void updateSelectedBodyMeasures(int[] bodyMeasuresIDs) {
        this.model.updateSelectedBodyMeasures(bodyMeasuresIDs);
    }

    private int onStartup(Object eventData) {
        int ret = 0;

        // Only the IDs are read here; the database reads happen later in the posted runnable, so
        // this returns 0 before the model is filled and cannot report load failures.
        @SuppressWarnings("unchecked") Map<String, Object> eventMap = (Map<String, Object>) eventData;
        final int[] exerciseIDs = (int[]) eventMap.get("exerciseIDs");
        final int[] bodyMeasureIDs = (int[]) eventMap.get("bodyMeasureIDs");

        post(new Runnable() {
            @Override
            public void run() {
                // Locks on the controller rather than the runnable, so the load shares one monitor
                // with handleMessage and dispose.
                synchronized (StatsController.this) {
                    getExercises();
                    getMeasures();
                    getBodyMeasures();

                    // Selections are applied only after the three lists are loaded; setStartupDone
                    // comes last, once loading and selection in this block have finished.
                    if (exerciseIDs != null) {
                        model.updateSelectedExercises(exerciseIDs);
                    }

                    if (bodyMeasureIDs != null) {
                        model.updateSelectedBodyMeasures(bodyMeasureIDs);

                    }

                    model.setStartupDone(true);

                }
            }
        });


        return ret;
    }

    private void getBodyMeasures() {
        Log.d(TAG, "getBodyMeasures");
        List<BodyMeasure> bodyMeasures = getHelper().getAllBodyMeasures();
        model.setBodyMeasures(bodyMeasures);
    }

    private void getMeasures() {
        List<MeasureUnit> mesures = getHelper().getAllMeasureUnits(true);
        model.setMeasureUnits(mesures);
    }

    private void getExercises() {
        List<Exercise> exercises = getHelper().getAllExercises();
        model.setExercises(exercises);
    }

    @Override
    public synchronized void dispose() {
        Log.d(TAG, "dispose()");
        super.dispose();
        this.model.dispose();
    }

    @Override
    public StatsModel getModel() {
        return model;
    }

    /**
     * The helper is looked up from DatabaseManager on every call instead of being cached.
     */
    public DatabaseHelper getHelper() {
        return DatabaseManager.getHelper();
    }
}
