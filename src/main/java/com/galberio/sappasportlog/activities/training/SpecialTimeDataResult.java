/*
 * Serializable stopwatch data of one result: the exercise and result ids fixed at construction,
 * plus its set list. getSetByPos matches each set's stored position, not its index in the list,
 * returns the first match, and returns null when none matches.
 */
package com.galberio.sappasportlog.activities.training;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public final class SpecialTimeDataResult implements Serializable {

	private static final long serialVersionUID = 6918263135862560623L;
	
	private final int exerciseId;
	
	private final int resultId;
	
	private ArrayList<SpecialTimeData> sets = new ArrayList<SpecialTimeData>();
	
	public SpecialTimeDataResult(int exerciseId, int resultId) {
		super();
		this.exerciseId = exerciseId;
		this.resultId = resultId;
	}

	public int getResultId() {
		return resultId;
	}

	public ArrayList<SpecialTimeData> getSets() {
		return sets;
	}

	public void setSets(ArrayList<SpecialTimeData> sets) {
		this.sets = sets;
	}
	
	public SpecialTimeData getSetByPos(int position) {
		SpecialTimeData set;
		for(Iterator<SpecialTimeData> iterator = getSets().iterator(); iterator.hasNext();) {
			set = iterator.next();
			if(set.getPosition() == position) {
				return set;
			}
		}
		return null;
	}

	public int getExerciseId() {
		return exerciseId;
	}
	
}
