/*
 * Keeps, for one storage id, lists of timestamped monitoring values per key in a single file that
 * holds a Java-serialized Map, and fits a straight line through them to predict when a numeric
 * value will reach a limit. Each read and each write loads the whole map from the file, and each
 * write saves the whole map back, all under a read/write lock owned by this instance; nothing is
 * cached in memory between calls. Lists are kept sorted newest first, so index 0 is always the
 * latest value. setLastResult ties in with StorageFactory, which records the result in its shared
 * last-results files, and then stores the result under a reserved key and in the "result" history.
 */
package com.cydevia.platform.monitoring.internal;

import com.cydevia.core.util.DateUtils;
import com.cydevia.core.util.FileHelper;
import com.cydevia.platform.monitoring.IStorage;
import com.cydevia.platform.monitoring.MonitoringException;
import com.cydevia.platform.monitoring.Result;
import com.cydevia.platform.monitoring.TimestampedValue;
import com.cydevia.platform.monitoring.internal.data.INumericResultData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.math.stat.regression.SimpleRegression;
import org.apache.log4j.Logger;

public class Storage implements IStorage {
    /**
     * Setting this system property to true makes calculatePrediction return null at once.
     */
    private static final String PROP_MONITORING_PREDICTION_DISABLED = "com.cydevia.platform.monitoring.prediction.disabled";

    private static final String PROP_MONITORING_PREDICTION_HISTORY = "com.cydevia.platform.monitoring.prediction.history";
    /**
     * Default passed to DateUtils.roolDay to set how far back calculatePrediction reads stored
     * samples.
     */
    private static final int DEF_MONITORING_PREDICTION_HISTORY = 7;

    private static final String PROP_MONITORING_PREDICTION_OUTLOOK = "com.cydevia.platform.monitoring.prediction.outlook";
    /**
     * Default passed to DateUtils.roolDay to set the latest predicted date that is still reported.
     */
    private static final int DEF_MONITORING_PREDICTION_OUTLOOK = 3;

    private static final String PROP_MONITORING_PREDICTION_SAMPLES_MIN = "com.cydevia.platform.monitoring.prediction.samples.min";
    /**
     * Fewer regression points than this gives no prediction; the count includes the passed-in
     * latest value as well as the stored ones in the window.
     */
    private static final int DEF_MONITORING_PREDICTION_SAMPLES_MIN = 200;

    /**
     * Reserved key under which setLastResult keeps the whole Result; it lives in the same map as
     * ordinary keys, so getKeys returns it too.
     */
    private static final String LAST_RESULT_KEY = "_last_result";

    private final StorageFactory storageFactory;
    private final String storageId;
    private final File storageFile;
    /**
     * When true, setLastResult appends each result value to the "result" list; when false, that
     * list only ever holds the latest value.
     */
    private final boolean trend;

    public Storage(StorageFactory storageFactory,
            String storageId,
            File storageFile,
            boolean trend) {
        this.storageFactory = storageFactory;
        this.storageId = storageId;
        this.storageFile = storageFile;
        this.trend = trend;
    }

    @SuppressWarnings("cast")
    public String getStorageId() {
        return storageId;
    }

    //lock when reading or writing
    private ReadWriteLock storageFileLock = new ReentrantReadWriteLock();

    /**
     * A missing file gives an empty map. Any failure, whether I/O, a bad stream, an unknown class
     * or a stored object that is not a Map, is logged, the file is deleted and an empty map is
     * returned. Callers therefore see lost data as an empty storage, not as an error. The cast to
     * the generic type does not check the list contents.
     */
    @SuppressWarnings({ "unchecked", "cast", "rawtypes" })
    private Map<String, List<TimestampedValue>> loadStorageFile() {
        if (!storageFile.exists()) {
            return new HashMap();
        }
        try {
            FileInputStream fis = new FileInputStream(storageFile);
            try {
                ObjectInputStream ois = new ObjectInputStream(fis);
                try {
                    Map map = (Map) ois.readObject();
                    return (Map<String, List<TimestampedValue>>) map;
                } finally {
                    ois.close();
                }
            } finally {
                fis.close();
            }
        } catch (Exception e) {
            String msg = new StringBuilder("Error occured while loading monitoring storage file '").append(storageFile)
                    .append("' - deleting.")
                    .toString();
            LoggerFacade.log.warn(msg, e);
            try {
                FileHelper.delete(storageFile);
            } catch (IOException e1) {
                LoggerFacade.log.warn(new StringBuilder("Error deleting monitoring storage file '").append(storageFile)
                        .toString(), e1);
            }
            return new HashMap();
        }
    }

