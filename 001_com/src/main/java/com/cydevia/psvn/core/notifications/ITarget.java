package com.cydevia.psvn.core.notifications;

import java.util.Set;

/**
 * Instances of this interface describe how to get the targets of a notification event.
 */
public interface ITarget extends ITargetMetaInfo {
  /**
   * Retrieves all notification targets (emails or user id) for a certain notification event.
   *
   * @param notif the notification to get the target from
   * @param targetParam parameter set in the handler config named with the ITargetMetaInfo.getParamId()
   * @return all targets for the notification event.
   */
  public Set getNotificationTargets(INotificationEvent notif, String targetParam) throws Exception;
}
