/*
 * Creates the job unit that the job service runs under the name "monitoring", plus a descriptor
 * exposing speed, stage and action parameters. The unit either runs one action, using the job's
 * scope as context and the job's logger, or runs a whole stage at a given speed through the
 * monitoring service. Its setters keep action and stage mutually exclusive. Any result whose
 * status is neither OK nor RUNNING turns the job status into failed. The action parameter accepts
 * an IAction or any value whose string form is a known action identifier.
 */
package com.cydevia.platform.monitoring.internal;

import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.spi.AbstractJobParameter;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.platform.jobs.spi.BasicJobDescriptor;
import com.cydevia.platform.jobs.spi.JobParameterPrimitiveType;
import com.cydevia.platform.jobs.spi.SimpleJobParameter;
import com.cydevia.platform.monitoring.IAction;
import com.cydevia.platform.monitoring.IMonitoringJobUnit;
import com.cydevia.platform.monitoring.IMonitoringService;
import com.cydevia.platform.monitoring.Result;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.List;

/**
 * Monitoring job unit factory, providing means to create monitoring job from the job service.
 */
public class MonitoringJobUnitFactory implements IJobUnitFactory {

    /**
     * Looked up once, when the class is initialized, and then reused for every descriptor this
     * factory builds.
     */
    private static final String JOB_LABEL = Localization.getString("cydevia.jobs.monitoring");

    /**
     * The setters configure the unit before it runs. Speed is independent of the others and is
     * read only in the stage branch.
     */
    private final class MonitoringJobUnit extends AbstractJobUnit implements IMonitoringJobUnit {

        private IAction action;
        private IAction.Speed speed;
        private IAction.Stage stage;

        public MonitoringJobUnit(final String name, final IJobUnitFactory creator) {
            super(name, creator);
        }

        @Override
        protected IJobStatus runInternal(IProgressMonitor progressMonitor) {
            IMonitoringService monitoringService = (IMonitoringService) PlatformContext.getPlatform().lookupService(IMonitoringService.class);

            // The total work is 0 and no progress is reported while running; the monitor is only
            // opened here and closed in the finally block.
            progressMonitor.beginTask(getName(), 0);

            try {
                // If neither action nor stage was set, both branches are skipped and the job
                // returns OK having done nothing.
                if (action != null) {

                    getLogger().info("Action: " + action.getId());

                    // Without a scope the action runs with a null context identifier, which
                    // executeAction accepts.
                    IContextId contextId = null;
                    if (getScope() != null) {
                        contextId = getScope().getId();
                    }

                    // Passing this job's logger lets the service pipe the action's log output into
                    // the job log.
                    Result result = monitoringService.executeAction(action, contextId, getLogger());

                    // RUNNING counts as success because its result arrives later. FAILURE,
                    // FATAL_FAILURE and PREDICTED_FAILURE all fail the job; for example, a
                    // predicted failure fails the job even though nothing has failed yet.
                    if (result.getStatus() != Result.Status.OK && result.getStatus() != Result.Status.RUNNING) {
                        return getStatusFailed(Localization.getString("core.job.monitoring.failed.monitorActionExecution", new String[] { action.getId() }), null);
                    }
                }

                if (stage != null) {
                    getLogger().info("Stage: " + stage);
                    getLogger().info("Speed: " + speed);

                    // The speed is passed unchanged and is null if setSpeed was never called.
                    List<Result> results = monitoringService.executeStage(stage, speed);

                    // The whole list is produced before this loop runs, so stopping at the first
                    // failing result skips only the remaining checks, not the execution of any
                    // action.
                    for (Result result : results) {
                        if (result.getStatus() != Result.Status.OK && result.getStatus() != Result.Status.RUNNING) {
                            return getStatusFailed("Some monitoring actions from stage " + stage + " and speed " + speed + " failed", null);
                        }
                    }
                }

                return getStatusOK(null);
            } finally {
                progressMonitor.done();
            }
        }

        @Override
        public void setAction(IAction action) {
            // The check is one-way by order: stage must still be null when the action is set, and
            // setting a null stage does not count as setting one.
            if (stage != null) {
                throw new IllegalStateException("Only one of action and stage can be set");
            }
            this.action = action;
        }

        @Override
        public void setSpeed(IAction.Speed speed) {
            this.speed = speed;
        }

        @Override
        public void setStage(IAction.Stage stage) {
            if (action != null) {
                throw new IllegalStateException("Only one of action and stage can be set");
            }
            this.stage = stage;
        }
    }

    /**
     * A job parameter whose values are converted into IAction instances, so that a job can name an
     * action by its identifier.
     */
    private final class ActionJobParameter extends AbstractJobParameter {
        public ActionJobParameter(IJobDescriptor.IJobParameterGroup parent, String key, String label) {
            super(parent, key, label, new JobParameterPrimitiveType("Action", IAction.class));
        }

        public Object convertValue(Object value) {
            if (value == null) {
                return null;
            }
            // Values that are already actions are returned as they are, without a service lookup.
            if (value instanceof IAction) {
                return value;
            }
            IMonitoringService monitoringService = (IMonitoringService) PlatformContext.getPlatform().lookupService(IMonitoringService.class);
            // Any other value is turned into a string and looked up as an identifier; an unknown
            // identifier is rejected with IllegalArgumentException instead of yielding a null
            // action.
            String actionId = String.valueOf(value);
            IAction action = monitoringService.getAction(actionId);
            if (action == null) {
                throw new IllegalArgumentException("Unknown monitoring action: " + actionId);
            }

            return action;
        }

    }

    @Override
    public IJobUnit createJobUnit(String name) throws GenericJobException {
        return new MonitoringJobUnit(name, this);
    }

    @Override
    public IJobDescriptor getJobDescriptor(IJobUnit jobUnit) {
        // A new descriptor is built on every call, so parameters are never shared between job
        // units.
        BasicJobDescriptor jobDesc = new BasicJobDescriptor(JOB_LABEL, jobUnit);

        JobParameterPrimitiveType speedType = new JobParameterPrimitiveType("Speed", IAction.Speed.class);
        JobParameterPrimitiveType stageType = new JobParameterPrimitiveType("Stage", IAction.Stage.class);

        // Speed and stage are typed by their enums, while the action value is converted by
        // ActionJobParameter.
        jobDesc.addParameter(new SimpleJobParameter(jobDesc.getRootParameterGroup(), "speed", "Speed", speedType));
        jobDesc.addParameter(new SimpleJobParameter(jobDesc.getRootParameterGroup(), "stage", "Stage", stageType));
        jobDesc.addParameter(new MonitoringJobUnitFactory.ActionJobParameter(jobDesc.getRootParameterGroup(), "action", "Action"));

        return jobDesc;
    }

    @Override
    public String getName() {
        // Reuses the constant declared on the job unit interface, so the factory name and JOB_NAME
        // stay the same.
        return IMonitoringJobUnit.JOB_NAME;
    }
}
