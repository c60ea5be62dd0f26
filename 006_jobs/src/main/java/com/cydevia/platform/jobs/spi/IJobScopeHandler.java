package com.cydevia.platform.jobs.spi;

import com.cydevia.subterra.base.data.identification.IContextId;

/**
 * Converts job scope which is a String to an Identifier of IContext.
 */
public interface IJobScopeHandler {
	/**
	 * @param jobScope the String representing the job scope
	 * @return the Identifier of IContext corresponding to the job scope
	 */
	public IContextId parseJobScope(String jobScope);
}
