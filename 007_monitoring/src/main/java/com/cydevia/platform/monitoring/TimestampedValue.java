package com.cydevia.platform.monitoring;

import com.cydevia.platform.monitoring.internal.data.IResultData;

import java.io.Serializable;
import java.util.Date;

/**
 * Immutable timestamped value. This generic class is the main storage point for monitoring actions. It can store any
 * type, thus providing the necessary flexibility.
 *
 * @param <T> type of the value.
 */
public class TimestampedValue<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final Date timestamp;
    protected final T value;

    /**
     * Stores value with timestamp of current date.
     *
     * @param value value to store.
     */
    public TimestampedValue(final T value) {
        // The timestamp is the moment of construction, not the moment the value was measured.
        this(new Date(), value);
    }

    /**
     * Stores value with timestamp.
     *
     * @param timestamp timestamp of the value.
     * @param value value to store.
     */
    public TimestampedValue(final Date timestamp, final T value) {
        // A null timestamp is rejected, so getTimestamp never returns null. The value itself may
        // be null.
        if (timestamp == null) {
            throw new IllegalArgumentException("timestamp is null");
        }

        this.timestamp = timestamp;
        this.value = value;
    }

    /**
     * @return timestamp of the value (never null).
     */
    public Date getTimestamp() {
        return timestamp;
    }

    /**
     * @return the stored value.
     */
    public T getValue() {
        return value;
    }

    /**
     * Checks whether this value is a result data.
     *
     * @return true, if the value is result data
     */
    public boolean isResultData() {
        // A null value is never result data, because instanceof is false for null.
        return value instanceof IResultData;
    }

    /**
     * Returns result data if it is one.
     *
     * @return result data, null if it's not
     */
    public IResultData asResultData() {
        if (value instanceof IResultData) {
            return (IResultData) value;
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        // Prints the value followed by the timestamp in brackets. A null value prints as "null".
        return value + " [" + timestamp + "]";
    }
}
