package com.cydevia.platform.monitoring;

/**
 * Identifies a monitoring action an authorized user may invoke (alone or with other actions) or may be invoked by the
 * system automatically (as part of a monitoring cycle or immediately when the server boots up). Action contains
 * information about the type, speed and stage of execution and is invoked with the context. The result of the action
 * execution is <code>Result</code> object.
 */
public interface IAction {

    /**
     * Type of monitoring action.
     */
    public static enum Type {

        /**
         * Provides just information.
         */
        INFO,

        /**
         * Provides information plus suggestions to repair.
         */
        AUDIT,

        /**
         * Provides information plus can actually repair.
         */
        REPAIR
    }

    /**
     * Monitoring action speed.
     */
    public static enum Speed {

        /**
         * Possible to invoke on the user command.
         */
        FAST,

        /**
         * Long running. Can't be invoked immediately.
         */
        SLOW
    }

    /**
     * Possible stages of the monitoring process.
     */
    public static enum Stage {

        /**
         * Initialization stage, before the monitoring service has been started.
         */
        PREBOOT,

        /**
         * Preliminary monitoring stage, after the monitoring service has been started.
         */
        POSTBOOT,

        /**
         * Periodical stage (invoked cyclically).
         */
        PERIODIC,

        /**
         * Could be executed manually only.
         */
        MANUAL
    }

    /**
     * @return unique identifier of the monitoring action.
     */
    public String getId();

    /**
     * @return the name of the monitoring action.
     */
    public String getName();

    /**
     * @return type of the monitoring action.
     */
    public Type getType();

    /**
     * @return speed of the monitoring action.
     */
    public Speed getSpeed();

    /**
     * @return stages of the monitoring action.
     */
    public Stage[] getStages();

    /**
     * Trend monitoring actions can be predicted.
     *
     * @return true, if monitoring action can be predicted.
     */
    public boolean isTrend();

    /**
     * Contextual monitoring actions need a context to be invoked. Non-contextual actions can be invoked when context is
     * null.
     *
     * @return true, if monitoring action needs a context to be invoked.
     */
    public boolean isContextual();

    /**
     * Executes the monitoring action and returns its result.
     *
     * @param context the monitoring action context (can be null).
     * @return monitoring action result.
     */
    public Result execute(final IActionContext context);

    /**
     * @return true, if the monitoring action is enabled (could be executed).
     */
    public boolean isEnabled();

    /**
     * @return reason why the monitoring action is disabled.
     */
    public String getDisabledReason();
}
