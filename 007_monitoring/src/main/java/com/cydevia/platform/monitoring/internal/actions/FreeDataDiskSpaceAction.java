/*
 * Checks free space on the volume that holds the folder named by the com.cydevia.data system
 * property, both at boot and periodically. execute reads the free space, then tests three levels
 * from worst to mildest: fatal, failure, and a share of capacity. The capacity level also asks the
 * context's storage for a predicted run-out date. Each level sets its own status, a " running low"
 * title and HTML advice naming the folder, and the folder path is read again from the system
 * property on every call.
 */
package com.cydevia.platform.monitoring.internal.actions;

import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.monitoring.Advice;
import com.cydevia.platform.monitoring.IAction;
import com.cydevia.platform.monitoring.IActionContext;
import com.cydevia.platform.monitoring.Result;
import com.cydevia.platform.monitoring.TimestampedValue;
import com.cydevia.platform.monitoring.internal.data.ByteData;

import java.io.File;
import java.util.Date;

/**
 * Reports free space on the volume holding the com.cydevia.data folder. The levels are fatal (100
 * MB or less), failure (1 GB or less), and predicted failure (below a percentage of capacity).
 */
public class FreeDataDiskSpaceAction implements IAction {
    /**
     * Equals 1,073,741,824 bytes. Free space above the fatal limit and up to and including this
     * value is a FAILURE.
     */
    private static final long FREE_SPACE_FOR_FAILURE = 1 * 1024 * 1024 * 1024L; // 1 GB
    /**
     * Equals 104,857,600 bytes. Free space at or below this value is a FATAL_FAILURE.
     */
    private static final long FREE_SPACE_FOR_FATAL_FAILURE = 100 * 1024 * 1024L; // 100 MB
    /**
     * Read once at class load, with a default of "5" meaning 5%. A non-numeric value makes
     * Double.parseDouble throw, so class initialization fails.
     */
    private static final double FREE_SPACE_WARNING_PERCENT = Double.parseDouble(System.getProperty("com.cydevia.platform.monitoring.notifications.freeSpacePercent", "5"));

    @Override
    public Result execute(IActionContext context) {
        long free = calculateFreeSpace();
        ByteData byteData = new ByteData(free, getTitle());
        TimestampedValue<ByteData> value = new TimestampedValue<>(byteData);
        Result.Status status = Result.Status.OK;
        Advice advice = null;
        Date predictedFailure = null;
        
        // The order matters because the fatal range lies inside the failure range. Checking fatal
        // first keeps a 50 MB reading fatal rather than a plain failure.
        if (free <= FREE_SPACE_FOR_FATAL_FAILURE) {
            advice = getAdviceOnFatalFailure(byteData);
            status = Result.Status.FATAL_FAILURE;
            value.asResultData().setResultTitle(getTitle() + " running low");
        } else if (free <= FREE_SPACE_FOR_FAILURE) {
            advice = getAdviceOnFailure(byteData);
            status = Result.Status.FAILURE;
            value.asResultData().setResultTitle(getTitle() + " running low");
        } else if (free / (double)getMaxSpace() < FREE_SPACE_WARNING_PERCENT / 100.0) {
            // Reached only when more than 1 GB is free. With the default of 5, a 500 GB volume
            // with 20 GB free gives 0.04 < 0.05 and becomes PREDICTED_FAILURE, while 30 GB free
            // (0.06) stays OK. The prediction may be null, and the advice text then leaves out the
            // date sentence.
            predictedFailure = context.getStorage().calculatePrediction("result", value, 0, false, false);
            
            status = Result.Status.PREDICTED_FAILURE;
            value.asResultData().setResultTitle(getTitle() + " running low");
            advice = getAdviceOnPredictedFailure(byteData, predictedFailure);
        }

        // predictedFailure can be non-null only on the capacity-percentage path; the other levels
        // pass null.
        return new Result(this, status, value, advice, null, predictedFailure);
    }

    private String getTitle() {
        return "Disk Space";
    }

    private File getDataFolder() {
        // Requires the com.cydevia.data system property; new File(null) throws
        // NullPointerException.
        return new File(System.getProperty("com.cydevia.data"));
    }

    private long getMaxSpace() {
        return FileHelper.getCapacity(getDataFolder());
    }

    private long calculateFreeSpace() {
        return FileHelper.getFreeSpace(getDataFolder());
    }

    /**
     * @return Advice for predicted failure situation.
     */
    private Advice getAdviceOnPredictedFailure(ByteData byteData, Date prediction) {
        // Math.round shows the percent as a whole number, so a setting of 2.5 prints as 3.
        final String advice = "Free space available for data folder... <pre>" + getDataFolder() + "</pre> ...is less than " + Math.round(FREE_SPACE_WARNING_PERCENT) +
                "% of capacity and will run out soon." +
                " Current free space is " + byteData.getResultContent() + ".<br/>" +
                (prediction != null ? "Recent growth of disk occupancy shows that the disk will run out of free space before " + prediction + ".<br/>" : "") +
                "Please take steps to free up more space." +
                " Manually executing the job '" + "jobs.cleanup" + "' is a good first step.";
        Advice result = new Advice(Text.html(advice), new String[0]);

        return result;
    }

    /**
     * @return Advice for failure situation.
     */
    private Advice getAdviceOnFailure(ByteData byteData) {
        final String advice = "Low disk space available for data folder: <pre>" + getDataFolder() + "</pre> (Under "
                + ByteData.formatToBytes(FREE_SPACE_FOR_FAILURE) + "!). Current free space: "
                + byteData.getResultContent() + ".<br/>"
                + "Please take steps to free up more space."
                + " Manually executing the job '" + "jobs.cleanup" + "' is a good first step.";
        Advice result = new Advice(Text.html(advice), new String[0]);

        return result;
    }

    private Advice getAdviceOnFatalFailure(ByteData byteData) {
        final String advice =
                "Very low disk space available for data folder: <pre>" + getDataFolder() + "</pre> (Under "
                        + ByteData.formatToBytes(FREE_SPACE_FOR_FATAL_FAILURE) + "!). Current free space is "
                        + byteData.getResultContent() + ".<br/>" + "Please  take steps to free up more space."
                        + " Manually executing the job '" + "jobs.cleanup" + "' first.<br/>"
                        + "Some data structures may get damaged. "
                        + "If you start to experience any problems, perform a full system reindex.";
        Advice result = new Advice(Text.html(advice), new String[0]);

        return result;
    }

    @Override
    public String getId() {
        return "system.info.disk.data.free";
    }

    @Override
    public String getName() {
        // Calls getDataFolder, so even the name needs the com.cydevia.data property to be set.
        return "Free data disk '" + getDataFolder().getAbsolutePath() + "' space";
    }

    @Override
    public Speed getSpeed() {
        return Speed.FAST;
    }

    @Override
    public Stage[] getStages() {
        // Runs before boot as well as periodically, unlike the memory actions, which run only
        // periodically.
        return new Stage[] { Stage.PREBOOT, Stage.PERIODIC };
    }

    @Override
    public Type getType() {
        return Type.INFO;
    }

    @Override
    public boolean isContextual() {
        return false;
    }

    @Override
    public boolean isTrend() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getDisabledReason() {
        return null;
    }
}
