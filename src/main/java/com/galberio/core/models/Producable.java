package com.galberio.core.models;

/**
 * Object which produces some data
 * 
 *
 * @param <I>
 */
public interface Producable<I, O> {
	
	/**
	 * Returns some value
	 * @return some value
	 */
	public I produce();
	
	/**
	 * Takes a value of the produced type and returns a value of the second type parameter.
	 */
	public O consume(I value);
}