    /**
     * Hands FileHelper.safeSave a callback that serializes the whole map into the file it is
     * given. Failures are only logged, so addValue, clear and setValue do not report a failed save
     * to their callers.
     */
    private void saveStorageFile(final Map<String, List<TimestampedValue>> map) {
        try {
            FileHelper.safeSave(storageFile, new FileHelper.ISafeSaver() {

                @Override
                public void save(File file) throws IOException {
                    FileOutputStream fos = new FileOutputStream(file);
                    try {
                        ObjectOutputStream oos = new ObjectOutputStream(fos);
                        try {
                            oos.writeObject(map);
                        } finally {
                            oos.close();
                        }
                    } finally {
                        fos.close();
                    }
                }
            });
        } catch (Exception e) {
            String msg = new StringBuilder("Error occured while saving monitoring storage file '").append(storageFile)
                    .append("': ")
                    .append(e.getLocalizedMessage())
                    .append(" - ignoring")
                    .toString();
            LoggerFacade.log.warn(msg, e);
        }
    }

    /**
     * Always ends by throwing a MonitoringException that wraps e, after logging it with the
     * storage id and file name. Callers rely on this to leave the method.
     */
    private void logAndThrowStorageError(Exception e) {
        String msg = new StringBuilder("Error occured while working with monitoring storage '").append(storageId)
                .append("' (file '")
                .append(storageFile)
                .append("'): ")
                .append(e.getLocalizedMessage())
                .toString();
        LoggerFacade.log.error(msg, e);
        throw new MonitoringException(msg, e);
    }

    /**
     * Sorts by timestamp, newest first. getLastValue and the early break in calculatePrediction's
     * history loop both depend on this order.
     */
    private Comparator<TimestampedValue> timestampedValueComparator = new Comparator<TimestampedValue>() {
        @Override
        public int compare(final TimestampedValue o1, final TimestampedValue o2) {
            return o2.getTimestamp().compareTo(o1.getTimestamp()); //compare in reverse order
        }
    };

    /**
     * Runs load, append, re-sort and save under the write lock, so two writers on this instance
     * cannot interleave their read-modify-write cycles. Example: [t3, t1] plus t2 becomes [t3, t2,
     * t1]. Collections.sort is stable, so a new value whose timestamp equals an existing one's
     * stays after it.
     */
    @SuppressWarnings("cast")
    @Override
    public void addValue(String key, TimestampedValue value) {
        storageFileLock.writeLock().lock();
        try {
            Map<String, List<TimestampedValue>> storage = loadStorageFile();
            List<TimestampedValue> values = storage.get(key);
            if (values == null) {
                values = new ArrayList<TimestampedValue>();
                storage.put(key, values);
            }
            values.add(value);
            Collections.sort(values, timestampedValueComparator);
            saveStorageFile(storage);
        } catch (Exception e) {
            logAndThrowStorageError(e);
        } finally {
            storageFileLock.writeLock().unlock();
        }
    }

    /**
     * Removing a key that is absent still rewrites the file.
     */
    @Override
    public void clear(String key) {
        storageFileLock.writeLock().lock();
        try {
            Map<String, List<TimestampedValue>> storage = loadStorageFile();
            storage.remove(key);
            saveStorageFile(storage);
        } catch (Exception e) {
            logAndThrowStorageError(e);
        } finally {
            storageFileLock.writeLock().unlock();
        }
    }

