package com.cydevia.psvn.core.notifications;

import com.cydevia.alm.projects.model.IProject;

/**
 * Interface describing data associated with a piece of {@link INotificationEvent}.
 * No assumption is made on whether such data is associated with a project here.
 * Not every notification is tied to an IPObject, so this interface covers
 * the more general cases.
 */
public interface INotificationData {
  /**
   * @return Project the Data is associated with, if any, otherwise null
   */
  IProject getProject();
}
