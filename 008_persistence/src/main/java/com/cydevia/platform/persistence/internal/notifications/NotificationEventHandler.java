/*
 * Turns notification events into announcements using each context's "notifications" configuration,
 * fetched from the repository configuration service on each lookup. handleEvents drives the flow:
 * for each event, getConfigElements picks the matching notification elements of the event's
 * context, subject fills in an element's subject attribute, getTargetEmails gathers addresses from
 * the element's target children, and createAnnouncement renders the change and applies the
 * context's sender and subject prefix. The only state is the injected service and the fixed set of
 * target kinds.
 */
package com.cydevia.platform.persistence.internal.notifications;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.announce.Announcement;
import com.cydevia.platform.announce.IAnnouncement;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.psvn.core.internal.notifications.AnnouncementSubjectParser;
import com.cydevia.psvn.core.notifications.DummyNotificationRenderer;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.INotificationEventHandler;
import com.cydevia.psvn.core.notifications.IPObjectNotificationData;
import com.cydevia.psvn.core.notifications.ITarget;
import com.cydevia.psvn.core.notifications.NotificationSettings;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Turns notification events into announcements as the "notifications" configuration of the event's context says
 * (.cydevia/notifications.xml, merged from the repository root down to the project):
 * <pre>
 * &lt;notifications&gt;
 *   &lt;sender-address&gt;…&lt;/sender-address&gt; &lt;subject-prefix&gt;…&lt;/subject-prefix&gt;
 *   &lt;notification event="workitem-updated" [subject="${title} by ${user}"] [statusFrom="…"] [statusTo="…"] [priority="…"]&gt;
 *     &lt;email address="…"/&gt;…
 *   &lt;/notification&gt;…
 * &lt;/notifications&gt;
 * </pre>
 * The announcement lists the change (DummyNotificationRenderer) and goes to the targets of the element.
 */
public class NotificationEventHandler implements INotificationEventHandler
{
    public static final String CONFIG_ID = "notifications";

    private static final Logger log = Logger.getLogger(NotificationEventHandler.class);

    @NotNull
    private final IRepositoryConfigService configService;
    @NotNull
    private final Set<ITarget> targets = new LinkedHashSet<>(Collections.singleton(new EmailTarget()));

    public NotificationEventHandler(@NotNull IRepositoryConfigService configService)
    {
        this.configService = configService;
    }

    /**
     * @return the kinds of targets ({@link ITarget}) a notification element may name
     */
    @Override
    public Set getTargets()
    {
        return Collections.unmodifiableSet(targets);
    }

    /**
     * @param subject the subject of the announcement (the configured one, filled in), or null for the default one
     * @return the announcement to the targets of the element, null when it has none
     */
    @Override
    @Nullable
    public IAnnouncement handleEvent(INotificationEvent notifEvent, String subject, Element config)
    {
        String[] receivers = getTargetEmails(notifEvent, config);
        // An element whose targets give no address yields no announcement, so nothing is rendered
        // for it.
        return receivers.length == 0 ? null : createAnnouncement(notifEvent, subject, receivers);
    }

    @Override
    public IAnnouncement[] handleEvents(List allEvents)
    {
        List<IAnnouncement> result = new ArrayList<>();
        for (Object o : allEvents)
        {
            // Each list element is cast; an element that is not an INotificationEvent fails with a
            // ClassCastException.
            INotificationEvent event = (INotificationEvent) o;
            for (Element element : getConfigElements(event))
            {
                // Each matching element makes its own announcement, so an event configured by two
                // elements yields two announcements, each with its own subject and receivers.
                IAnnouncement announcement = handleEvent(event, subject(event, element), element);
                if (announcement != null)
                {
                    result.add(announcement);
                }
            }
        }
        return result.toArray(new IAnnouncement[0]);
    }

    @Override
    public IAnnouncement[] handleEventPerUser(INotificationEvent notifEvent, String targetMail, Element config)
    {
        // The element's targets are ignored and the single given address is the receiver; the
        // subject still comes from the element's subject attribute.
        IAnnouncement announcement = createAnnouncement(notifEvent, subject(notifEvent, config), new String[] {targetMail});
        // A failed render gives an empty array rather than an array holding null.
        return announcement != null ? new IAnnouncement[] {announcement} : new IAnnouncement[0];
    }

    /**
     * @return the elements of the event's id in the configuration of its object's context whose status filters
     *         the event matches
     */
    @Override
    public List<Element> getConfigElements(INotificationEvent notifEvent)
    {
        List<Element> result = new ArrayList<>();
        for (Element element : getElements(notifEvent.getId(), contextOf(notifEvent)))
        {
            // The element's attributes, such as statusFrom and statusTo, are handed to the event,
            // which decides whether they match.
            if (notifEvent.matchesParams(DOMHelper.getAttributes(element)))
            {
                result.add(element);
            }
        }
        return result;
    }

