package com.cydevia.platform.monitoring;

/**
 * In some applications, the result may need to be shown in a more user-friendly way - for example, using user-friendly
 * units. It can also provide the units (e.g. KB or hours) for a value
 *
 * @param <T> - type of values this class can translate into.
 */
public interface IResultValueRenderer<T> {

    /**
     * @return the units of the value (e.g. KB or hours)
     */
    public String getUnits();

    /**
     * Retrieves a user-friendly version of the unit.
     *
     * @param value value received from monitoring action result.
     * @return user-friendly string representing the value.
     */
    public String getUserFriendlyValue(T value);
}
