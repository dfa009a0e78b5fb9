/*
 * Drives the screen that creates or edits a measure unit and manages the unit types a measure can
 * point to. Each view event arrives through handleMessage, which holds the controller's lock and
 * passes the event code to a handler that returns a status code for the view. Startup and dispose
 * are handed to post, and their Runnables take the same lock, so they cannot overlap another
 * handler. Data is read from DatabaseHelper into NewMeasureModel, which the view reads through
 * getModel. Writes go straight through the helper, and the model is then reloaded or updated.
 */
package com.galberio.sappasportlog.controllers;

import android.util.Log;

import com.galberio.core.controllers.AsyncController;
import com.galberio.sappasportlog.events.NewMeasureViewEvent;
import com.galberio.sappasportlog.models.NewMeasureModel;
import com.galberio.sappasportlog.persistence.DatabaseHelper;
import com.galberio.sappasportlog.persistence.DatabaseManager;
import com.galberio.sappasportlog.persistence.entities.MeasureUnit;
import com.galberio.sappasportlog.persistence.entities.SpecialUnitType;
import com.galberio.sappasportlog.persistence.entities.UnitType;

import java.util.List;
import java.util.Map;

/**
 * Controller for New Measure flow
 */
public class NewMeasureController extends AsyncController {
    private static final String TAG = NewMeasureController.class.getSimpleName();
    /**
     * Created with the controller and released in dispose.
     */
    private final NewMeasureModel model;

    public NewMeasureController() {
        model = new NewMeasureModel();
    }

    @Override
    protected synchronized void dispose() {
        Log.d(TAG,"dispose()");
        super.dispose();
        model.dispose();
    }

    @Override
    public synchronized int handleMessage(int msg, Object data) {
        int result = 0;
        switch(msg) {
            case NewMeasureViewEvent.DISPOSE:
                result = onDispose(data);
                break;
            case NewMeasureViewEvent.STARTUP:
                result = onStartup(data);
                break;
            case NewMeasureViewEvent.ADD_OR_EDIT_MEASURE_UNIT:
                result = onAddorEditMeasureUnit(data);
                break;
            case NewMeasureViewEvent.DELETE_UNIT_TYPE:
                result = onDeleteUnitType(data);
                break;
            case NewMeasureViewEvent.EDIT_UNIT_TYPE:
                result = onEditUnitType(data);
                break;
        }
        return result;
    }

