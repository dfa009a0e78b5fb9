/*
 * Holds the editing state for one day of body measurements and tells observers when it changes.
 * The caller first loads the measure list and the previous-day, maximum and minimum value lists.
 * Then setDay or createMockDay builds one BodyMeasureValue per measure that carries those
 * reference values, and the value setters later widen each join's max and min. Field access mostly
 * happens under the object's monitor, and notifyObservers is called after the lock is released,
 * with one of the change codes and a null argument.
 */
package com.galberio.sappasportlog.models;

import android.util.Log;

import com.galberio.core.models.PropertyObservableImpl;
import com.galberio.sappasportlog.persistence.entities.BodyMeasure;
import com.galberio.sappasportlog.persistence.entities.BodyMeasureValue;
import com.galberio.sappasportlog.persistence.entities.BodyMeasuresDay;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class NewBodyMeasuresDayModel extends PropertyObservableImpl {
	private static final String TAG = NewBodyMeasuresDayModel.class.getSimpleName();

	public static final int STARTUP_DONE_CHANGE = 1;
	public static final int JOINS_CHANGE = 2;
	public static final int BODY_MEASURE_VALUE_CHANGE = 3;
	public static final int NOTES_UPDATED = 4;

	private boolean isStartupDone;

	private BodyMeasuresDay day;

	/**
	 * Per-measure lists whose values are copied into each join's prevValue, maxValue and minValue.
	 * They are read only while setDay or createMockDay runs, so they must be set before those
	 * calls.
	 */
	private List<BodyMeasureValue> prevDayValues;
	private List<BodyMeasureValue> maxBodyMeasureValues;
	private List<BodyMeasureValue> minBodyMeasureValues;

	/**
	 * Decides which measures the day has and in what order: setDay and createMockDay build joins
	 * in this order, and deleteBodyMeasure indexes into it.
	 */
	private List<BodyMeasure> measures;
	private boolean isEditMode;

	public NewBodyMeasuresDayModel() {
	}

	@Override
	public void dispose() {
		// Drops every reference the model holds, while the startup and edit flags keep their
		// values; any exception is logged rather than thrown.
		synchronized (this) {
			try {
				prevDayValues = null;
				maxBodyMeasureValues = null;
				minBodyMeasureValues = null;

				measures = null;
				day = null;
				super.dispose();
			} catch (Exception e) {
				Log.e(TAG, "Error disposin model", e);
			}
		}
	}

	public boolean isStartupDone() {
		synchronized (this) {
			return isStartupDone;
		}
	}

	public void setStartupDone(boolean isStartupDone) {
		// STARTUP_DONE_CHANGE fires only when the flag actually changes, so setting the same value
		// twice notifies once.
		boolean fireEvent = false;
		synchronized (this) {
			if (this.isStartupDone != isStartupDone) {
				this.isStartupDone = isStartupDone;
				fireEvent = true;
			}
		}

		if (fireEvent) {
			notifyObservers(STARTUP_DONE_CHANGE, null);
		}
	}

	/**
	 * Replaces the day's joins as given, without rebuilding them from measures; with no day loaded
	 * the list is ignored, but JOINS_CHANGE still fires.
	 */
	public void setBodyMeasuresJoins(List<BodyMeasureValue> joins) {
		synchronized (this) {
			if (day != null) {
				this.day.setBodyMeasureValues(joins);
			}

		}
		notifyObservers(JOINS_CHANGE, null);
	}

	/**
	 * Linear search on the join's own id; returns null when no day is loaded, when nothing
	 * matches, or when the lookup throws (the exception is logged).
	 */
	public BodyMeasureValue getBodyMeasureJoinById(int id) {
		try {
			synchronized (this) {
				if (day == null) {
					return null;
				}

				for (BodyMeasureValue item : day.getBodyMeasureValues()) {
					if (item.getId() == id) {
						return item;
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error getBodyMeasureJoinById", e);
		}

		return null;
	}

	/**
	 * Same search, but it matches the id of each join's BodyMeasure and returns the first match.
	 */
	public BodyMeasureValue getBodyMeasureJoinByMeasureId(int measureId) {

		try {
			synchronized (this) {
				if (day == null) {
					return null;
				}
				for (BodyMeasureValue item : day.getBodyMeasureValues()) {
					if (item.getBodyMeasure().getId() == measureId) {
						return item;
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error getBodyMeasureJoinById", e);
		}

		return null;
	}

	/**
	 * Sets the value of the join at pos and widens its max and min to include that value, then
	 * returns the join. It returns null, with no event, when pos is too large or no day is loaded;
	 * a negative pos throws inside get and is logged. Example: with max 80.5 and min 78, a value
	 * of 81 raises max to 81, and a value of 79 changes neither. A null value clears the value,
	 * keeps max and min, and still fires BODY_MEASURE_VALUE_CHANGE.
	 */
	public BodyMeasureValue setBodyMeasureValue(int pos, BigDecimal value) {

		boolean fireEvent = false;
		BodyMeasureValue result = null;

		try {
			synchronized (this) {
				List<BodyMeasureValue> joins = this.day.getBodyMeasureValues();
				if (joins != null && pos < joins.size()) {
					BodyMeasureValue join = joins.get(pos);
					if (join != null) {
						join.setValue(value);
						if (value != null) {
							join.setValueCopiesPrevious(false);
							// Compared as doubles, so 80.0 and 80.00 count as equal and leave max
							// unchanged.
							if (join.getMaxValue() == null || join.getMaxValue().doubleValue() < value.doubleValue()) {
								join.setMaxValue(value);
							}

							if (join.getMinValue() == null || join.getMinValue().doubleValue() > value.doubleValue()) {
								join.setMinValue(value);
							}
						}

						fireEvent = true;
						result = join;
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error setBodyMeasureValue", e);
		}

		if (fireEvent) {
			this.notifyObservers(BODY_MEASURE_VALUE_CHANGE, null);
		}
		return result;
	}

	/**
	 * Snapshot of the entered values keyed by measure id, as plain strings (toPlainString gives
	 * "100" for 1E+2). Joins with a null value are left out, and the map is empty when no day is
	 * loaded.
	 */
	public Map<Integer, String> getBodyMeasureValusMap() {
		HashMap<Integer, String> map = new HashMap<Integer, String>();
		try {
			synchronized (this) {
				if (day != null) {

					List<BodyMeasureValue> bodyMeasureJoins = this.day.getBodyMeasureValues();
					for (int i = 0; i < bodyMeasureJoins.size(); i++) {
						BodyMeasureValue join = bodyMeasureJoins.get(i);
						BigDecimal value = join.getValue();
						if (value != null) {
							map.put(join.getBodyMeasure().getId(), value.toPlainString());
						}
					}
				}
			}

		} catch (Exception e) {
			Log.e(TAG, "Error getBodyMeasureValusMap", e);
		}

		return map;
	}

	/**
	 * Applies a map shaped like getBodyMeasureValusMap's result, matching by measure id and
	 * skipping ids with no join. Each string is parsed with new BigDecimal, so an unparsable or
	 * null entry throws. The exception is logged, the remaining entries are not applied, and
	 * entries applied earlier stay set.
	 */
	public void setBodyMeasureValusMap(Map<Integer, String> values) {
		boolean fireEvent = false;
		try {
			synchronized (this) {
				if (values != null) {

					Set<Integer> ids = values.keySet();
					for (Integer id : ids) {
						// This thread already holds the monitor, and Java monitors are reentrant,
						// so the nested synchronized block does not block.
						BodyMeasureValue join = getBodyMeasureJoinByMeasureId(id);
						if (join != null) {
							join.setValue(new BigDecimal(values.get(id)));
							join.setValueCopiesPrevious(false);

							if (join.getMaxValue() == null || join.getMaxValue().doubleValue() < join.getValue().doubleValue()) {
								join.setMaxValue(join.getValue());
							}

							if (join.getMinValue() == null || join.getMinValue().doubleValue() > join.getValue().doubleValue()) {
								join.setMinValue(join.getValue());
							}

						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error setBodyMeasureValusMap", e);
		}

		if (fireEvent) {
			this.notifyObservers(BODY_MEASURE_VALUE_CHANGE, null);
		}

	}

	public boolean isEditMode() {
		synchronized (this) {
			return isEditMode;
		}
	}

	public void setEditMode(boolean isEditMode) {
		synchronized (this) {
			this.isEditMode = isEditMode;
		}
	}

	public BodyMeasuresDay getDay() {
		synchronized (this) {
			return day;
		}
	}

	/**
	 * Installs day and rebuilds its joins, one per entry of measures, in that order. A join from
	 * joins is reused only when it has a value, and any other join is replaced by a new one. Each
	 * join then takes its max, min and previous value from the stored lists that contain its
	 * measure, overwriting what it had. Requires setBodyMeasures first: if measures is null, the
	 * exception is logged, day has already been replaced, and JOINS_CHANGE still fires.
	 */
	public void setDay(BodyMeasuresDay day, List<BodyMeasureValue> joins) {
		try {
			synchronized (this) {
				this.day = day;
				List<BodyMeasureValue> newJoins = new ArrayList<BodyMeasureValue>();
				for (BodyMeasure measure : measures) {
					BodyMeasureValue existingjoin = getBodyMeasureJoinByMeasure(joins, measure);

					BodyMeasureValue join;
					if (existingjoin == null || existingjoin.getValue() == null || existingjoin.getValue().equals("")) {
						join = new BodyMeasureValue();
					} else {
						join = existingjoin;
					}

					if (maxBodyMeasureValues != null) {
						BodyMeasureValue maxJoin = getBodyMeasureJoinByMeasure(maxBodyMeasureValues, measure);
						if (maxJoin != null) {
							join.setMaxValue(maxJoin.getValue());
						}
					}

					if (minBodyMeasureValues != null) {
						BodyMeasureValue minJoin = getBodyMeasureJoinByMeasure(minBodyMeasureValues, measure);
						if (minJoin != null) {
							join.setMinValue(minJoin.getValue());
						}
					}

					if (prevDayValues != null) {
						BodyMeasureValue prevValue = getBodyMeasureJoinByMeasure(prevDayValues, measure);
						if (prevValue != null) {
							join.setPrevValue(prevValue.getValue());
						}
					}

					// Done after the stats so that every join, new or reused, points at its
					// measure and at the new day.
					join.setBodyMeasure(measure);
					join.setBodyMeasuresDay(day);
					newJoins.add(join);
				}

				this.day.setBodyMeasureValues(newJoins);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error setDay", e);
		}

		notifyObservers(JOINS_CHANGE, null);
	}

	/**
	 * Returns the first entry whose BodyMeasure id equals the id of measure, or null; joins must
	 * be non-null and each entry needs a BodyMeasure.
	 */
	private BodyMeasureValue getBodyMeasureJoinByMeasure(List<BodyMeasureValue> joins, BodyMeasure measure) {

		synchronized (this) {
			for (BodyMeasureValue bodyMeasureValue : joins) {
				if (bodyMeasureValue.getBodyMeasure().getId() == measure.getId()) {
					return bodyMeasureValue;
				}
			}
		}
		return null;
	}

	public void setBodyMeasures(List<BodyMeasure> measures) {
		synchronized (this) {
			this.measures = measures;
		}
	}

	/**
	 * Starts a new day dated now, with one valueless join per measure, each carrying the stored
	 * max, min and previous values the same way setDay does.
	 */
	public void createMockDay() {

		try {
			synchronized (this) {
				this.day = new BodyMeasuresDay();
				day.setDate(new Date());
				List<BodyMeasureValue> joins = new ArrayList<BodyMeasureValue>();
				for (BodyMeasure measure : measures) {
					BodyMeasureValue join = new BodyMeasureValue();

					if (maxBodyMeasureValues != null) {
						BodyMeasureValue maxJoin = getBodyMeasureJoinByMeasure(maxBodyMeasureValues, measure);
						if (maxJoin != null) {
							join.setMaxValue(maxJoin.getValue());
						}
					}

					if (minBodyMeasureValues != null) {
						BodyMeasureValue minJoin = getBodyMeasureJoinByMeasure(minBodyMeasureValues, measure);
						if (minJoin != null) {
							join.setMinValue(minJoin.getValue());
						}
					}

					if (prevDayValues != null) {
						BodyMeasureValue prevValue = getBodyMeasureJoinByMeasure(prevDayValues, measure);
						if (prevValue != null) {
							join.setPrevValue(prevValue.getValue());
						}
					}
					join.setBodyMeasure(measure);
					join.setBodyMeasuresDay(day);
					joins.add(join);
				}

				// A CopyOnWriteArrayList lets iterators work on a snapshot while entries are
				// removed from the list.
				this.day.setBodyMeasureValues(new CopyOnWriteArrayList<BodyMeasureValue>(joins));
			}
		} catch (Exception e) {
			Log.e(TAG, "Error createMockDay", e);
		}

		notifyObservers(JOINS_CHANGE, null);
	}

	/**
	 * Unlike the other readers this one does not take the monitor; a null day or a negative pos is
	 * logged and yields null.
	 */
	public BodyMeasureValue getBodyMeasureJoinByPos(int pos) {
		try {
			List<BodyMeasureValue> joins = day.getBodyMeasureValues();
			if (joins != null && pos < joins.size()) {
				return joins.get(pos);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error getBodyMeasureJoinByPos", e);
		}

		return null;
	}

	/**
	 * Needs a loaded day, does not null-check it, and fires no event.
	 */
	public void updateDate(Date date) {
		synchronized (this) {
			day.setDate(date);
		}
	}

	/**
	 * -1 leaves the day unchanged; any other value is read as milliseconds since the epoch.
	 */
	public void setBodyDayDate(long date) {
		if (date != -1) {

			try {
				synchronized (this) {
					if (day != null) {
						day.setDate(new Date(date));
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Error setBodyDayDate", e);
			}
		}
	}

	public List<BodyMeasure> getMeasures() {
		synchronized (this) {
			return measures;
		}
	}

	/**
	 * Removes the measure at position from measures, along with every join whose BodyMeasure is
	 * that same object (reference comparison, not id). JOINS_CHANGE fires only if something was
	 * removed; an out-of-range position throws inside remove, is logged, and no event fires.
	 */
	public void deleteBodyMeasure(int position) {
		boolean fireEvent = false;
		try {
			synchronized (this) {
				BodyMeasure removed = this.measures.remove(position);
				if (removed != null) {
					fireEvent = true;

					List<BodyMeasureValue> joins = this.day.getBodyMeasureValues();
					for (int i = 0; i < joins.size(); i++) {
						BodyMeasureValue join = joins.get(i);
						if (join.getBodyMeasure() == removed) {
							joins.remove(i);
							// Steps back because remove shifts the following joins down one place;
							// without this, the join right after a removed one would be skipped.
							i--;
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Error deleteBodyMeasure", e);
		}

		if (fireEvent) {
			this.notifyObservers(JOINS_CHANGE, null);
		}
	}

	public void setMaxBodyMeasureValues(List<BodyMeasureValue> maxBodyMeasureValues) {
		synchronized (this) {
			this.maxBodyMeasureValues = maxBodyMeasureValues;
		}
	}

	public List<BodyMeasureValue> getMaxBodyMeasureValues() {
		synchronized (this) {
			return maxBodyMeasureValues;
		}
	}

	public void setPrevDayValues(List<BodyMeasureValue> values) {
		synchronized (this) {
			this.prevDayValues = values;
		}
	}

	/**
	 * Throws when no day is loaded; NOTES_UPDATED fires even when the note is unchanged.
	 */
	public void setDayNote(String note) {
		synchronized (this) {
			day.setNotes(note);
		}
		notifyObservers(NOTES_UPDATED, null);
	}

	public synchronized List<BodyMeasureValue> getMinBodyMeasureValues() {
		return minBodyMeasureValues;
	}

	public synchronized void setMinBodyMeasureValues(List<BodyMeasureValue> minBodyMeasureValues) {
		this.minBodyMeasureValues = minBodyMeasureValues;
	}

}
