package com.cydevia.psvn.core.internal.notifications;

import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.psvn.core.notifications.INotificationData;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.IPObjectNotificationData;

import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

/**
 * A notification event: its id, the user who caused it, its data and, once matched to the
 * configuration, the configuration element.
 */
public class NotificationEvent implements INotificationEvent
{
    private final String id;
    private final String userId;
    private final INotificationData notificationData;
    @Nullable
    private final Element config;

    public NotificationEvent(String id, String userId, INotificationData notificationData)
    {
        this(id, userId, notificationData, null);
    }

    public NotificationEvent(String id, String userId, INotificationData notificationData, @Nullable Element config)
    {
        this.id = id;
        this.userId = userId;
        this.notificationData = notificationData;
        this.config = config;
    }

    @Override
    public String getId()
    {
        return id;
    }

    /**
     * The id made readable: "workitem-created" gives "Workitem created".
     */
    @Override
    public String getName()
    {
        String name = id.replace('-', ' ');
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    @Override
    public String getUserId()
    {
        return userId;
    }

    @Override
    public INotificationData getNotificationData()
    {
        return notificationData;
    }

    @Override
    @Nullable
    public Element getConfig()
    {
        return config;
    }

    /**
     * Matches when the "statusFrom" and "statusTo" params equal the id of the "status" option of
     * the object before and after the change; an absent or empty param matches anything. Other
     * params do not restrict the event.
     */
    @Override
    public boolean matchesParams(Map params)
    {
        return matchesStatus(params.get(STATUS_FROM_PARAMETER), true)
                && matchesStatus(params.get(STATUS_TO_PARAMETER), false);
    }

    private boolean matchesStatus(@Nullable Object filter, boolean before)
    {
        if (filter == null || "".equals(filter))
        {
            return true;
        }
        IPObject object = null;
        if (notificationData instanceof IPObjectNotificationData)
        {
            IPObjectNotificationData data = (IPObjectNotificationData) notificationData;
            object = before ? data.getBefore() : data.getAfter();
        }
        if (object == null || !object.getPrototype().isKeyDefined("status"))
        {
            return false;
        }
        Object status = object.getValue("status");
        return status instanceof IEnumOption && filter.equals(((IEnumOption) status).getId());
    }
}
