/*
 * Maps the three change kinds of one prototype's objects onto notification event ids built from a
 * prefix, and lets the base class collect one Notification for each configuration element the
 * handler finds for that id. The three create methods differ only in the suffix they pass to
 * announces.
 */
package com.cydevia.platform.persistence.internal.notifications;

import com.cydevia.platform.persistence.notifications.ChangeInfo;
import com.cydevia.platform.persistence.notifications.Notification;
import com.cydevia.psvn.core.notifications.INotificationEventHandler;
import com.cydevia.psvn.core.notifications.spi.AbstractNotificationCreator;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The notifications of the objects of one prototype: the notification events "&lt;prefix&gt;-created",
 * "&lt;prefix&gt;-updated" and "&lt;prefix&gt;-deleted" (e.g. "workitem-updated"), one notification for each
 * configuration element the event handler has for the event.
 */
public class ObjectNotificationCreator extends AbstractNotificationCreator
{
    @NotNull
    private final String prefix;

    /**
     * The prefix is the first part of every event id, so a creator given "workitem" reports events
     * such as "workitem-deleted".
     */
    public ObjectNotificationCreator(@NotNull INotificationEventHandler eventHandler, @NotNull String prefix)
    {
        super(eventHandler);
        this.prefix = prefix;
    }

    @Override
    @NotNull
    public Notification[] createCreationAnnounces(@NotNull ChangeInfo change)
    {
        return announces(change, "created");
    }

    @Override
    @NotNull
    public Notification[] createModificationAnnounces(@NotNull ChangeInfo change)
    {
        return announces(change, "updated");
    }

    @Override
    @NotNull
    public Notification[] createDeletionAnnounces(@NotNull ChangeInfo change)
    {
        return announces(change, "deleted");
    }

    @NotNull
    private Notification[] announces(@NotNull ChangeInfo change, @NotNull String what)
    {
        List<Notification> notifications = new ArrayList<>();
        // Every notification is added with the default priority Notification.P_DEFAULT;
        // addAnnounces fills the list.
        addAnnounces(prefix + "-" + what, change, Notification.P_DEFAULT, notifications);
        // An empty list returns the shared NO_NOTIFICATIONS constant instead of a new empty array.
        return notifications.isEmpty() ? NO_NOTIFICATIONS : notifications.toArray(new Notification[0]);
    }
}