    @Override
    public List<Element> getConfigElements(String id, IProject project)
    {
        // Unlike the event variant, no attribute filter is applied: every element for the id is
        // returned.
        return getElements(id, contextOf(project));
    }

    @Override
    public String[] getTargetEmails(INotificationEvent notifEvent, Element configElm)
    {
        Set<String> emails = new LinkedHashSet<>();
        for (Element element : DOMHelper.getContainedElements(configElm))
        {
            for (ITarget target : targets)
            {
                // A child counts only when its tag equals a target's tag name; other children are
                // ignored.
                if (target.getTagName().equals(element.getTagName()))
                {
                    try
                    {
                        // The value comes from the target's parameter attribute ("address" for
                        // e-mail); DOM getAttribute gives an empty string when the attribute is
                        // absent, which EmailTarget turns into no address.
                        for (Object email : target.getNotificationTargets(notifEvent, element.getAttribute(target.getParamId())))
                        {
                            // The set drops duplicates across elements and targets while keeping
                            // the order they were first seen in.
                            emails.add(String.valueOf(email));
                        }
                    }
                    catch (Exception e)
                    {
                        // A failing target is logged and skipped, so the other targets still
                        // contribute addresses.
                        log.error("Cannot get the targets of " + notifEvent.getId(), e);
                    }
                }
            }
        }
        return emails.toArray(new String[0]);
    }

    /**
     * @return the settings of the repository root's configuration
     */
    @Override
    public NotificationSettings getNotificationSettings()
    {
        // The cast selects the project overload, and a null project means the repository root's
        // context.
        return getNotificationSettings(contextOf((IProject) null));
    }

    /**
     * @return the settings of the configuration of the context, which the repository root's give
     */
    @NotNull
    private NotificationSettings getNotificationSettings(@NotNull IContextId contextId)
    {
        Document document = getDocument(contextId);
        // Without a configuration document the default NotificationSettings are used.
        return document != null ? new NotificationSettings(document.getDocumentElement()) : new NotificationSettings();
    }

    @Nullable
    private IAnnouncement createAnnouncement(@NotNull INotificationEvent event, @Nullable String subject, @NotNull String[] receivers)
    {
        Announcement announcement;
        try
        {
            // A rendering error drops only this announcement; it is logged and null is returned.
            announcement = new DummyNotificationRenderer().createAnnouncement(event);
        }
        catch (Exception e)
        {
            log.error("Cannot render the notification " + event.getId(), e);
            return null;
        }
        NotificationSettings settings = getNotificationSettings(contextOf(event));
        // The prefix goes before either the configured subject or the renderer's own, e.g. prefix
        // "[ALM] " and subject "Task by u" give "[ALM] Task by u".
        announcement.setSubject(settings.getSubjectPrefix() + (subject != null ? subject : announcement.getSubject()));
        announcement.setSender(settings.getSender());
        announcement.setReceivers(receivers);
        return announcement;
    }

    @Nullable
    private static String subject(@NotNull INotificationEvent event, @Nullable Element element)
    {
        // Without an element or a subject attribute, null is returned, so createAnnouncement keeps
        // the renderer's subject.
        return element != null && element.hasAttribute("subject") ? AnnouncementSubjectParser.parseSubject(element.getAttribute("subject"), event) : null;
    }

    /**
     * @return the context of the event's object, else of its project
     */
    @NotNull
    private IContextId contextOf(@NotNull INotificationEvent event)
    {
        // An event about an object uses the target object's context; any other event uses its
        // project's.
        return event.getNotificationData() instanceof IPObjectNotificationData
                ? ((IPObjectNotificationData) event.getNotificationData()).getTargetObject().getContextId()
                : contextOf(event.getNotificationData().getProject());
    }

    /**
     * @return the project's context, the repository root's without one
     */
    @NotNull
    private static IContextId contextOf(@Nullable IProject project)
    {
        // Both ids lie in the DEFAULT repository, with the project's name as the context name.
        return project != null ? ContextId.getContextIdFromClusterAndContext(IRepositoryService.DEFAULT, project.getName())
                : ContextId.getGlobalContextId(IRepositoryService.DEFAULT);
    }

    @NotNull
    private List<Element> getElements(@NotNull String id, @NotNull IContextId contextId)
    {
        List<Element> result = new ArrayList<>();
        Document document = getDocument(contextId);
        if (document != null)
        {
            for (Element element : DOMHelper.getContainedElements(document.getDocumentElement(), "notification"))
            {
                // Elements whose event attribute differs, or that lack it (an empty string), are
                // skipped.
                if (id.equals(element.getAttribute("event")))
                {
                    result.add(element);
                }
            }
        }
        return result;
    }

    @Nullable
    private Document getDocument(@NotNull IContextId contextId)
    {
        // The configuration data is cast to a Document; null data gives null, which the callers
        // treat as no configuration.
        return (Document) configService.getReadConfiguration(CONFIG_ID, contextId).getData();
    }
}
