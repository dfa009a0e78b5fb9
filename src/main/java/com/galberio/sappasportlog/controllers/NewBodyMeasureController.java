/*
 * Backs a screen that creates or edits a body measure and the unit types it can use, holding them
 * in a NewBodyMeasureModel. STARTUP queues the first load with post: in edit mode the measure is
 * read first, then all unit types, and startup is flagged done last. The add/edit, edit-unit-type
 * and delete-unit-type handlers run directly inside handleMessage under the controller lock and
 * return status codes. Editing or deleting a unit type is followed by rereading the full unit type
 * list.
 */
package com.galberio.sappasportlog.controllers;

import android.util.Log;

import com.galberio.core.controllers.AsyncController;
import com.galberio.sappasportlog.events.NewBodyMeasureViewEvent;
import com.galberio.sappasportlog.models.NewBodyMeasureModel;
import com.galberio.sappasportlog.persistence.DatabaseHelper;
import com.galberio.sappasportlog.persistence.DatabaseManager;
import com.galberio.sappasportlog.persistence.entities.BodyMeasure;
import com.galberio.sappasportlog.persistence.entities.UnitType;

import java.util.List;
import java.util.Map;

public class NewBodyMeasureController extends AsyncController {

    private final static String TAG = NewBodyMeasureController.class.getSimpleName();

    private final NewBodyMeasureModel model;


    public NewBodyMeasureController() {
        this.model = new NewBodyMeasureModel();
    }

    @Override
    synchronized protected void dispose() {
        Log.d(TAG, "dispose()");
        super.dispose();
        this.model.dispose();
    }

    @Override
    public synchronized int handleMessage(int what, final Object data) {
        int result = 0;
        switch (what) {
            case NewBodyMeasureViewEvent.STARTUP:
                // startup
                result = onStartup(data);
                break;
            case NewBodyMeasureViewEvent.DISPOSE:
                // dispose
                result = onDispose(data);
                break;
            case NewBodyMeasureViewEvent.ADD_OR_EDIT_MEASURE_UNIT:
                // add or edit measure unit
                result = onAddorEditMeasureUnit(data);
                break;
            case NewBodyMeasureViewEvent.DELETE_UNIT_TYPE:
                // delete unit type
                result = onDeleteUnitType(data);
                break;
            case NewBodyMeasureViewEvent.EDIT_UNIT_TYPE:
                // edit unit type
                result = onEditUnitType(data);
                break;
        }

        return result;
    }

