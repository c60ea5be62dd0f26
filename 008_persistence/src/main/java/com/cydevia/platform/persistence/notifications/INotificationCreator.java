package com.cydevia.platform.persistence.notifications;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Creates a list of notifications for a change. 
 *
 */
public interface INotificationCreator {
	
	/**
	 * Each method returns an array that is never null.
	 */
	@NotNull
	public Notification[] createCreationAnnounces(@NotNull ChangeInfo change);

	@NotNull
	public Notification[] createModificationAnnounces(@NotNull ChangeInfo change);
	
	@NotNull
	public Notification[] createDeletionAnnounces(@NotNull ChangeInfo change);
	
	/**
	 * Removes entries from the provided collection.
	 * The entries need to be immutable.
	 */
	public void filterGroupedNotifications(@NotNull Collection<IChangeNotification> notifications); 
	
	/**
	 * Pairs a notification with the change it was created for, so filtering can look at both.
	 */
	public static interface IChangeNotification {
		ChangeInfo getChange();
		Notification getNotification();
	}
}
