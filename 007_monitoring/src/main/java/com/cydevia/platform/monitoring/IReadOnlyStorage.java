package com.cydevia.platform.monitoring;

import com.cydevia.platform.monitoring.internal.data.INumericResultData;

import java.util.Date;
import java.util.List;

/**
 * Read-only storage where the results of monitoring actions are retained. In addition to the results the monitoring
 * action itself can create other time-stamped data and monitor its historical changes. Use the
 * <code>calculatePrediction</code> method to make a rough prediction of the next item.
 */
public interface IReadOnlyStorage {

    /**
     * Reserved key for the <code>Result</code> that was stored with the <code>setLastResult</code> method.
     */
    public static final String KEY_RESULT = "result";

    /**
     * Local key is unique within the <code>IAction</code> scope, just like a local variable in a Java method belongs to
     * that method only.
     *
     * @return keys of data.
     */
    public String[] getKeys();

    /**
     * @param key the local key of data to look for (non-null).
     * @return the last value stored under a given key (might be null).
     */
    public TimestampedValue getLastValue(final String key);

    /**
     * @param key the local key of data to look for (non-null).
     * @return a list of values stored under a given key.
     */
    public List<TimestampedValue> getValues(final String key);

    /**
     * Once the result is stored for the last execution of a <code>IAction</code> with the
     * <code>setLastResult</code> method it can be retrieved here.
     */
    public Result getLastResult();

    /**
     * Calculates the time at which the values stored under a given key are predicted to reach a given value. A
     * <code>INumericResultData</code> is used as the type of the predicted value.
     *
     * @param key the local key of data to look for (non-null).
     * @param predictionValue the predicted value (non-null).
     * @param predictionStep numeric parameter of the prediction.
     * @param predictionIncreasing whether to test distance in + or - direction.
     * @param predictionInclusive whether predicted value should match the true value exactly or only be adjacent to it.
     * @return the prediction value or null, if it cannot be predicted.
     */
    public Date calculatePrediction(final String key, final TimestampedValue<? extends INumericResultData> predictionValue, Number predictionStep, boolean predictionIncreasing, boolean predictionInclusive);

}
