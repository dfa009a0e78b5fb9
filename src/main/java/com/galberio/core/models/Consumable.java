package com.galberio.core.models;

/**
 * Object which consumes some data
 * 
 *
 * @param <T>
 */
public interface Consumable<T> {

	/**
	 * Sets value
	 * @param value
	 */
	public void consume(T value);
}
