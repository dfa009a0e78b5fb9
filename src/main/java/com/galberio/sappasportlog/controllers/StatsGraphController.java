/*
 * Drives the stats graph. It loads exercises, measure units and body measures, then on request
 * fetches exercise results or body-measure values within a date range and has the model compute
 * min/max values and totals. handleMessage dispatches four private event codes. The select
 * handlers check the payload synchronously and return an error code, then post a runnable that
 * does the database work and tells the view through a model flag. The runnable, handleMessage and
 * dispose all synchronize on the controller, and because the selection lives in the model, a
 * select event without IDs reuses the previous selection.
 */
package com.galberio.sappasportlog.controllers;

import android.util.Log;

import com.galberio.core.controllers.AsyncController;
import com.galberio.sappasportlog.models.StatsGrahpModel;
import com.galberio.sappasportlog.persistence.DatabaseHelper;
import com.galberio.sappasportlog.persistence.DatabaseManager;
import com.galberio.sappasportlog.persistence.entities.BodyMeasure;
import com.galberio.sappasportlog.persistence.entities.BodyMeasureValue;
import com.galberio.sappasportlog.persistence.entities.Exercise;
import com.galberio.sappasportlog.persistence.entities.ExerciseMeasureJoin;
import com.galberio.sappasportlog.persistence.entities.ExerciseResult;
import com.galberio.sappasportlog.persistence.entities.ExerciseSet;
import com.galberio.sappasportlog.persistence.entities.MeasureUnit;
import com.galberio.sappasportlog.utils.ErrorUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Controller/Usecase of stats graph view
 */
public class StatsGraphController extends AsyncController {

    private static final String TAG = StatsGraphController.class.getSimpleName();

    private final StatsGrahpModel model;

    /**
     * The event codes are private, so callers must pass the raw numbers; here 1 means dispose,
     * while in StatsController it means startup.
     */
    private static final int STATS_DISPOSE = 1;
    private static final int STATS_STARTUP = 2;
    private static final int STATS_SELECT_EXERCISE = 3;
    private static final int STATS_SELECT_BODYMEASURE = 4;

    public StatsGraphController() {
        Log.d(TAG, "StatsGraphController");
        this.model = StatsGrahpModel.createModel();
    }

    @Override
    public synchronized int handleMessage(int controllerEvent, Object eventData) {

        // Stays 0 for an event code that matches no case.
        int ret = 0;

        switch (controllerEvent) {
            case STATS_DISPOSE:
                return onDispose(eventData);
            case STATS_STARTUP:
                return onStartup(eventData);
            case STATS_SELECT_EXERCISE:
                return onSelectExercise(eventData);
            case STATS_SELECT_BODYMEASURE:
                return onSelectBodyMeasures(eventData);

        }

        return ret;
    }