    private int onDispose(Object data) {
        // Dispose is not run inline but handed to post. The Runnable takes the controller lock
        // again, so it cannot run while another handler holds it.
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (NewMeasureController.this) {
                    dispose();
                }
            }
        });
        return 0;
    }

    private int onAddorEditMeasureUnit(Object data) {
        Map<String,Object> map = (Map<String,Object>) data;
        // These unboxing casts throw NullPointerException if a key is absent. The view must always
        // send isEditMode, isSpecialUnitType, isExistingUnitType and unitID; only specialUnitID is
        // optional.
        boolean isEditMode = (boolean) map.get("isEditMode");
        boolean isSpecialUnitType = (boolean)map.get("isSpecialUnitType");
        boolean isExistingUnitType = (boolean)map.get("isExistingUnitType");

        String measureName = (String)map.get("measure");
        String desc = (String)map.get("desc");
        String shortDesc = (String)map.get("shortDesc");
        int unitID = (int)map.get("unitID");
        // A missing specialUnitID becomes -1, which validation treats as no selection. With
        // isSpecialUnitType true and no key, the result is 3.
        int specialUnitID = (int)(map.containsKey("specialUnitID") ? map.get("specialUnitID") : -1);

        // Status codes: 0 saved, 1 empty name, 2 a new unit type lacks desc or shortDesc, 3
        // special unit with no ID, 5 no unit type could be found or created.
        int valid = validateMeasureUnit(isEditMode, isExistingUnitType, measureName, desc, shortDesc, isSpecialUnitType, specialUnitID);

        //if validation succeeds,we can create measure unit and unit type
        if (valid == 0) {
            UnitType unitType = null;
            // For a special unit, unitType stays null, so the measure carries only the special
            // type. Otherwise an existing type is looked up in the model, or a new one is inserted
            // first.
            if (!isSpecialUnitType) {
                if (isExistingUnitType) {
                    unitType = model.getUnitTypeByID(unitID);
                } else if (!isSpecialUnitType) {
                    unitType = createUnitType(desc, shortDesc);
                }
                // Returning 5 here happens before any measure is written.
                if (unitType == null)
                    return 5;
            }
            SpecialUnitType specialUnitType = null;
            if (isSpecialUnitType)
                specialUnitType = model.getSpecialUnitType(specialUnitID);

            // In edit mode the measure loaded at startup is overwritten; otherwise a new one is
            // inserted.
            if (isEditMode)
                editMeasure(measureName, unitType, specialUnitType);
            else
                createMeasure(measureName, unitType, specialUnitType);

        }
        return valid;
    }

    private void editMeasure(String measureName, UnitType unitType, SpecialUnitType specialUnitType) {
        // This is set only by a startup in edit mode. When it is absent, nothing is saved, yet the
        // caller still returns 0.
        MeasureUnit eMeasure = model.getEditableMeasure();

        if (eMeasure != null) {
            eMeasure.setSpecialUnitType(specialUnitType);
            eMeasure.setUnit(measureName);
            eMeasure.setUnitType(unitType);
            getHelper().updateMeasureUnit(eMeasure);
        }
    }

    private MeasureUnit createMeasure(String measureName, UnitType unitType, SpecialUnitType specialUnitType) {
        MeasureUnit measure = new MeasureUnit();
        measure.setSpecialUnitType(specialUnitType);
        measure.setUnitType(unitType);
        measure.setUnit(measureName);
        // The instance the helper returns replaces the local one and becomes the result.
        measure = getHelper().createMeasureUnit(measure);
        return measure;
    }

    private UnitType createUnitType(String desc, String shortDesc) {
        UnitType unitType = new UnitType();
        unitType.setDesc(desc);
        unitType.setShortDesc(shortDesc);
        // The instance the helper returns is the result, and a null here makes the caller return
        // 5.
        unitType = getHelper().createUnitType(unitType);
        return unitType;
    }

    private int validateMeasureUnit(boolean isEditMode, boolean isExistingUnitType, String measureName, String desc,
                                    String shortDesc, boolean isSpecialUnitType, int specialUnitID) {
        // Checks run in order and the first failure wins: an empty name together with an empty
        // desc returns 1, not 2.
        if (measureName == null || "".equals(measureName))
            return 1;
        // An existing unit type skips the desc checks because its texts are not used on that path.
        if (!isExistingUnitType) {
            if (desc == null || "".equals(desc) ||
                    shortDesc == null || "".equals(shortDesc))
                return 2;
        }
        if (isSpecialUnitType) {
            if (specialUnitID == -1)
                return 3;
        }
        return 0;
    }

    /**
     * Returns 1 when unitID is unknown to the model. The new texts are saved without validation,
     * so empty strings are accepted here.
     */
    private int onEditUnitType(Object data) {
        Map<String, Object> map = (Map<String, Object>) data;
        int unitID = (int) map.get("unitID");
        String desc = (String) map.get("desc");
        String shortDesc = (String) map.get("shortDesc");
        UnitType edited = model.getUnitTypeByID(unitID);
        if (edited == null) {
            return 1;
        } else {
            edited.setDesc(desc);
            edited.setShortDesc(shortDesc);
            edited = getHelper().updateUnitType(edited);
            // The whole list is reloaded so the model shows the update, then the instance the
            // helper returned is recorded as the newly edited type.
            getAllUnitTypes();
            model.setNewlyEditedUnitType(edited);
            return 0;
        }
    }

    /**
     * Returns 1 when the ID is unknown to the model. After a delete, the unit type list is
     * reloaded from the database.
     */
    private int onDeleteUnitType(Object data) {
        Map<String, Object> map = (Map<String, Object>) data;
        int unitID = (int) map.get("unitID");
        UnitType toDelete = model.getUnitTypeByID(unitID);
        if (toDelete == null) {
            return 1;
        } else {
            getHelper().deleteUnitType(toDelete);
            getAllUnitTypes();
            return 0;
        }
    }

    private int onStartup(Object data) {
        Map<String, Object> map = (Map<String, Object>) data;
        // Both keys are required; measureID is read even when not in edit mode.
        final int measureID = (int) map.get("measureID");
        final boolean isEditMode = (boolean) map.get("isEditMode");
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (NewMeasureController.this) {
                    // The editable measure is loaded before the lists, and setStartupDone comes
                    // last. Once it is true, every list for this screen has been filled.
                    if (isEditMode)
                        getMeasureUnit(measureID);
                    getAllUnitTypes();
                    getAllSpecialUnitTypes();
                    model.setStartupDone(true);
                }
            }
        });
        return 0;
    }

    private void getAllSpecialUnitTypes() {
        Log.d(TAG,"getAllSpecialUnitTypes()");
        final List<SpecialUnitType> specialUnitTypes = getHelper().getAllSpecialUnitTypes();
        model.setSpecialUnitTypes(specialUnitTypes);
    }

    private void getMeasureUnit(int measureID) {
        MeasureUnit measureUnit = getHelper().getMeasureByID(measureID);
        model.setEditableMeasure(measureUnit);
    }

    /**
     * Always returns 0, and its callers ignore the value.
     */
    private int getAllUnitTypes() {
        final List<UnitType> unitTypes = getHelper().getAllUnitTypes();
        model.setUnitTypes(unitTypes);
        return 0;
    }

    @Override
    public NewMeasureModel getModel() {
        return model;
    }

    public DatabaseHelper getHelper() {
        // Looked up on each call rather than cached, so every operation uses whatever helper
        // DatabaseManager holds at that moment.
        return DatabaseManager.getHelper();
    }
}
