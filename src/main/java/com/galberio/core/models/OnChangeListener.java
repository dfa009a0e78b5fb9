package com.galberio.core.models;

/**
 * Listener which is notified by Observed object. Notifications are sent in the same thread as observed event happenned.
 * Listeners might be added to Observable object through {@link Observable}.
 * 
 * @see Observable  
 * 
 *
 * @param <T>
 */
public interface OnChangeListener<T> {
	
	/**
	 * Called when value was changed
	 * 
	 * @param value
	 */
	public void onChange(T value);
}