    /**
     * The write lock is held across the whole sequence, so other threads cannot interleave with
     * it. The nested calls re-enter the same reentrant lock, and getLastResult can take the read
     * lock because this thread already holds the write lock.
     */
    @SuppressWarnings("cast")
    @Override
    public void setLastResult(Result result) {
        storageFileLock.writeLock().lock();
        try {
            // A RUNNING result keeps the previous value, advice and prediction and takes only its
            // action, status and job unit from the new one. An in-progress run therefore does not
            // blank out the last known outcome.
            if (result.getStatus() == Result.Status.RUNNING) { //do not override OK, FAILED, ...
                Result prevResult = getLastResult();
                if (prevResult != null) {
                    result = new Result(result.getAction(),
                            result.getStatus(),
                            prevResult.getValue(),
                            prevResult.getAdvice(),
                            result.getJobUnit(),
                            prevResult.getPrediction());
                }
            }

            //save LastResult
            storageFactory.updateLastResult(this, result);

            //store last result
            setValue(LAST_RESULT_KEY, new TimestampedValue(result));

            //add result to result list
            TimestampedValue value = result.getValue();
            // Trend storages build up the history under "result" that calculatePrediction can fit;
            // other storages keep a single entry there.
            if (trend) {
                addValue("result", value);
            } else {
                setValue("result", value);
            }
        } finally {
            storageFileLock.writeLock().unlock();
        }

    }

    /**
     * Done as clear followed by addValue, each of which loads and saves the file. The outer write
     * lock keeps readers from seeing the state between the two steps.
     */
    @Override
    public void setValue(String key, TimestampedValue value) {
        storageFileLock.writeLock().lock();
        try {
            clear(key);
            addValue(key, value);
        } finally {
            storageFileLock.writeLock().unlock();
        }
    }

    /**
     * The returned keys include LAST_RESULT_KEY and "result" whenever setLastResult has run.
     */
    @Override
    public String[] getKeys() {
        storageFileLock.readLock().lock();
        try {
            Map<String, List<TimestampedValue>> map = loadStorageFile();
            Set<String> keys = map.keySet();
            return keys.toArray(new String[keys.size()]);
        } catch (Exception e) {
            logAndThrowStorageError(e);
        } finally {
            storageFileLock.readLock().unlock();
        }
        // Reached only if logAndThrowStorageError returned, which it never does.
        return new String[0];
    }

    /**
     * Returns null when nothing is stored under LAST_RESULT_KEY; otherwise casts the newest
     * entry's value to Result.
     */
    @SuppressWarnings({ "rawtypes", "cast" })
    @Override
    public Result getLastResult() {
        TimestampedValue lastResultValue = getLastValue(LAST_RESULT_KEY);
        if (lastResultValue != null) {
            return (Result) lastResultValue.getValue();
        }
        return null;
    }

    /**
     * Index 0 is the newest value because the lists are kept in timestampedValueComparator order.
     */
    @Override
    public TimestampedValue getLastValue(String key) {
        List<TimestampedValue> values = getValues(key);
        if (values.isEmpty()) {
            return null;
        }
        return values.get(0);
    }

    /**
     * The map is deserialized afresh on each call, so the returned unmodifiable list is a snapshot
     * that later writes do not change.
     */
    @Override
    public List<TimestampedValue> getValues(String key) {
        storageFileLock.readLock().lock();
        try {
            Map<String, List<TimestampedValue>> storage = loadStorageFile();
            List<TimestampedValue> values = storage.get(key);
            if (values != null) {
                return Collections.unmodifiableList(values);
            }
            return Collections.emptyList();
        } catch (Exception e) {
            logAndThrowStorageError(e);
        } finally {
            storageFileLock.readLock().unlock();
        }
        return Collections.emptyList();
    }

    /**
     * Read from system properties on each call, so a change applies to the next prediction; a
     * missing or non-integer property falls back to the default.
     */
    private int getPredictionHistory() {
        return Integer.getInteger(PROP_MONITORING_PREDICTION_HISTORY, DEF_MONITORING_PREDICTION_HISTORY);
    }

    private int getPredictionOutlook() {
        return Integer.getInteger(PROP_MONITORING_PREDICTION_OUTLOOK, DEF_MONITORING_PREDICTION_OUTLOOK);
    }

    private int getPredictionSamplesMin() {
        return Integer.getInteger(PROP_MONITORING_PREDICTION_SAMPLES_MIN, DEF_MONITORING_PREDICTION_SAMPLES_MIN);
    }

