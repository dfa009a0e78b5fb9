package com.galberio.core.controllers;

/**
 * Describes behavior of stateful controller
 *
 */
public interface IStatefulController {

    /**
     * Set state of the controller
     *
     * @param state
     */
    public void setState(IControllerState state);
}
