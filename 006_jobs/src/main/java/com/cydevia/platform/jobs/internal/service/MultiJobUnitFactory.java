/*
 * Builds job units that run several scheduled jobs as one composite job, either one after another
 * or all at once, with groups nested inside groups. The descriptor offers three boolean flags and
 * a required "jobs" list. Its values are converted into MultiJobExecutionRequest trees, including
 * from strings where '|' separates parallel groups and ',' separates sequential steps, each step
 * looked up by scheduler label. When run, a unit fixes its root request, logs the tree while
 * assigning labels, schedules each child, joins it and folds the collected failures into one
 * status. Both service setters must be called before units are used.
 */
package com.cydevia.platform.jobs.internal.service;

import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IMultiJobUnit;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.JobState;
import com.cydevia.platform.jobs.MultiJobExecutionRequest;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;
import com.cydevia.platform.jobs.scheduler.JobExecutionRequest;
import com.cydevia.platform.jobs.scheduler.JobSchedule;
import com.cydevia.platform.jobs.scheduler.NodeSelector;
import com.cydevia.platform.jobs.spi.AbstractJobParameter;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.platform.jobs.spi.BasicJobDescriptor;
import com.cydevia.platform.jobs.spi.JobParameterPrimitiveType;
import com.cydevia.platform.jobs.spi.SimpleJobParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiJobUnitFactory implements IJobUnitFactory {
    
    /**
     * Resolved once at class initialization and shared by every descriptor this factory builds.
     */
    private static final String JOB_LABEL = Localization.getString("cydevia.jobs.multi.job");
    
    /**
     * Outcome of a sub-job that did not succeed: either a known cause with an aborted flag, or an
     * unknown state when the job's status could not be read. A null JobFailure stands for success
     * throughout runInternal.
     */
    private static class JobFailure {
        
        private String cause;
        private boolean aborted;
        private boolean unknownState;
        
        /**
         * Known failure; unknownState stays false.
         */
        public JobFailure(String cause, boolean aborted) {
            this.cause = cause;
            this.aborted = aborted;
        }
        
        /**
         * Unreadable outcome; cause stays null and aborted stays false, so the summary uses the
         * message that takes no cause.
         */
        public JobFailure(boolean unknownState) {
            this.unknownState = unknownState;
        }
        
        public String getCause() {
            return cause;
        }
        
        public boolean isAborted() {
            return aborted;
        }

        public boolean isUnknownState() {
            return unknownState;
        }
        
    }
    
    @Override
    public IJobUnit createJobUnit(String name) throws GenericJobException {
        // The unit keeps this factory as its creator, which scheduleJob later uses to create
        // nested units for sub-groups.
        return new MultiJobUnit(name, this);
    }

    @Override
    public IJobDescriptor getJobDescriptor(IJobUnit jobUnit) {
        // Only "jobs" is marked required; the three boolean flags are optional. Values for "jobs"
        // pass through JobExecutionRequestParameter.convertValue because of its list type.
        BasicJobDescriptor desc = new BasicJobDescriptor(JOB_LABEL, jobUnit);
        
        // Shared parameter type for the boolean flags
        JobParameterPrimitiveType booleanType = new JobParameterPrimitiveType("Boolean", Boolean.class);
        desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(), "parallel", "Parallel execution", booleanType));
        desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(), "terminateOnFailure", "Terminate on failure", booleanType));
        desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(), "delegateFailure", "Delegate failure", booleanType));
        
        desc.addParameter(new JobExecutionRequestParameter(desc.getRootParameterGroup(), "jobs", "Scheduled jobs").setRequired(true));
        return desc;
    }
    
    // List parameter type whose values are arrays of multi-job execution requests
    final class JobExecutionRequestsParameterType implements IJobDescriptor.IJobParameterListType {

        @Override
        public Object createList(List items) {
            // The array store would throw ArrayStoreException if an item is not a
            // MultiJobExecutionRequest.
            return items.toArray(new MultiJobExecutionRequest[items.size()]);
        }
        
        // IJobParameterType that is used as the item parameter type.
        private final IJobDescriptor.IJobParameterType itemType = new JobParameterPrimitiveType("Job", MultiJobExecutionRequest.class);

        @Override
        public IJobDescriptor.IJobParameterType getItemType() {
            return itemType;
        }

        @Override
        public String getDescription() {
            return null;
        }

        @Override
        public String getLabel() {
            return "Jobs";
        }
        
        @Override
        public Class getTypeClass() {
            // Return the array type class rather than the element type class
            return MultiJobExecutionRequest[].class;
        }
        
    }
    
    /**
     * Accepts loosely typed input for the "jobs" parameter and normalizes it into a
     * MultiJobExecutionRequest array.
     */
    private final class JobExecutionRequestParameter extends AbstractJobParameter {

        public JobExecutionRequestParameter(IJobDescriptor.IJobParameterGroup group, String name, String label) {
            super(group, name, label, new JobExecutionRequestsParameterType());
        }
        
        /**
         * The checks run in order, and the typed arrays must come before the generic Object[]
         * branch, since a MultiJobExecutionRequest[] is also an Object[] and would otherwise be
         * stringified. A JobExecutionRequest[] of length 2 becomes two single-job wrappers.
         */
        @Override
        public MultiJobExecutionRequest[] convertValue(Object value) {
            // Allow null
            if (value == null) {
                return null;
            }
            if (value instanceof MultiJobExecutionRequest[]) {
                return (MultiJobExecutionRequest[]) value;
            }
            if (value instanceof JobExecutionRequest[]) {
                JobExecutionRequest[] requests = (JobExecutionRequest[]) value;
                MultiJobExecutionRequest[] ret = new MultiJobExecutionRequest[requests.length];
                for (int i = 0; i < requests.length; i++) {
                    JobExecutionRequest request = requests[i];
                    ret[i] = new MultiJobExecutionRequest(request);
                }
                return ret;
            }
            // Only a map with exactly one value is parsed, from that value's string. Maps of any
            // other size fall through the later checks and end in the exception.
            if (value instanceof Map) {
                Map map = (Map) value;
                if (map.values().size() == 1) {
                    return new MultiJobExecutionRequest[] { parseJobExecutionRequest(String.valueOf(map.values().iterator().next())) };
                }
            }
            if (value instanceof List) {
                List<MultiJobExecutionRequest> jobs = new ArrayList<MultiJobExecutionRequest>();
                List<?> list = (List<?>) value;
                // Items may be mixed. Anything that is not a request is stringified, so a null
                // item becomes the text "null" and is looked up as a job label.
                for (Object item : list) {
                    if (item instanceof MultiJobExecutionRequest) {
                        jobs.add((MultiJobExecutionRequest) item);
                    }
                    else if (item instanceof JobExecutionRequest) {
                        jobs.add(new MultiJobExecutionRequest((JobExecutionRequest) item));
                    }
                    // Assume it's a String
                    else {
                        jobs.add(parseJobExecutionRequest(String.valueOf(item)));
                    }
                }
                return jobs.toArray(new MultiJobExecutionRequest[list.size()]);
            }
            // Unlike the list branch, elements here get no type checks: every element is
            // stringified and parsed.
            if (value instanceof Object[]) {
                Object[] array = (Object[]) value;
                MultiJobExecutionRequest[] jobs = new MultiJobExecutionRequest[array.length];
                for (int i = 0; i < array.length; i++) {
                    Object item = array[i];
                    jobs[i] = parseJobExecutionRequest(String.valueOf(item));
                }
                return jobs;
            }
            // Reached for scalars such as a plain String, which are not split here.
            throw new IllegalArgumentException("Unable to convert from " + value + " to the list of jobs");
        }

        /**
         * '|' binds looser than ','. For example, "A,B|C" splits into "A,B" and "C", which are
         * parsed recursively into a sequential group of A then B and a single request C, both
         * wrapped in a parallel group. A string with no '|', or only trailing ones (which split
         * drops), falls through to the comma split of the whole string.
         */
        private MultiJobExecutionRequest parseJobExecutionRequest(String s) {
            // Split the parameter value by '|' if present. Each created multijob request will run
            // in parallel with the others, if any
            String[] parallelizedParts = s.split("\\|");
            if (parallelizedParts.length > 1) {
                MultiJobExecutionRequest[] parsedParallelizedParts = new MultiJobExecutionRequest[parallelizedParts.length];
                for (int i = 0; i < parallelizedParts.length; i++) {
                    String parallelizedPart = parallelizedParts[i];
                    parsedParallelizedParts[i] = parseJobExecutionRequest(parallelizedPart);
                }
                // Groups built from strings never terminate on failure or delegate failure. Only
                // the root's flags come from the unit's setters.
                return new MultiJobExecutionRequest(true, false, false, parsedParallelizedParts);
            }
            
            // Split the parameter value by ',' if present. Each created multijob request will run
            // sequentially with the others, if any
            String[] sequentialParts = s.split(",");
            MultiJobExecutionRequest[] parsedSequentialParts = new MultiJobExecutionRequest[sequentialParts.length];
            for (int i = 0; i < sequentialParts.length; i++) {
                String sequentialPart = sequentialParts[i];
                parsedSequentialParts[i] = new MultiJobExecutionRequest(findJobExecutionRequest(sequentialPart));
            }
            // Just one job, no point in creating a multi-job wrapper for it
            if (parsedSequentialParts.length == 1) {
                return parsedSequentialParts[0];
            }
            return new MultiJobExecutionRequest(false, false, false, parsedSequentialParts);
        }

        /**
         * The label match is exact and case-sensitive after trimming. The loop scans every
         * schedule, even after a match, so that a duplicate label is rejected rather than silently
         * picking the first. Zero matches is also an error. This requires setJobSchedulerService
         * to have been called.
         */
        private JobExecutionRequest findJobExecutionRequest(String name) {
            name = name.trim();
            JobExecutionRequest ret = null;
            Collection<JobSchedule> schedules = MultiJobUnitFactory.this.getJobSchedulerService().getJobSchedules();
            for (JobSchedule jobSchedule : schedules) {
                JobExecutionRequest jobExecutionRequest = jobSchedule.getExecutionRequest();
                if (jobExecutionRequest.getJobLabel().equals(name)) {
                    if (ret != null) {
                        throw new IllegalArgumentException("Two or more scheduled jobs are named '" + name + "'");
                    }
                    ret = jobExecutionRequest;
                }
            }
            if (ret == null) {
                throw new IllegalArgumentException("Unknown job '" + name + "'");
            }
            return ret;
        }
        
    }
    
    /**
     * Null until injected; the setter rejects null.
     */
    private IJobSchedulerService jobSchedulerService;
    
    @Override
    public String getName() {
        return "multi.job";
    }
    
    /**
     * Package-private so that inner classes can reach the services through
     * MultiJobUnitFactory.this.
     */
    IJobSchedulerService getJobSchedulerService() {
        return jobSchedulerService;
    }
    
    public void setJobSchedulerService(IJobSchedulerService jobSchedulerService) {
        if (jobSchedulerService == null) {
            throw new IllegalArgumentException("jobSchedulerService is null");
        }
        this.jobSchedulerService = jobSchedulerService;
    }
    
    private IJobService jobService;
    
    IJobService getJobService() {
        return jobService;
    }
    
    public void setJobService(IJobService jobService) {
        if (jobService == null) {
            throw new IllegalArgumentException("jobService is null");
        }
        this.jobService = jobService;
    }
    
    /**
     * Setters fill the flag and job fields, activate fixes the root request from them, and
     * runInternal executes that root. A nested unit instead receives its root directly through
     * setMultiJobExecutionRequest.
     */
    private final class MultiJobUnit extends AbstractJobUnit implements IMultiJobUnit {
        
        public MultiJobUnit(String name, IJobUnitFactory creator) {
            super(name, creator);
        }

        /**
         * Root of the tree this unit runs; once non-null, the flag and job setters no longer
         * affect it.
         */
        private MultiJobExecutionRequest multiJobExecutionRequest = null;
        private int workLength;
        
        private boolean parallel = false;
        private boolean terminateOnFailure = false;
        private boolean delegateFailure = false;
        /**
         * Starts empty rather than null, so the default root is built from an empty array. With no
         * children, runInternal schedules nothing and returns OK.
         */
        private MultiJobExecutionRequest[] multiJobExecutionRequests = new MultiJobExecutionRequest[0];
        
        /**
         * Builds only when no request was injected, so a parent's injected request wins over the
         * defaults, and setters called after the first activate are ignored.
         */
        private void ensureMultiJobExecutionRequest() {
            if (multiJobExecutionRequest == null) {
                multiJobExecutionRequest = new MultiJobExecutionRequest(
                        parallel, terminateOnFailure, delegateFailure, multiJobExecutionRequests);
            }
        }
        
        /**
         * Counts only direct children, matching the single worked(1) call per direct child in
         * runInternal. A root with children [A, group(B,C)] gives 2, and a single-job root gives
         * 1.
         */
        private int calculateShallowWorkLength(MultiJobExecutionRequest request) {
            if (request.getJobExecutionRequest() != null) {
                return 1;
            }
            MultiJobExecutionRequest[] requests = request.getMultiJobExecutionRequests();
            if (requests != null) {
                return requests.length;
            }
            return 0;
        }
        
        @Override
        public void activate() throws GenericJobException {
            // super.activate runs first, before the root is fixed and measured.
            super.activate();
            ensureMultiJobExecutionRequest();
            workLength = calculateShallowWorkLength(multiJobExecutionRequest);
            // The parallel branch of runInternal never consults terminateOnFailure, so the
            // combination is only warned about.
            if (multiJobExecutionRequest.isParallel() &&
                    multiJobExecutionRequest.isTerminateOnFailure()) {
                getLogger().warn("Will not terminate on failure during parallel execution");
            }
        }

        /**
         * A single request goes straight to the scheduler. A group gets a new unit from the
         * creator, named from jobNames, so dumpJobsAndSetNames must already have run or the label
         * is null. The request is injected before spawning, so the child's
         * ensureMultiJobExecutionRequest keeps it instead of building an empty default.
         */
        private IJob scheduleJob(MultiJobExecutionRequest request) throws GenericJobException {
            if (request.getJobExecutionRequest() != null) {
                return MultiJobUnitFactory.this.getJobSchedulerService().scheduleImmediately(request.getJobExecutionRequest());
            }
            else {
                IMultiJobUnit jobUnit = (IMultiJobUnit) getCreator().createJobUnit(getJobLabel(request));
                jobUnit.setMultiJobExecutionRequest(request);
                IJob job = MultiJobUnitFactory.this.getJobService().getJobManager().spawnJob(jobUnit, null);
                job.schedule();
                return job;
            }
        }
        
        /**
         * Filled by dumpJobsAndSetNames. Two requests that are equal as keys share one entry, and
         * the last label written wins.
         */
        private final Map<MultiJobExecutionRequest, String> jobNames = new HashMap<MultiJobExecutionRequest, String>();
        
        private String getJobLabel(MultiJobExecutionRequest request) {
            return jobNames.get(request);
        }
        
        @Override
        protected IJobStatus runInternal(IProgressMonitor progress) {
            // Total work is passed as 0; progress is still reported one unit per finished child.
            progress.beginTask(getName(), 0);
            try {
                // Must precede scheduling, because scheduleJob and the log lines read labels from
                // jobNames. The root takes this unit's name.
                dumpJobsAndSetNames("", multiJobExecutionRequest, getName());
                boolean jobError = false;
                List<IJob> executedJobs = new ArrayList<IJob>();
                Map<IJob, JobFailure> failures = new HashMap<IJob, JobFailure>();
                for (MultiJobExecutionRequest request : multiJobExecutionRequest.getMultiJobExecutionRequests()) {
                    // Checked before each launch. It cancels every job launched so far, including
                    // ones that have already finished; failed cancels are only logged.
                    if (progress.isCanceled()) {
                        for (IJob jobToCancel : executedJobs) {
                            cancel(jobToCancel);
                        }
                        return getStatusCancelled(null);
                    }
                    getLogger().info("Executing job '" + getJobLabel(request) + "'" + getNodeInfo(request));
                    try {
                        // If scheduling throws, the job never enters executedJobs. It then appears
                        // in no failure line, and only jobError records it.
                        IJob job = scheduleJob(request);
                        executedJobs.add(job);
                        if (!multiJobExecutionRequest.isParallel()) {
                            progress.subTask("Executing job '" + getJobLabel(request) + "'" + getNodeInfo(request));
                            
                            // Read before joining, so the node is known even when join fails.
                            String nodeId = getNodeId(job);
                            JobFailure failure = null;
                            try {
                                job.join();
                                failure = getJobFailure(job);
                                getLogger().info("Job '" + getJobLabel(request) + "' finished" +
                                        (nodeId != null ? " on node " + nodeId : ""));
                            }
                            catch (Exception e) {
                                // Join failed, so the outcome is recorded as unknown and
                                // re-examined in the summary.
                                failure = new JobFailure(true);
                                getLogger().error("Job '" + getJobLabel(request) + "' is in unknown state" +
                                        (nodeId != null ? " on node " + nodeId : ""), e);
                            }
                            failures.put(job, failure);
                            progress.worked(1);
                            // Only in sequential mode. Later children are never scheduled, so they
                            // leave no entry and no failure.
                            if (multiJobExecutionRequest.isTerminateOnFailure() && failure != null) {
                                getLogger().info("Execution terminated due to job's failure");
                                break;
                            }
                        }
                    }
                    catch (Exception ex) {
                        jobError = true;
                        getLogger().error(String.format("Error during job '%s' execution", getJobLabel(request)),
                                ex);
                    }
                }
                // In parallel mode all children were launched above without waiting, and here they
                // are joined in launch order, with cancellation checked between joins. Sequential
                // runs skip this block because their jobs were already joined.
                if (multiJobExecutionRequest.isParallel()) {
                    for (IJob job : executedJobs) {
                        if (progress.isCanceled()) {
                            for (IJob jobToCancel : executedJobs) {
                                cancel(jobToCancel);
                            }
                            return getStatusCancelled(null);
                        }
                        String nodeId = getNodeId(job);
                        JobFailure failure = null;
                        try {
                            job.join();
                            failure = getJobFailure(job);
                            // Uses the job's own name, since this loop iterates jobs rather than
                            // requests.
                            getLogger().info("Job '" + getName(job) + "' finished" +
                                    (nodeId != null ? " on node " + nodeId : ""));
                        }
                        catch (Exception e) {
                            failure = new JobFailure(true);
                            getLogger().error("Job '" + getName(job) + "' is in unknown state" +
                                    (nodeId != null ? " on node " + nodeId : ""), e);
                        }
                        failures.put(job, failure);
                        progress.worked(1);
                    }
                }
                boolean aborted = false;
                StringBuilder buf = new StringBuilder();
                for (IJob job : executedJobs) {
                    JobFailure failure = failures.get(job);
                    // A job whose join threw, or whose status was unreadable, gets one more status
                    // read, since it may have settled since then.
                    if (failure != null && failure.isUnknownState()) {
                        failure = getJobFailure(job);
                    }
                    if (failure != null) {
                        if (failure.isAborted()) {
                            aborted = true;
                        }
                        if (buf.length() > 0) {
                            buf.append('\n');
                        }
                        String name = getName(job);
                        if (failure.isUnknownState()) {
                            buf.append(Localization.getString("core.job.multiJob.failed.unknownState", new String[] { name }));
                        }
                        else {
                            buf.append(Localization.getString("core.job.multiJob.failed.job", new String[] { name, failure.getCause() }));
                        }
                    }
                }
                // jobError only decides the outcome when no sub-job failure line was written.
                // Otherwise those lines take precedence.
                if (buf.length() > 0) {
                    // Sub-job failures only fail this job when it was aborted or failures are delegated
                    return !aborted && !multiJobExecutionRequest.isDelegateFailure()
                            ? getStatusOK(buf.toString())
                            : getStatusFailed(buf.toString(), null);
                }
                else if (jobError) {
                    return getStatusFailed(Localization.getString("core.job.multiJob.failed.unexpectedErrorSeeLogs"), null);
                }
                return getStatusOK(null);
            }
            catch (Exception e) {
                // Any unexpected exception in the phases above fails the whole multi-job, with its
                // message localized; progress.done still runs.
                return getStatusFailed(
                        Localization.getString("core.job.multiJob.failed.multiJobUnexpectedError", new String[] { e.getLocalizedMessage() }),
                        e);
            }
            finally {
                progress.done();
            }
        }
        
        /**
         * Falls back to "<id>" when the name lookup throws; an exception from getId itself
         * propagates.
         */
        private String getName(IJob job) {
            try {
                return job.getName();
            }
            catch (Exception e) {
                // Ignore
            }
            return "<" + job.getId() + ">";
        }
        
        /**
         * Falls back to "<unknown>" when the lookup throws, so log lines still append " on node"
         * unless the job returns null.
         */
        private String getNodeId(IJob job) {
            try {
                return job.getNodeId();
            }
            catch (Exception e) {
                // Ignore
            }
            return "<unknown>";
        }
        
        /**
         * Cancellation errors are logged and swallowed, so the callers' loops go on to cancel the
         * remaining jobs.
         */
        private void cancel(IJob job) {
            try {
                job.cancel();
            }
            catch (Exception e) {
                getLogger().error("Failed to cancel job " + getName(job), e);
            }
        }
        
        /**
         * Depth-first. It records a label for every node and logs the tree with two spaces of
         * indent per level. Under root "M" with children [A, group, group], the labels are A, M-1
         * and M-2, and a group inside M-1 becomes M-1-1. multiIndex counts only groups, never
         * single jobs.
         */
        private void dumpJobsAndSetNames(String indent, MultiJobExecutionRequest request, String label) {
            jobNames.put(request, label);
            if (request.getJobExecutionRequest() == null) {
                getLogger().info(indent + label + " executes jobs "
                        + (request.isParallel()
                        ? "in parallel"
                        : "sequentially" + (request.isTerminateOnFailure() ? " (terminates on first failure)" : ""))
                        + (request.isDelegateFailure() ? " and delegates their failures" : "")
                        + ":");
                String childIndent = indent + "  ";
                int multiIndex = 1;
                for (MultiJobExecutionRequest childReq : request.getMultiJobExecutionRequests()) {
                    String childLabel;
                    // Single jobs keep their own label, nested multi-jobs get a numbered label
                    if (childReq.getJobExecutionRequest() != null) {
                        childLabel = childReq.getJobExecutionRequest().getJobLabel();
                    }
                    else {
                        childLabel = label + "-" + multiIndex++;
                    }
                    dumpJobsAndSetNames(childIndent, childReq, childLabel);
                }
            }
            else {
                getLogger().info(indent + label);
            }
        }
        
        /**
         * Order of checks: an aborted state wins; a FAILED status carries its message as the
         * cause; any other known status counts as success; a null or UNKNOWN status, or any
         * exception, counts as unknown state.
         */
        private JobFailure getJobFailure(IJob job) {
            try {
                if (job.getState() == JobState.STATE_ABORTED) {
                    return new JobFailure("Aborted", true);
                }
                IJobStatus jobStatus = job.getStatus();
                if (jobStatus != null && jobStatus.getType() == IJobStatus.JobStatusType.STATUS_TYPE_FAILED) {
                    return new JobFailure(jobStatus.getMessage(), false);
                }
                if (jobStatus != null && jobStatus.getType() != IJobStatus.JobStatusType.STATUS_TYPE_UNKNOWN) {
                    return null;
                }
                return new JobFailure(true);
            }
            catch (Exception e) {
                getLogger().error("Failed to determine status of job '" + getName(job) + "'", e);
                return new JobFailure(true);
            }
        }

        /**
         * Zero until activate computes it.
         */
        @Override
        public int getWorkLength() {
            return workLength;
        }
        
        @Override
        public void setParallel(boolean parallel) {
            this.parallel = parallel;
        }

        /**
         * Wraps each request as a single-job child, replacing any earlier array.
         */
        @Override
        public void setJobs(JobExecutionRequest... jobs) {
            multiJobExecutionRequests = new MultiJobExecutionRequest[jobs.length];
            for (int i = 0; i < jobs.length; i++) {
                JobExecutionRequest request = jobs[i];
                multiJobExecutionRequests[i] = new MultiJobExecutionRequest(request);
            }
        }

        /**
         * The array reference is stored, not copied.
         */
        @Override
        public void setJobs(MultiJobExecutionRequest... jobs) {
            multiJobExecutionRequests = jobs;
        }
        
        @Override
        public void setTerminateOnFailure(boolean terminateOnFailure) {
            this.terminateOnFailure = terminateOnFailure;
        }

        @Override
        public void setDelegateFailure(boolean delegateFailure) {
            this.delegateFailure = delegateFailure;
        }

        /**
         * Called by a parent unit before spawning. The request takes precedence over the flags and
         * jobs set through the other setters.
         */
        @Override
        public void setMultiJobExecutionRequest(MultiJobExecutionRequest request) {
            this.multiJobExecutionRequest = request;
        }
        
    }
    
    /**
     * Empty for groups and for single jobs that may run on any node. A single-job request is
     * expected to carry a non-null selector.
     */
    private static String getNodeInfo(MultiJobExecutionRequest request) {
        JobExecutionRequest singleJobRequest = request.getJobExecutionRequest();
        if (singleJobRequest == null) {
            return "";
        }
        NodeSelector nodeSelector = singleJobRequest.getNodeSelector();
        return (!nodeSelector.anyNode()) ? " on node " + nodeSelector.toStringValue() : "";
    }
    
}
