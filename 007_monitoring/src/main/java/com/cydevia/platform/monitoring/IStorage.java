package com.cydevia.platform.monitoring;

/**
 * Read-write storage.
 */
public interface IStorage extends IReadOnlyStorage {

    /**
     * Adds timestamped value to the store.
     *
     * @param key the local key of data to store (non-null).
     * @param value value to be stored appended to the values history (non-null).
     */
    public void addValue(final String key, final TimestampedValue value);

    /**
     * Replaces existing values in the store with timestamped value.
     *
     * @param key the local key of data to replace (non-null).
     * @param value value to be stored (can not be null, use clear otherwise).
     */
    public void setValue(final String key, final TimestampedValue value);

    /**
     * Removes values with given key from the storage.
     *
     * @param key the local key of data to clear.
     */
    public void clear(final String key);

    /**
     * Stores the result of the current monitoring action execution. The result can be accessed via methods of read-only
     * storage such as <code>getLastValue(KEY_RESULT)</code> or <code>getLastResult</code>.
     *
     * @param result result to add.
     *
     * @see #KEY_RESULT
     * @see #getLastResult()
     */
    public void setLastResult(Result result);

}
