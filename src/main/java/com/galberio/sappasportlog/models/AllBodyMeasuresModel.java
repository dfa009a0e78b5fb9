package com.galberio.sappasportlog.models;

import android.util.Log;

import com.galberio.core.models.PropertyObservableImpl;
import com.galberio.sappasportlog.persistence.entities.BodyMeasure;
import com.galberio.sappasportlog.persistence.entities.BodyMeasureValue;
import com.galberio.sappasportlog.persistence.entities.BodyMeasuresDay;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AllBodyMeasuresModel extends PropertyObservableImpl {

	private static final String TAG = AllBodyMeasuresModel.class.getSimpleName();

	/** Is supposed to fired when the bodyMeasures change */ 
	public static final int BODY_MEASURES_CHANGE = 2;

	/** Fired when a day has been deleted */
	public static final int DAY_DELETED = 5;

	/** Is supposed to fired when the flag startupDone changes */ 
	public static final int STARTUP_DONE_CHANGE = 1;

	/** Fired when fetching has been canceled */
	public static final int FETCHING_CANCELED = 4;

	/** Defines how many measures are supposed to be shown per day */
	private static final int MAX_MEASURES_PER_DAY = 3;
		
	/** 
	 * The {@link BodyMeasure}s being listed by the view.
	 */
	private List<BodyMeasure> measures;
	
	/** Days to show */
	private List<BodyMeasuresDay> bodyMeasureDays = new CopyOnWriteArrayList<BodyMeasuresDay>();

	/** Page of the current List that is being shown */
	private int currentPage = 0;

	/** Whether the last page has been loaded */
	private boolean isLastPage = false;

	/** Flag indicating whether startup is done */
	private boolean isStartupDone;
	
	/**
	 * Both lists are nulled, so any later setter call that touches them fails.
	 */
	@Override
	public void dispose() {

		synchronized (this) {

			try {

				measures = null;
				bodyMeasureDays = null;
				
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
		
		boolean fireEvent = false;

		synchronized (this) {
			
			// Just fire event if value is really changed
			if (this.isStartupDone != isStartupDone) {
			
				this.isStartupDone = isStartupDone;
				fireEvent = true;
			}
		}
		
		if (fireEvent) {
			notifyObservers(STARTUP_DONE_CHANGE, null);
		}
	}

	public List<BodyMeasuresDay> getBodyMeasureDays() {

		synchronized (this) {
			return bodyMeasureDays;
		}
	}
	
	/**
	 * Links each value to its BodyMeasure from the list of known measures and drops values whose
	 * measure is unknown. Each day then gets at most three linked values, and the days are
	 * appended to the current page. Needs setBodyMeasures first; any exception is only logged.
	 */
	public void setBodyMeasureDaysInfo(List<BodyMeasuresDay> bodyMeasureDays, List<BodyMeasureValue> bodyMeasureValues) {

		synchronized (this) {

			try {

				// Values whose body measure is still known
				final List<BodyMeasureValue> valuesWithMeasure = new ArrayList<BodyMeasureValue>();

				// 1. Iterate bodyMeasureValues
				Iterator<BodyMeasureValue> bmvItr = bodyMeasureValues.iterator();
				while (bmvItr.hasNext()) {

					// 1.1 -> next entry
					final BodyMeasureValue bodyMeasureValue = bmvItr.next();

					// 2. Find the body measure of bodyMeasureValue
					for (BodyMeasure measure : measures) {

						// Ids are compared with ==; a value with no BodyMeasure throws and aborts
						// the whole batch.
						if (measure.getId() == bodyMeasureValue.getBodyMeasure().getId()) {

							// 2.1 -> if we found a match, set the {@link BodyMeasure} to
							// the {@link BodyMeasureValue} and add it to
							// the list of processed {@link BodyMeasureValue}s
							bodyMeasureValue.setBodyMeasure(measure);
							valuesWithMeasure.add(bodyMeasureValue);
							
							break; // interrupt loop over {@link BodyMeasure}s 
						}
					}
				}
				
				// 3. Iterate through the list of newly fetched days
				for (BodyMeasuresDay day : bodyMeasureDays) {
					
					// A day with no matching values gets an empty list, not null.
					final List<BodyMeasureValue> newValues = new ArrayList<BodyMeasureValue>();
					
					// 3.1 Iterate through the processed list of {@link BodyMeasureValue}s
					for (BodyMeasureValue bodyMeasureValue : valuesWithMeasure) {
						
						// 3.1.1 if the value belongs to the day, add it to the resultset
						if ((bodyMeasureValue.getBodyMeasure() != null)
								&& (bodyMeasureValue.getBodyMeasuresDay().getId() == day.getId())) {

							newValues.add(bodyMeasureValue);

							// only add as many entries to the day as defined by MAX_MEASURES_PER_DAY
							if (newValues.size() >= MAX_MEASURES_PER_DAY) {
								break;
							}							
						}
					}
					
					// 3.2 Add the values to the day
					day.setBodyMeasureValues(new CopyOnWriteArrayList<BodyMeasureValue>(newValues));
				}
				
				// add all newly fetched days to result list
				this.bodyMeasureDays.addAll(bodyMeasureDays);
				
				// fire event
				notifyObservers(BODY_MEASURES_CHANGE, null);

			} catch (Exception e) {

				Log.e(TAG, "Error setBodyMeasureInfo", e);
			}
		}
	}

	public void setBodyMeasures(List<BodyMeasure> measures) {

		synchronized (this) {
			this.measures = measures;
		}
	}

	public List<BodyMeasure> getBodyMeasures() {
		synchronized (this) {
			return measures;
		}
	}

	public int getCurrentPage() {

		synchronized (this) {
			return currentPage;
		}
	}

	public void setCurrentPage(int currentPage) {

		synchronized (this) {
			this.currentPage = currentPage;
		}
	}

	public boolean isLastPage() {

		synchronized (this) {
			return isLastPage;
		}
	}

	public void setLastPage(boolean isLastPage) {

		synchronized (this) {
			this.isLastPage = isLastPage;
		}
	}

	/**
	 * Puts in a new list rather than clearing the old one, so a list returned earlier by the
	 * getter keeps its old days.
	 */
	public void resetPage() {

		synchronized (this) {

			this.isLastPage = false;
			this.currentPage = 0;
			this.bodyMeasureDays = new CopyOnWriteArrayList<BodyMeasuresDay>();
		}
	}

	/**
	 * Notifies without holding the lock, since there is no state to change.
	 */
	public void setFetchingCanceled() {
		notifyObservers(FETCHING_CANCELED, null);
	}

	public void deleteDay(BodyMeasuresDay bodyMeasuresDay) {
		
		try {
			
			final boolean dayWasRemoved;
			
			// Notifies outside the lock so observers can call back into this model; nothing is
			// fired if the day was not in the list.
			synchronized (this) {
				dayWasRemoved = bodyMeasureDays.remove(bodyMeasuresDay);
			}
			
			if (dayWasRemoved) {
				
				notifyObservers(DAY_DELETED, bodyMeasuresDay.getId());				
			}
			
		} catch (Exception e) {
			
			Log.e(TAG, "Error deleteDay", e);
		}
	}
}
