package com.cydevia.platform.persistence.notifications;

import com.cydevia.platform.announce.IAnnouncement;

/**
 * An announcement of a change.
 * 
 */
public class Notification {

	// The default priority.
	public static final int P_DEFAULT = 0;
	// The highest priority.
	public static final int P_HIGHEST = Integer.MAX_VALUE;
	
	private final String id;
	/**
	 * Any int; P_DEFAULT is 0 and P_HIGHEST is Integer.MAX_VALUE, so a larger value means a higher
	 * priority.
	 */
	private final int priority;
	private final IAnnouncement announcement;

	/**
	 * 
	 * @param id the ID of this notification.
	 * @param priority the priority of this notification.
	 * @param announcement the announcement to broadcast.
	 */
	public Notification(String id, int priority,
			IAnnouncement announcement) {
		super();
		// All fields are final, so a notification does not change after construction.
		this.id = id;
		this.priority = priority;
		this.announcement = announcement;
	}

	/**
	 * @return the ID of this notification.
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the priority of this notification.
	 */
	public int getPriority() {
		return priority;
	}
	
	/**
	 * @return this announcement to broadcast.
	 */
	public IAnnouncement getAnnouncement() {
		return announcement;
	}
}
