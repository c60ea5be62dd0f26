package com.cydevia.platform.jobs.internal.service.scheduler;

import com.cydevia.platform.jobs.spi.IJobScopeHandler;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;

/**
 * Scope handler that maps the "system" job scope to the default global context.
 * 
 */

public class SystemJobScopeHandler implements IJobScopeHandler {
	
	private static final String SYSTEM_CONTEXT = "system";

	@Override
	public IContextId parseJobScope(String jobScope) {
		// Only the exact, case-sensitive "system" maps to the global "default" context. Any other
		// value, including null, gives null.
		if (SYSTEM_CONTEXT.equals(jobScope))
			return ContextId.getGlobalContextId("default");
		else
			return null;
	}

}
