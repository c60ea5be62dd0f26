package com.cydevia.psvn.core.notifications;

import com.cydevia.platform.announce.Announcement;

/**
 * Renders notification events into announcements.
 */
public interface INotificationRenderer {
  
  /**
   * Renders without a specific recipient. DummyNotificationRenderer sends its targeted overload
   * here, so all users get the same content.
   */
  public Announcement createAnnouncement(INotificationEvent notifEvent) throws Exception;

  /**
   * Prepares an {@link Announcement} for a certain target.
   * 
   * @param notifEvent notification event this announcement is about.
   * @param targetUserId user to target
   * @return the prepared announcement
   * @throws Exception
   */
  public Announcement createAnnouncement(INotificationEvent notifEvent, String targetUserId) throws Exception;

}
