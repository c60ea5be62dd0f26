package com.cydevia.psvn.core.notifications;

/**
 * Meta information of a notification target: tag name, parameter id and parameter name.
 */
public interface ITargetMetaInfo {
	public String getTagName();
	/**
	 * Names the handler config parameter passed to ITarget.getNotificationTargets.
	 */
	public String getParamId();
	public String getParamName();
}
