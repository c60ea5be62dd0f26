package com.cydevia.platform.monitoring;

import com.cydevia.platform.jobs.ILogger;
import com.cydevia.subterra.base.data.identification.IContextId;

/**
 * Encapsulates the context for execution of monitoring actions (log sink, storage associated with action and context
 * identifier).
 */
public interface IActionContext {

    /**
     * @return logger.
     */
    public ILogger getLogger();

    /**
     * @return storage associated with given action.
     */
    public IStorage getStorage();

    /**
     * @return ID of the context.
     */
    public IContextId getContextId();
}
