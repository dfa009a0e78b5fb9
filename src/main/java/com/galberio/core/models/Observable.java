package com.galberio.core.models;

/**
 * Observable object. When object is changed - synchronously notifies all registered listeners.
 * 
 * @see OnChangeListener
 * 
 *
 * @param <T>
 */
public interface Observable<T> {

	/**
	 * Adds listener. Listener will receive all notifications until removed.
	 * 
	 * @param listener
	 */
	public void addListener(OnChangeListener<T> listener);
	
	/**
	 * Removes previously added listener
	 * 
	 * @param listener
	 */
	public void removeListener(OnChangeListener<T> listener);
}
