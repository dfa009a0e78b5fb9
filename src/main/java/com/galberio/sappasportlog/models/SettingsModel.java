/*
 * Holds no state of its own; dispose only runs the inherited dispose under the object's lock.
 */
package com.galberio.sappasportlog.models;

import com.galberio.core.models.PropertyObservableImpl;

public class SettingsModel extends PropertyObservableImpl {

    @Override
    public void dispose() {
        synchronized (this) {
            super.dispose();
        }

    }
}
