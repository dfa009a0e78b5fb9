package com.galberio.sappasportlog.models;

import com.galberio.core.models.PropertyObservableImpl;
import com.galberio.sappasportlog.persistence.entities.MeasureUnit;
import com.galberio.sappasportlog.persistence.entities.SpecialUnitType;
import com.galberio.sappasportlog.persistence.entities.UnitType;

import java.util.List;

/**
 * Observable model for the new measure screen. Field access is synchronized on this instance, and
 * observers are notified outside the lock with one of the change codes below.
 */
public class NewMeasureModel extends PropertyObservableImpl{
    public static final int EDITABLE_MEASURE_CHANGE = 2;
    public static final int STARTUP_DONE_CHANGE = 4;
    public static final int NEWLY_EDITED_UNIT_CHANGE = 3;
    public static final int SPECIAL_UNITS_CHANGE = 5;
    public static final int UNIT_TYPES_CHANGE = 1;

    private List<UnitType> unitTypes;
    private MeasureUnit editableMeasure;
    private UnitType newlyEditedUnitType;
    private boolean isStartupDone;
    private List<SpecialUnitType> specialUnitTypes;

    public NewMeasureModel(){
    }

    @Override
    public void dispose(){
        // The fields are cleared under the same lock the getters use, so a concurrent getter sees
        // either the old value or null.
        synchronized (this) {
            specialUnitTypes = null;
            unitTypes = null;
            editableMeasure = null;
            super.dispose();
        }
    }

    /**
     * List of UnitTypes
     * @return List of UnitTypes or null if list is not set yet
     */
    public List<UnitType> getUnitTypes() {
        synchronized (this){
            return unitTypes;
        }
    }

    /**
     * Observers are notified only when a different list reference is set. Setting the same list
     * again after changing its contents fires nothing.
     */
    public void setUnitTypes(List<UnitType> unitTypes) {
        boolean fireUpdate = false;
        synchronized (this){
            // This is a reference comparison, not equals(), so an equal but distinct list still
            // counts as a change.
            if(unitTypes != this.unitTypes){
                fireUpdate = true;
                this.unitTypes = unitTypes;
            }
        }
        // The notification is sent after the lock is released, so observers that call back into
        // getters cannot block on this monitor.
        if(fireUpdate) {
            notifyObservers(UNIT_TYPES_CHANGE, null);
        }
    }

    public void setEditableMeasure(MeasureUnit editableMeasure) {
        boolean fireUpdate = false;
        synchronized (this) {
            // Reference comparison. Passing the instance that is already set fires no event.
            if(this.editableMeasure != editableMeasure) {
                this.editableMeasure = editableMeasure;
                fireUpdate = true;
            }
        }
        if(fireUpdate) {
            notifyObservers(EDITABLE_MEASURE_CHANGE, null);
        }
    }

    /**
     * Searches the position of the unit type with the given ID in the list of unit types
     * @param id ID of intrested UnitType
     * @return Index of the UnitType with ID found. Returns {@literal -1} if nothing was found.
     */
    public int getUnitTypeIndex(int id){
        // This method is not synchronized and does not check for null. It throws
        // NullPointerException if the unit types are not set yet.
        int i=0;
        for(UnitType type : getUnitTypes()){
            if(type.getId() == id){
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Returns reference to UnitType with specified id
     * @param unitIdx UnitType id
     * @return Reference to UnitType instance with specified id or {@literal null} if not found
     */
    public  UnitType getUnitTypeByID(int unitIdx){
        synchronized (this) {
            // getUnitTypes re-enters the monitor this thread already holds, which Java allows.
            List<UnitType> types = getUnitTypes();

            if(types != null) {
                for (UnitType type : types) {
                    if (type.getId() == unitIdx) {
                        return type;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns Holder instance responsible for editting values
     * @return Reference to holder for measures
     */
    public MeasureUnit getEditableMeasure() {
        synchronized (this){
            return editableMeasure;
        }
    }

    /**
     * Sets UnitType that was changed/updated/created by user and send it to all observers
     * @param newlyEditedUnitType UnitType was changed/updated/created by user
     */
    public void setNewlyEditedUnitType(UnitType newlyEditedUnitType) {
        synchronized (this){
            this.newlyEditedUnitType = newlyEditedUnitType;
        }
        // This always notifies, even when the value is unchanged. The unit type is passed as the
        // event argument.
        notifyObservers(NEWLY_EDITED_UNIT_CHANGE, newlyEditedUnitType);
    }

    /**
     * Returns UnitType that was changed/updated/created by user
     * @return Reference to UnitType that was changed/updated/created by user
     */
    public UnitType getNewlyEditedUnitType() {
        synchronized (this){
            return newlyEditedUnitType;
        }
    }

    /**
     * Provides status whenever all data was loaded regardles if there was any matching entries.
     * @return {@literal true} when all data was loaded
     */
    public boolean isStartupDone() {
        synchronized (this){
            return isStartupDone;
        }
    }

    /**
     * Sets whether initial loading is done and notifies observers
     * @param isStartupDone {@literal true} when all data was loaded
     */
    public void setStartupDone(boolean isStartupDone) {
        synchronized (this){
            this.isStartupDone = isStartupDone;
        }
        // Observers are notified even if the flag did not change.
        notifyObservers(STARTUP_DONE_CHANGE, null);
    }

    /**
     * Sets LIST of SpecialUnitType and notifies observers
     * @param specialUnitTypes LIST of SpecialUnitType
     */
    public void setSpecialUnitTypes(List<SpecialUnitType> specialUnitTypes) {
        synchronized (this){
            this.specialUnitTypes = specialUnitTypes;
        }

        // This notifies unconditionally, unlike setUnitTypes, which compares references.
        notifyObservers(SPECIAL_UNITS_CHANGE, null);
    }

    /**
     * Returns LIST of SpecialUnitType
     * @return LIST of SpecialUnitType
     */
    public synchronized List<SpecialUnitType> getSpecialUnitTypes() {
        return specialUnitTypes;
    }

    /**
     * Returns SpecialUnitType with specified ID or {@literal null} if SpecialUnitTypes are not loaded
     * or there was no SpecialUnitType with specified ID
     * @param specialUnitID ID of SpecialUnitType
     * @return SpecialUnitType with specified ID or {@literal null} if SpecialUnitTypes are not loaded
     * or there was no SpecialUnitType with specified ID
     */
    public synchronized SpecialUnitType getSpecialUnitType(int specialUnitID) {
        if(specialUnitTypes != null){
            for(SpecialUnitType type : specialUnitTypes){
                if(type.getId() == specialUnitID){
                    return type;
                }
            }
        }
        return null;
    }
}
