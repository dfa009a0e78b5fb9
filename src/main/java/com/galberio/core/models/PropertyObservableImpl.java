/*
 * Keeps a list of property listeners without duplicates and calls each of them with a property id
 * and value when a subclass calls notifyObservers. Registration and clearing lock on the list.
 * Notification runs on the caller's thread and takes no lock.
 */
package com.galberio.core.models;

import com.galberio.core.api.Disposable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Thread safe implementation of PropertyObservable interface
 *
 */
public class PropertyObservableImpl implements PropertyObservable, Disposable {

    protected final List<OnPropertyChangeListener> listeners = new CopyOnWriteArrayList<OnPropertyChangeListener>();

    @Override
    public void addListener(OnPropertyChangeListener listener) {
        // The lock makes the contains check and the add one step, so two threads adding the same
        // listener still store it once.
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public void removeListener(OnPropertyChangeListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    protected void notifyObservers(int property, Object value) {
        // CopyOnWriteArrayList iterates over a snapshot, so a listener added or removed during a
        // callback does not change the current pass and causes no ConcurrentModificationException.
        for (OnPropertyChangeListener listener : listeners) {
            listener.onPropertyChange(property, value);
        }
    }

    @Override
    public void dispose() {
        synchronized (listeners) {
            listeners.clear();
        }
    }
}
