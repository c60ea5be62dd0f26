/*
 * Logs numbered startup phases and how long each took, using a stopwatch and counters held in
 * static fields. logPhaseStart raises a global phase counter and logs a dashed separator plus
 * "name (Phase: n/total)". logPhaseEnd logs the time since the previous timing reading and asks
 * TxLogger for a summary. stopMeasurement drops the stopwatch, after which phase ends report zero.
 */
package com.cydevia.platform.startup;

import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.internal.TxLogger;

public class StartupMonitor
{
    private static final Logger log = Logger.getLogger("com.cydevia.platform.startup");
    public static boolean persistenceStartedOK = false;

    private static MeasureTime measureTime = new MeasureTime();
    private static long elapsedTime = 0L;
    private static StringBuffer phaseSeparator = new StringBuffer();
    private static final char phaseSepChar = '-';
    private static final int phaseSepCharLength = 30;
    private static int numberOfPhases = 9;
    private static int phaseNumber = 0;

    /**
     * Builds the 30-dash separator once, at class load.
     */
    static
    {
        for (int i = 0; i < phaseSepCharLength; ++i)
            phaseSeparator.append(phaseSepChar);
    }

    synchronized public static void setNumberOfPhases(int numberOfPhases)
    {
        StartupMonitor.numberOfPhases = numberOfPhases;
    }

    synchronized private static int getNumberOfPhases()
    {
        return numberOfPhases;
    }

    /**
     * Only creates a stopwatch after stopMeasurement cleared it; an existing one and its baseline
     * stay as they are.
     */
    public static void startMeasurement()
    {
        if (measureTime == null)
        {
            measureTime = new MeasureTime();
            elapsedTime = 0L;
        }
    }

    public static void logPhaseStart(String s)
    {
        // No method here resets phaseNumber, so counts keep rising past numberOfPhases.
        StartupMonitor.phaseNumber++;
        log.info(phaseSeparator);
        log.info(s + " (Phase: " + phaseNumber + "/" + getNumberOfPhases() + ")");
    }

    public static void logPhaseChild(String s)
    {
        log.info(" -- " + s);
    }

    public static void logPhaseEnd(String s)
    {
        String timeInfo = getElapsedTime();
        log.info(s + " ... took " + timeInfo);
        TxLogger.logGlobalSummary("Summary for '" + s + "'");
    }

    public static void stopMeasurement()
    {
        measureTime = null;
    }

    public static void logRawData(String message)
    {
        logRawData(4, message);
    }

    public static void logRawData(int severity, String message)
    {
        log.log(severity, message);
    }

    private static String getElapsedTime()
    {
        double v = MeasureTime.getNumSeconds(getDiffTime());

        // round to hundredth of a second
        v = ((int) (v * 100 + 0.5)) / 100.0;

        return " [ TIME " + v + " s. ]";
    }

    private static long getDiffTime()
    {
        long diffElapsedTime = 0; //no running measurement yields 0 time

        if (measureTime != null)
        {
            //measureTime is null once the measurement was stopped
            long currentElapsedTime = measureTime.getElapsedTime();
            // Storing the new reading as the baseline makes each logPhaseEnd report time since the
            // previous one, not since the start.
            diffElapsedTime = currentElapsedTime - elapsedTime;
            elapsedTime = currentElapsedTime;
        }

        return diffElapsedTime;
    }
}
