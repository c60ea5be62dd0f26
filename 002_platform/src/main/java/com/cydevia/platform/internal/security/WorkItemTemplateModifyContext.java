/*
 * Answers isIn by handing its own class as the context id to the inherited check, keeping it
 * distinct from the create context.
 */
package com.cydevia.platform.internal.security;

import com.cydevia.core.util.threads.ThreadBasicContext;

import org.jetbrains.annotations.NotNull;

public class WorkItemTemplateModifyContext extends ThreadBasicContext
{
	@NotNull
	private static final Class	CTX_ID	= WorkItemTemplateModifyContext.class;
	
	public static boolean isIn()
	{
		return isIn(CTX_ID);
	}
}
