package com.galberio.core.controllers;

/**
 * Controller state
 *
 */
public interface IControllerState {

    /**
     * Handle message and return messageResult
     *
     * @param what  - messageID
     * @param data  - message Data
     * @return <true> if message was handled
     */
    public boolean handleMessage(int what, Object data);

    /**
     * Handle message and return messageResult
     *
     * @param what - messageID
     * @return <true> if message was handled
     */
    public boolean handleMessage(int what);

    /**
     * Cleanup
     */
    public void dispose();
}
