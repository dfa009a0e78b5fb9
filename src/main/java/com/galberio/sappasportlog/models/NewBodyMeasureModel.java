/*
 * Holds state for editing a body measure: the available unit types, the measure being edited, the
 * most recently edited unit type and a startup flag. Setters store values under the instance lock
 * and notify observers after releasing it. Unit types and the editable measure trigger a
 * notification only when the reference changes.
 */
package com.galberio.sappasportlog.models;

import com.galberio.core.models.PropertyObservableImpl;
import com.galberio.sappasportlog.persistence.entities.BodyMeasure;
import com.galberio.sappasportlog.persistence.entities.UnitType;

import java.util.List;

public class NewBodyMeasureModel extends PropertyObservableImpl {
	
	public static final int UNIT_TYPES_CHANGE = 1;
	public static final int EDITABLE_MEASURE_CHANGE = 2;
	public static final int NEWLY_EDITED_UNIT_CHANGE = 3;
	public static final int STARTUP_DONE_CHANGE = 4;
	
	private List<UnitType> unitTypes;
	private BodyMeasure editableMeasure;
	private boolean isStartupDone;
	private UnitType newlyEditedUnitType;
	
	
	@Override
	public void dispose() {
		synchronized(this) {
			unitTypes = null;
			editableMeasure = null;
			newlyEditedUnitType = null;
			super.dispose();
		}
	}
	
	public List<UnitType> getUnitTypes() {
		synchronized(this) {
			return unitTypes;
		}
	}
	
	/**
	 * The check compares references, so passing an equal but different list still notifies.
	 */
	public void setUnitTypes(List<UnitType> unitTypes) {
		boolean fireUpdate = false;
		synchronized(this) {
			if (unitTypes != this.unitTypes) {
				this.unitTypes = unitTypes;
				fireUpdate = true;
			}
		}
		if (fireUpdate) {
			notifyObservers(UNIT_TYPES_CHANGE, null);
		}
	}
	
	public void setEditableMeasure(BodyMeasure editableMeasure) {
		boolean fireUpdate = false;
		synchronized(this) {
			if (this.editableMeasure != editableMeasure) {
				this.editableMeasure = editableMeasure;
				fireUpdate = true;
			}
		}
		if (fireUpdate) {
			notifyObservers(EDITABLE_MEASURE_CHANGE, null);
		}
	}
	/**
	 * Returns the position of the first type with the id, or -1. It does not lock, and needs the
	 * unit types to be set.
	 */
	public int getUnitTypeIndex(int id) {
		int counter = 0;
		for (UnitType unitType : getUnitTypes()) {
			if (unitType.getId() == id) {
				return counter;
			}
			counter++;
		}
		return -1;
	}
	
	/**
	 * The argument is matched against ids. Returns null when the list is unset or has no match.
	 */
	public UnitType getUnitTypeByID(int unitIdx) {
		synchronized(this) {
			List<UnitType> types = getUnitTypes();
			if (types != null) {
				for (UnitType unitType : types) {
					if (unitType.getId() == unitIdx) {
						return unitType;
					}
				}
			}
			return null;
		}
	}

	public BodyMeasure getEditableMeasure() {
		synchronized(this) {
			return editableMeasure;
		}
	}
	
	
	public void setNewlyEditedUnitType(UnitType newlyEditedUnitType) {
		synchronized(this) {
			this.newlyEditedUnitType = newlyEditedUnitType;
		}
		// The new unit type is sent as the event payload.
		notifyObservers(NEWLY_EDITED_UNIT_CHANGE, newlyEditedUnitType);
	}
	
	public UnitType getNewlyEditedUnitType() {
		synchronized(this) {
			return newlyEditedUnitType;
		}
	}

	public boolean isStartupDone() {
		synchronized (this) {
			return isStartupDone;
		}
	}

	/**
	 * Notifies on every call, even when the value is unchanged.
	 */
	public void setStartupDone(boolean isStartupDone) {
		synchronized (this) {
			this.isStartupDone = isStartupDone;
		}
		notifyObservers(STARTUP_DONE_CHANGE, null);
	}

}