    private int onSelectBodyMeasures(Object eventData) {
        int ret = 0;

        @SuppressWarnings("unchecked") Map<String, Object> eventMap = (Map<String, Object>) eventData;
        final int[] bodyMeasureIDs = (int[]) eventMap.get("bodyMeasureIDs");
        // limit and limitTo go unchanged to the database query; either one alone is enough to
        // proceed.
        final Date limit = (Date) eventMap.get("limit");
        final Date limitTo = (Date) eventMap.get("limitTo");

        // Return codes: 1 when both dates are null, 2 when no IDs are given and nothing is
        // selected yet, otherwise 0, even if the posted work fails later.
        if ((limit == null) && (limitTo == null)) {
            // nothing to do without limit
            return 1;
        }

        List<BodyMeasure> bodyMeasures = model.getSelectedBodyMeasures();

        // check if list was passed
        if ((bodyMeasureIDs == null || bodyMeasureIDs.length == 0) && (bodyMeasures == null || bodyMeasures.size() == 0)) {
            return 2;
        }

        post(new Runnable() {
            @Override
            public void run() {
                synchronized (StatsGraphController.this) {

                    try {
                        Log.d(TAG, "onSelectBodyMeasures()");

                        // Switches the model to body-measure mode before the selection changes.
                        model.setExercisesActive(false);

                        // An empty but non-null array is still passed on to the model.
                        if (bodyMeasureIDs != null) {
                            updateSelectedBodyMeasures(bodyMeasureIDs);
                        }


                        // Re-read after the update so the loops work on the model's resolved
                        // selection, not on the raw IDs.
                        List<BodyMeasure> bodeymeasuresList = model.getSelectedBodyMeasures();

                        // get values of all selected body measures - even if they didn't change
                        for (BodyMeasure bodyMeasure : bodeymeasuresList) {
                            getBodyMeasureValues(bodyMeasure, limit, limitTo);
                        }

                        // compute min and max of all selected body measures
                        for (BodyMeasure bodyMeasure : bodeymeasuresList) {
                            getMinMaxForBodyMeasures(bodyMeasure);
                        }

                        // compute the new body measure totals
                        model.computeBodyMeasuresStats();

                        // call update on view
                        model.setBodyMeasureInfoUpdate(true);

                    } catch (Exception e) {
                        // Any exception skips the remaining steps, so the update flag is not set
                        // for this run; the error is logged and sent to ErrorUtil, never returned
                        // to the caller.
                        Log.e(TAG, "Error run", e);
                        ErrorUtil.handleSilentException(e);
                    }

                }
            }
        });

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
        final int[] exerciseIDs = (int[]) eventMap.get("exerciseIDs");
        // These three entries must be present, because unboxing a missing Integer or Boolean
        // throws NullPointerException out of handleMessage.
        final int measureIndex = (Integer) eventMap.get("measureIndex");
        final boolean showAllMeasures = (Boolean) eventMap.get("showAllMeasures");
        final boolean showOnlyMaxStats = (Boolean) eventMap.get("showOnlyMaxStats");
        final Date limit = (Date) eventMap.get("limit");
        final Date limitTo = (Date) eventMap.get("limitTo");

        if ((limit == null) && (limitTo == null)) {
            // nothing to do without limit
            return 1;
        }

        List<Exercise> exercises = model.getSelectedExercises();

        // check if list was passed
        if ((exerciseIDs == null || exerciseIDs.length == 0) && (exercises == null || exercises.size() == 0)) {
            return 2;
        }

        post(new Runnable() {
            @Override
            public void run() {
                synchronized (StatsGraphController.this) {
                    try {
                        Log.d(TAG, "onSelectExercise()");

                        // This first value is overwritten for each exercise inside
                        // getExerciseResults, which decides the final mode from the fetched sets.
                        model.setShowAllMeasuresTogetherMode(showAllMeasures);

                        model.setShowOnlyMaxStats(showOnlyMaxStats);

                        model.setExercisesActive(true);

                        if (exerciseIDs != null) {
                            updateSelectedExercises(exerciseIDs);
                        }




                        // The order below matters: measure IDs per exercise, then the combined
                        // measure selection, then the results (which read getSelectedMeasures),
                        // then min/max, then totals, and only then the view flag.
                        List<Exercise> selectedExercise = model.getSelectedExercises();


                        // compute measures ids for all selected exercises
                        for (Exercise exercise : selectedExercise) {
                            getMeasureIdsForExercise(exercise);
                        }

                        // collect selected measures from all selected exercises, done as a preparation
                        updateSelectedMeasures();


                        // get results of all selected exercises - even if they didn't change
                        for (Exercise exercise : selectedExercise) {
                            // getShowSuperSets depends only on the flag and the list size, so it
                            // gives the same value for every exercise in this loop.
                            getExerciseResults(exercise, measureIndex, limit, limitTo, getShowSuperSets(showAllMeasures, selectedExercise));

                        }

                        // compute min and max of all selected exercises
                        for (Exercise exercise : selectedExercise) {
                            getMinMax(exercise);
                        }

                        // compute the new exercise totals
                        model.computeExerciseStats();

                        // call update on view
                        model.setExerciseInfoUpdated(true);

                    } catch (Exception e) {
                        Log.e(TAG, "Error run", e);
                        ErrorUtil.handleSilentException(e);
                    }

                }
            }
        });

        return ret;
    }

