/*
 * Thread-safe map from exercise sets to strings that also carries a total count fixed at
 * construction, independent of how many entries the map holds.
 */
package com.galberio.sappasportlog.activities.training;

import com.galberio.sappasportlog.persistence.entities.ExerciseSet;

import java.util.concurrent.ConcurrentHashMap;

public class ExerciseSetsData extends ConcurrentHashMap<ExerciseSet, String> {
	private static final long serialVersionUID = -1186365281893424799L;
	private final int total;

	public ExerciseSetsData(int len) {
		super();
		this.total = len;
	}
	
	public int getTotal() {
		return total;
	}
}
