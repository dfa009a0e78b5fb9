/*
 * Serializable stopwatch state of one set, kept as epoch milliseconds, where -1 means not set.
 * Either timestamp setter also marks the values as defined, and the flag can be cleared on its
 * own. The position links the object to an adapter row through getSetByPos.
 */
package com.galberio.sappasportlog.activities.training;

import java.io.Serializable;

public final class SpecialTimeData implements Serializable {
	
	private static final long serialVersionUID = 2263374969781419030L;
	
	/**
	 * Starts at -1, and SetsAdapter treats only values above 0 as a set timestamp.
	 */
	private long startTS = -1;
	
	private long endTS = -1;
	
	private int position;
	
	private boolean isValuesDefined;
	
	public SpecialTimeData(int position) {
		this.position = position;
	}

	public long getStartTS() {
		return startTS;
	}

	public void setStartTS(long startTS) {
		isValuesDefined = true;
		this.startTS = startTS;
	}

	public long getEndTS() {
		return endTS;
	}

	public void setEndTS(long endTS) {
		isValuesDefined = true;
		this.endTS = endTS;
	}

	public boolean isValuesDefined() {
		return isValuesDefined;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setValuesDefined(boolean isValuesDefined) {
		this.isValuesDefined = isValuesDefined;
	}
}
