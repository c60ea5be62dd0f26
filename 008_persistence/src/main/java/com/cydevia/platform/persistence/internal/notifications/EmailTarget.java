/*
 * Describes the e-mail target kind: the tag and attribute a notification element uses to name it,
 * and how the attribute's value becomes the set of addresses.
 */
package com.cydevia.platform.persistence.internal.notifications;

import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.ITarget;

import java.util.Collections;
import java.util.Set;

/**
 * The notification target given by an e-mail address in the notification's configuration:
 * &lt;email address="…"/&gt;.
 */
public class EmailTarget implements ITarget
{
    @Override
    public String getTagName()
    {
        return "email";
    }

    @Override
    public String getParamId()
    {
        return "address";
    }

    @Override
    public String getParamName()
    {
        return "Address";
    }

    @Override
    public Set getNotificationTargets(INotificationEvent notif, String targetParam)
    {
        // A missing or blank value gives no target; otherwise the value with surrounding
        // whitespace removed is the one address.
        return targetParam == null || targetParam.trim().isEmpty() ? Collections.emptySet() : Collections.singleton(targetParam.trim());
    }
}