    /**
     * x is the timestamp in epoch milliseconds and y the numeric result, so the fitted slope is
     * the change in value per millisecond.
     */
    private void addRegressionData(SimpleRegression regression, TimestampedValue<? extends INumericResultData> value) {
        long date = value.getTimestamp().getTime();
        INumericResultData numericData = value.asResultData().asNumericResultData();
        Number num = numericData.getValue();
        Logger log = LoggerFacade.log;
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("addRegressionData: date/x=").append(date)
                    .append(", num/y=")
                    .append(num)
                    .toString());
        }
        regression.addData(date, num.doubleValue());
    }

    /**
     * JVM start time, used as the earliest sample time when sinceStart is set.
     */
    private Date getStartTime() {
        RuntimeMXBean mx = ManagementFactory.getRuntimeMXBean();
        return new Date(mx.getStartTime());
    }

    /**
     * Fits a least-squares line through last and through the stored values of key that are not
     * older than the history limit, then solves it for the time at which it reaches limit. Returns
     * null if prediction is disabled, if there are too few samples, or if the solved time does not
     * lie between now and the outlook limit.
     */
    @Override
    public Date calculatePrediction(String key,
            TimestampedValue<? extends INumericResultData> last,
            Number limit,
            boolean highLimit,
            boolean sinceStart) {
        if (Boolean.getBoolean(PROP_MONITORING_PREDICTION_DISABLED)) {

            return null;
        }
        Logger log = LoggerFacade.log;
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("calculatePrediction: key=").append(key)
                    .append(", last=")
                    .append(last)
                    .append(", limit=")
                    .append(limit)
                    .append(", highLimit=")
                    .append(highLimit)
                    .append(", sinceStart=")
                    .append(sinceStart)
                    .toString());
        }
        SimpleRegression regression = new SimpleRegression();
        addRegressionData(regression, last);

        //calculate history limit
        Date historyLimit = DateUtils.roolDay(new Date(), getPredictionHistory(), false);
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("calculatePrediction: historyLimit=").append(historyLimit).toString());
        }

        //check server start order
        Date serverStart = getStartTime();
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("calculatePrediction: serverStart=").append(serverStart).toString());
        }
        //if dates overlay, consider hit after server restart
        if (sinceStart && serverStart.after(historyLimit)) {
            historyLimit = serverStart;

            if (log.isDebugEnabled()) {
                log.debug("calculatePrediction: serverStart is after historyLimit");
            }
        }

        //load values for regression
        List<TimestampedValue> values = getValues(key);
        // Values are newest first, so the first one older than historyLimit ends the loop. last is
        // added on top of these, even when it is also stored under key.
        for (TimestampedValue value : values) {
            if (value.getTimestamp().before(historyLimit)) {
                break;
            }

            addRegressionData(regression, value);
        }

        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("calculatePrediction: N=").append(regression.getN()).toString());
        }

        //do not predict on small amount of values
        if (regression.getN() < getPredictionSamplesMin()) {
            if (log.isDebugEnabled()) {
                log.debug("calculatePrediction: not enough samples");
            }
            return null;
        }

        //calculate outlook limit
        Date outlookLimit = DateUtils.roolDay(new Date(), getPredictionOutlook(), true);
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("calculatePrediction: outlookLimit=").append(outlookLimit).toString());
        }

        // Solving limit = intercept + slope * x for x gives the predicted time in ms. Example:
        // intercept -10, slope 1e-10 and limit 90 give x = (90 + 10) / 1e-10 = 1e12 ms. A slope of
        // 0 makes the quotient infinite or NaN, which Math.round turns into Long.MAX_VALUE,
        // Long.MIN_VALUE or 0, and the range check below rejects all three.
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("calculatePrediction: intercept=").append(regression.getIntercept())
                    .append(", slope=")
                    .append(regression.getSlope())
                    .toString());
        }

        //calculate date of predicted failure
        Date predictedFailure = new Date(
                Math.round((limit.doubleValue() - regression.getIntercept()) / regression.getSlope()));
        if (log.isDebugEnabled()) {
            log.debug(new StringBuilder("calculatePrediction: predictedFailure=").append(predictedFailure).toString());
        }

        //ignore out of range dates
        if (predictedFailure.after(outlookLimit) || predictedFailure.before(new Date())) {
            if (log.isDebugEnabled()) {
                log.debug("calculatePrediction: prediction out of range");
            }
            predictedFailure = null;
        }
        return predictedFailure;
    }
}
