/*
 * Answers isIn by passing this class as the context id to the inherited ThreadBasicContext check.
 */
package com.cydevia.platform.internal.security;

import com.cydevia.core.util.threads.ThreadBasicContext;

import org.jetbrains.annotations.NotNull;

public class WorkItemTemplateCreateContext extends ThreadBasicContext
{
	@NotNull
	private static final Class	CTX_ID	= WorkItemTemplateCreateContext.class;

	public static boolean isIn()
	{
		return isIn(CTX_ID);
	}
}