    /**
     * Only an exactly two-element result is stored, element 0 first. A query error is only logged,
     * not sent to ErrorUtil, and it does not stop the loop over the other exercises.
     */
    private void getMinMax(Exercise exercise) {
        try {
            List<BigDecimal> minMax = getHelper().getExerciseMinMax(exercise);
            if (minMax != null && minMax.size() == 2) {
                model.setExerciseMinMax(exercise, minMax.get(0), minMax.get(1));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getMinMax", e);
        }
    }

    /**
     * Same handling as getMinMax, applied to one body measure.
     */
    private void getMinMaxForBodyMeasures(BodyMeasure bodyMeasure) {
        try {
            List<BigDecimal> minMax = getHelper().getBodyeasureMinMax(bodyMeasure);
            if (minMax != null && minMax.size() == 2) {
                model.setBodyMeasuresMinMax(bodyMeasure, minMax.get(0), minMax.get(1));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getMinMax", e);
        }
    }

    /**
     * Collects the selected measures from all selected exercises
     */
    private void updateSelectedMeasures() {
        this.model.updateSelectedMeasures();
    }


    private void updateSelectedExercises(int[] exerciseIDs) {
        this.model.updateSelectedExercises(exerciseIDs);
    }

    private void updateSelectedBodyMeasures(int[] bodyMeasuresIDs) {
        this.model.updateSelectedBodyMeasures(bodyMeasuresIDs);
    }

    private void getMeasureIdsForExercise(Exercise exercise) {
        // Null entries in the selection are skipped; the model receives the join rows as the
        // helper returns them.
        if (exercise != null) {
            List<ExerciseMeasureJoin> measuresIdsForExercise = getHelper().getMeasuresIdsForExercise(exercise);
            model.updateExerciseMeasures(exercise, measuresIdsForExercise);
        }
    }

    private void getBodyMeasureValues(BodyMeasure bodyMeasure, Date limit, Date limitTo) {
        // Skips null body measures, and calls setBodyMeasureValues only when the query returns a
        // non-null list.
        if (bodyMeasure != null) {
            List<BodyMeasureValue> bodyMeasureValues = getHelper().getBodyMeasureValues(bodyMeasure, limit, limitTo);
            if (bodyMeasureValues != null) {
                model.setBodyMeasureValues(bodyMeasure, bodyMeasureValues);
            }
        }
    }

    private void getExerciseResults(Exercise exercise, int measureIndex, Date limit, Date limitTo, boolean showSuperSets) {
        // Nothing is stored when the exercise has no measure units or the model has no selected
        // measures.
        if (exercise != null && exercise.getMeasureUnits() != null) {

            // get measures for current view
            List<MeasureUnit> measures = model.getSelectedMeasures();
            if (measures == null) {
                return;
            }


            List<ExerciseResult> exerciseResult = getHelper().getExerciseResults(exercise, limit, limitTo);
            // These sets are built for all selected measures only to test for special unit types;
            // the final sets are rebuilt below for the chosen mode.
            List<ExerciseSet> resultSets = getHelper().getExerciseResultsSets(exerciseResult, measures);

            // show all measures together only when there are no special unit types among the sets
            boolean hasDifferentType = model.hasSpecialUnitTypes(resultSets);
            // Together mode needs a single exercise with showAllMeasures on and no special unit
            // types: one exercise, showAllMeasures true and no special types gives true, while two
            // exercises always give false. Because the mode is set for each exercise, the model
            // keeps the last exercise's value.
            model.setShowAllMeasuresTogetherMode(!showSuperSets && !hasDifferentType);


            if (!model.getShowAllMeasuresTogetherMode()) {
                // measureIndex indexes the selected measures: with measures [A, B, C] and index 1,
                // sets are rebuilt for B alone. An index outside the list throws, and the
                // runnable's catch then ends the whole update.
                MeasureUnit measureUnit = measures.get(measureIndex);
                if (measureUnit == null) {
                    return;
                }

                List<MeasureUnit> tmpMeasures = new ArrayList<>();
                tmpMeasures.add(measureUnit);
                resultSets = getHelper().getExerciseResultsSets(exerciseResult, tmpMeasures);
            } else {
                resultSets = getHelper().getExerciseResultsSets(exerciseResult, measures);
            }

            model.setExerciseResults(exercise, exerciseResult, resultSets);
        }
    }

    /**
     * Fetch only the selected measure unless all measures are to be shown together for a single exercise
     *
     * @param showAllMeasures     show all measures in one graph
     * @param selectedExcercisess selected exercises
     * @return fetch only the selected measure
     */
    private boolean getShowSuperSets(boolean showAllMeasures, List<Exercise> selectedExcercisess) {
        // Examples: showAllMeasures false gives true; true with one exercise gives false; true
        // with three exercises gives true.
        return !showAllMeasures || selectedExcercisess.size() > 1;
    }

    private int onDispose(Object eventData) {
        // The lock is reentrant, since handleMessage already holds the controller's monitor; the
        // method always returns 0.
        synchronized (this) {
            dispose();
            return 0;
        }
    }

    private int onStartup(Object eventData) {
        int ret = 0;

        @SuppressWarnings("unchecked") Map<String, Object> eventMap = (Map<String, Object>) eventData;
        final int[] exerciseIDs = (int[]) eventMap.get("exerciseIDs");
        final int[] bodyMeasureIDs = (int[]) eventMap.get("bodyMeasureIDs");
        // Both flags must be present in the payload, or unboxing throws NullPointerException
        // before anything is posted.
        final boolean isExercisesActive = (Boolean) eventMap.get("isExercisesActive");
        final boolean sortByPopularity = (Boolean) eventMap.get("sortByPopularity");

        post(new Runnable() {
            @Override
            public void run() {

                synchronized (StatsGraphController.this) {
                    Log.d(TAG, "startup()");

                    // The sorting preference is stored before the exercise list is loaded.
                    model.setSortByPopularity(sortByPopularity);

                    getExercises();
                    getMeasures();
                    getBodyMeasures();

                    // The mode flag and selections are applied after the three lists are loaded,
                    // and startup-done is set last, all under the lock.
                    model.setExercisesActive(isExercisesActive);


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
    protected synchronized void dispose() {
        super.dispose();
        model.dispose();
        Log.d(TAG, "dispose()");
    }

    @Override
    public StatsGrahpModel getModel() {
        return model;
    }

    public DatabaseHelper getHelper() {
        return DatabaseManager.getHelper();
    }
}
