package com.galberio.core.controllers;

/**
 * Base class of all controllers.
 *
 */
public abstract class Controller {

    /**
     * Handle message and return result
     *
     * @param what 	- message ID
     * @param data 	- message data
     * @return messageResult
     */
    public abstract int handleMessage(int what, Object data);

    /**
     * Handle message and return result
     *
     * @param what 	- message ID
     * @return int messageResult
     */
    public int handleMessage(int what) {
        // Same as the two-argument form with null data, so subclasses must accept a null data
        // argument.
        return handleMessage(what, null);
    }

    /**
     * Return data model
     * @return model
     */
    public abstract Object getModel();

    /**
     * Cleanup. Called by the framework
     */
    protected void dispose() {

    }
}
