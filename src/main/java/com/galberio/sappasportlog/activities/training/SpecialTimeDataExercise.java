/*
 * Serializable collection of the stopwatch data of every result of one exercise. getResultById
 * walks the list in order and returns the first result with a matching id, or null when there is
 * none. The results list is handed out and replaced by reference.
 */
package com.galberio.sappasportlog.activities.training;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public final class SpecialTimeDataExercise implements Serializable {

	private static final long serialVersionUID = -4190270932011047562L;
	
	private int exerciseId;
	
	private ArrayList<SpecialTimeDataResult> results = new ArrayList<SpecialTimeDataResult>();

	public int getExerciseId() {
		return exerciseId;
	}

	public void setExerciseId(int exerciseId) {
		this.exerciseId = exerciseId;
	}

	public ArrayList<SpecialTimeDataResult> getResults() {
		return results;
	}

	public void setResults(ArrayList<SpecialTimeDataResult> results) {
		this.results = results;
	}
	
	public SpecialTimeDataResult getResultById(int id) {
		SpecialTimeDataResult result;
		for(Iterator<SpecialTimeDataResult> iterator = getResults().iterator(); iterator.hasNext();) {
			result = iterator.next();
			if(result.getResultId() == id) {
				return result;
			}
		}
		return null;
	}
	
}
