package com.cydevia.platform.monitoring;

import com.cydevia.platform.jobs.ILogger;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.List;

/**
 * Service providing access to the monitoring actions, their execution and storage.
 */
public interface IMonitoringService {

    /**
     * Comma separated list of roles or emails of monitoring notification receivers.
     */
    public static final String PROP_MONITORING_NOTIFICATIONS_RECEIVERS = "com.cydevia.platform.monitoring.notifications.receivers";

    /**
     * Set it to true to disable the notifications.
     */
    public static final String PROP_MONITORING_NOTIFICATIONS_DISABLED = "com.cydevia.platform.monitoring.notifications.disabled";

    /**
     * Sender name and/or email to be displayed.
     */
    public static final String PROP_MONITORING_NOTIFICATIONS_SENDER = "com.cydevia.platform.monitoring.notifications.sender";

    /**
     * Text to be prepended to the notification subject.
     */
    public static final String PROP_MONITORING_NOTIFICATIONS_SUBJECT_PREFIX = "com.cydevia.platform.monitoring.notifications.subject.prefix";

    /**
     * Finds action by its identifier.
     * 
     * @param actionId the identifier of the action (non-null).
     * @return the action (may be null if not found).
     */
    public IAction getAction(final String actionId);

    /**
     * @return the root of the action tree.
     */
    public IActionGroup getRootActionGroup();

    /**
     * Obtains the storage for an action and a context.
     * 
     * @param action the action (non-null).
     * @param contextId the identifier of the context (may be null).
     * @return the read-only storage.
     */
    public IReadOnlyStorage getStorage(final IAction action, final IContextId contextId);

    /**
     * Executes monitoring action and store result (piping logging into the supplied logger).
     * 
     * @param action the action to execute.
     * @param contextId the identifier of the context (may be null).
     * @param logger the logger to pipe the log too (may be null).
     * @return the result of the action execution.
     */
    public Result executeAction(final IAction action, final IContextId contextId, final ILogger logger);

    /**
     * Executes every monitoring action in a specified stage and returns a list of results.
     * 
     * @param stage the stage to execute.
     * @param speed the speed.
     * @return the results of the actions execution.
     */
    public List<Result> executeStage(IAction.Stage stage, IAction.Speed speed);

    /**
     * Starts the monitoring timer.
     */
    void startTimer();

}
