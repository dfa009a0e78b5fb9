package com.galberio.core.models;

/**
 * Property Observable object. Notifies listeners when one of its property is changed.
 *
 */
public interface PropertyObservable {

    /**
     * Adds listener. Listener will receive all notifications until removed.
     *
     * @param listener
     */
    public void addListener(OnPropertyChangeListener listener);

    /**
     * Removes previously added listener
     *
     * @param listener
     */
    public void removeListener(OnPropertyChangeListener listener);

    /**
     * Listener which is notified by {@link PropertyObservable}. Notifications are sent in the same thread as observed event happened.
     * Listeners might be added to {@link PropertyObservable} through {@link PropertyObservable#addListener(PropertyObservable.OnPropertyChangeListener)}.
     *
     */
    public interface OnPropertyChangeListener {

        /**
         * Called when value was changed
         *
         * @param property First argument
         * @param value Second argument
         */
        public void onPropertyChange(int property, Object value);
    }
}
