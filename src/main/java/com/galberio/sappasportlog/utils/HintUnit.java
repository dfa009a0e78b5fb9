package com.galberio.sappasportlog.utils;

/**
 * A hint for HintUtil: the layout to show, and the preference key under which SharedPrefsUtils
 * counts the calls until it is shown at the maxTimes-th one.
 */
public class HintUnit {

	/**
	 * Each hint needs its own key, since its call count is kept under that key.
	 */
	final String prefKey;
	final int layoutResId;
	final int maxTimes;

	public HintUnit(String prefKey, int layoutResId, int maxTimes) {
		this.prefKey = prefKey;
		this.layoutResId = layoutResId;
		this.maxTimes = maxTimes;
	}
}
