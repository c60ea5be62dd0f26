package com.cydevia.psvn.core.notifications;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.platform.announce.IAnnouncement;

import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Implementors of this interface are responsible for processing
 * notification events.
 */
public interface INotificationEventHandler {
	
	/**
	 * Returns a set of roles that are or can be interested in the event. These
	 * always matter per event. User prefs may add more targets.
	 */
	public abstract Set getTargets();

	/**
	 * @param notifEvent
	 *            event to process
	 * @param userId target users for that announcement
	 * @param config XML config for the handler
	 * @return a prepared announcement
	 */
	public abstract IAnnouncement handleEvent(INotificationEvent notifEvent,
			String userId, Element config);

	/**
	 * Handles multiple notification events at once.
	 * 
	 * @param allEvents
	 *            events to process.
	 * @return list of {@link IAnnouncement} objects prepared to be spooled.
	 */
	public IAnnouncement[] handleEvents(List allEvents);
	
	/**
   * Handles single notifications event for all users, who have this kind of notification 
   * configured from the same project and with the same targets.
   * @param  notifEvent  event to process.
   * @param  targetMail  the only recipient of this event in this moment.
   * @param  config XML config for the handler.
	 * @return list of {@link IAnnouncement} objects prepared to be spooled.
	 */
  public IAnnouncement[] handleEventPerUser(INotificationEvent notifEvent,
      String targetMail, Element config);

	/**
	 * @param notifEvent the notification event
	 * @return config elements for the event
	 */
	public abstract List<Element> getConfigElements(INotificationEvent notifEvent);
	
	/**
	 * @param id the event id
	 * @param project the project
	 * @return config elements for the event id and project
	 */
	public abstract List<Element> getConfigElements(String id, IProject project);
	
	/**
	 * Returns the recipient email addresses for this event under a single handler config element.
	 * Every element from getConfigElements may yield a different set of recipients.
	 */
	public abstract String[] getTargetEmails(INotificationEvent notifEvent, Element configElm);

	/**
	 * Holds the sender, the SMTP host and the subject prefix that apply to announcements produced
	 * by this handler. Fields the configuration leaves out keep the defaults of
	 * NotificationSettings.
	 */
	public abstract NotificationSettings getNotificationSettings();

}
