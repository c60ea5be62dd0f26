/*
 * Fills ${...} placeholders in a subject: parseSubject finds each one with a regular expression
 * and asks getValue for its text. getValue checks the four fixed names first, so an object field
 * called "id" or "name" is never reached, and only then looks at the target object of object
 * events.
 */
package com.cydevia.psvn.core.internal.notifications;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.psvn.core.notifications.INotificationData;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.IPObjectNotificationData;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fills the variables of a configured announcement subject from a notification event, e.g.
 * "${name} by ${user}": id, name, user, project and, for object events, any field of the object.
 */
public final class AnnouncementSubjectParser
{
    /**
     * Group 1 is the text between the braces and can be neither empty nor contain '}', so "${}" is
     * not matched and stays as it is.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

    private AnnouncementSubjectParser()
    {
    }

    /**
     * Unknown variables are left as they are; a field with no value gives "".
     */
    @NotNull
    public static String parseSubject(@NotNull String subject, @NotNull INotificationEvent event)
    {
        Matcher matcher = VARIABLE.matcher(subject);
        StringBuffer result = new StringBuffer();
        while (matcher.find())
        {
            String value = getValue(matcher.group(1), event);
            // quoteReplacement keeps a '$' or '\' in the value from being read as a group
            // reference; for an unknown variable the whole placeholder (matcher.group()) is put
            // back.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    @Nullable
    private static String getValue(@NotNull String variable, @NotNull INotificationEvent event)
    {
        INotificationData data = event.getNotificationData();
        switch (variable)
        {
            case "id":
                return event.getId();
            case "name":
                return event.getName();
            case "user":
                return event.getUserId();
            case "project":
                IProject project = data.getProject();
                // An event without a project gives "" rather than null, so "${project}" is always
                // replaced.
                return project != null ? project.getName() : "";
            default:
                break;
        }
        if (data instanceof IPObjectNotificationData)
        {
            IPObject target = ((IPObjectNotificationData) data).getTargetObject();
            // Only keys that the object's prototype defines count as fields; any other name falls
            // through to null.
            if (target.getPrototype().isKeyDefined(variable))
            {
                Object value = target.getValue(variable);
                if (value instanceof IEnumOption)
                {
                    // Enum options are shown by their name.
                    return ((IEnumOption) value).getName();
                }
                return value != null ? value.toString() : "";
            }
        }
        return null;
    }
}
