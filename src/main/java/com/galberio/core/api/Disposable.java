package com.galberio.core.api;

/**
 * Subclasses must release any allocated resources, listeners, etc
 *
 */
public interface Disposable {

	/**
	 * Implementations release whatever they hold, so the object should not be used after this
	 * call.
	 */
	public void dispose();
}