    private int onDispose(Object data) {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (NewBodyMeasureController.this) {
                    dispose();
                }
            }
        });
        return 0;
    }

    /**
     * Returns 0 on success, 1 or 2 from validation, or 5 when the unit type can be neither found
     * by unitID nor created. For example, isExistingUnitType false with desc "kilogram" and an
     * empty shortDesc yields 2 and writes nothing. With isExistingUnitType true, only the name is
     * checked.
     */
    private int onAddorEditMeasureUnit(Object data) {
        @SuppressWarnings({"cast", "unchecked"})
        Map<String, Object> inputData = (Map<String, Object>) data;

        // All six keys must be present with the right types; unboxing a missing Boolean or Integer
        // throws NullPointerException.
        boolean isEditMeasure = (Boolean) inputData.get("isEditMode");
        boolean isReuseUnitType = (Boolean) inputData.get("isExistingUnitType");
        String name = (String) inputData.get("measure");
        String desc = (String) inputData.get("desc");
        String shortDesc = (String) inputData.get("shortDesc");
        int selectedUnitTypePos = (Integer) inputData.get("unitID");

        int returnCode = validateMeasureUnit(isEditMeasure, isReuseUnitType, name, desc, shortDesc);

        UnitType unitType = null;

        if (returnCode == 0) {
            if (isReuseUnitType) {
                // unitID is looked up among the loaded unit types, and the description fields are
                // ignored in this branch.
                unitType = model.getUnitTypeByID(selectedUnitTypePos);
            } else {
                // The new unit type is persisted first, so the measure refers to the object the
                // helper returns.
                unitType = createUnitType(desc, shortDesc);
            }

            if (unitType != null) {
                // In edit mode the measure loaded at startup is updated. If none was loaded,
                // nothing is saved, yet the result is still 0.
                if (isEditMeasure) {
                    editMeasure(name, unitType);
                } else {
                    createMeasure(name, unitType);
                }


                returnCode = 0;
            } else {
                // unit type could not be found or created
                returnCode = 5;
            }
        }

        return returnCode;
    }

    private void editMeasure(String name, UnitType unitType) {
        BodyMeasure measureUnit = model.getEditableMeasure();

        if (measureUnit != null) {
            measureUnit.setName(name);
            measureUnit.setUnitType(unitType);

            getHelper().updateBodyMeasure(measureUnit);
        }
    }

    /**
     * Returns the helper's stored copy; the caller here discards it.
     */
    private BodyMeasure createMeasure(String name, UnitType unitType) {
        BodyMeasure measureUnit = new BodyMeasure();
        measureUnit.setUnitType(unitType);
        measureUnit.setName(name);

        measureUnit = getHelper().createBodyMeasure(measureUnit);
        return measureUnit;
    }

    private UnitType createUnitType(String desc, String shortDesc) {
        UnitType unitType = new UnitType();
        unitType.setDesc(desc);
        unitType.setShortDesc(shortDesc);

        unitType = getHelper().createUnitType(unitType);

        return unitType;
    }

    // returns 0 if valid, 1 if the name is missing, 2 if a new unit type lacks its descriptions
    private int validateMeasureUnit(boolean isEditMode, boolean isReuse, String name,
                                    String desc, String shortDesc) {
        int measureValidationResult = 0;
        // The name is checked first, so 2 is returned only when a name is present.
        if (name == null || "".equals(name)) {
            measureValidationResult = 1;
        } else if (!isReuse && (desc == null || "".equals(desc)
                || shortDesc == null || "".equals(shortDesc))) {
            measureValidationResult = 2;
        } else {
            measureValidationResult = 0;
        }

        return measureValidationResult;
    }

    /**
     * Changes the model's unit type object in place and persists it, then reloads all unit types
     * and records the helper's returned object as newly edited. Returns 1 when unitID matches
     * nothing.
     */
    private int onEditUnitType(Object data) {
        @SuppressWarnings({"unchecked", "cast"})
        Map<String, Object> inputData = (Map<String, Object>) data;
        int result = 0;

        int selectedUnitTypePos = (Integer) inputData.get("unitID");
        String desc = (String) inputData.get("desc");
        String shortDesc = (String) inputData.get("shortDesc");

        UnitType unit = model.getUnitTypeByID(selectedUnitTypePos);
        if (unit == null) {
            result = 1;
        } else {
            unit.setDesc(desc);
            unit.setShortDesc(shortDesc);

            unit = getHelper().updateUnitType(unit);

            // Reloaded before setNewlyEditedUnitType, so the model's list already reflects the
            // update when the edited type is recorded.
            getAllUnitTypes();

            model.setNewlyEditedUnitType(unit);

            result = 0;
        }

        return result;
    }

    /**
     * Returns 1 when unitID matches no loaded unit type; otherwise deletes it and rereads the list
     * so the model reflects the deletion.
     */
    private int onDeleteUnitType(Object data) {
        @SuppressWarnings({"unchecked", "cast"})
        Map<String, Object> inputData = (Map<String, Object>) data;

        int selectedUnitTypePos = (Integer) inputData.get("unitID");
        UnitType unitType = model.getUnitTypeByID(selectedUnitTypePos);
        int result = 0;
        if (unitType == null) {
            result = 1;
        } else {
            getHelper().deleteUnitType(unitType);
            getAllUnitTypes();
            result = 0;
        }

        return result;
    }

    private int onStartup(Object data) {
        @SuppressWarnings({"unchecked", "cast"})
        Map<String, Object> inputData = (Map<String, Object>) data;
        // Read before posting, so a missing key fails on the calling thread rather than inside the
        // queued task.
        final int measureID = (Integer) inputData.get("bodyMeasureId");
        final boolean isEditMode = (Boolean) inputData.get("isEditMode");

        post(new Runnable() {
            @Override
            public void run() {
                synchronized (NewBodyMeasureController.this) {
                    if (isEditMode) {
                        // Only edit mode loads a measure; in create mode the editable measure is
                        // not set here.
                        getMeasureUnit(measureID);
                    }
                    getAllUnitTypes();
                    model.setStartupDone(true);
                }
            }
        });

        return 0;
    }

    private void getMeasureUnit(int measureID) {
        BodyMeasure measure = getHelper().getBodyMeasureById(measureID);
        model.setEditableMeasure(measure);
    }

    /**
     * Always returns 0, and the callers here ignore the value.
     */
    private int getAllUnitTypes() {
        List<UnitType> unitTypes = getHelper().getAllUnitTypes();
        model.setUnitTypes(unitTypes);
        return 0;
    }

    @Override
    public NewBodyMeasureModel getModel() {
        return this.model;
    }

    public DatabaseHelper getHelper() {
        return DatabaseManager.getHelper();
    }
}
