/*
 * Base class for notification creators that turn persisted object changes (ChangeInfo) into
 * Notification objects carrying announcements. A subclass builds a notification event from a
 * change with createNE. addAnnounces or addNotificationPerConfigElement then asks the shared event
 * handler for the configuration elements that match the event. For each element it reads a
 * priority and a subject from the element's attributes and lets the handler produce an
 * announcement. Only announcements the handler returns as non-null become notifications, appended
 * to the caller's collection. Helpers compare objects while ignoring revisions, compute symmetric
 * set differences and test status filters read from configuration.
 */
package com.cydevia.psvn.core.notifications.spi;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.announce.IAnnouncement;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.notifications.ChangeInfo;
import com.cydevia.platform.persistence.notifications.INotificationCreator;
import com.cydevia.platform.persistence.notifications.Notification;
import com.cydevia.psvn.core.internal.notifications.AnnouncementSubjectParser;
import com.cydevia.psvn.core.internal.notifications.NotificationEvent;
import com.cydevia.psvn.core.internal.notifications.PObjectNotificationData;
import com.cydevia.psvn.core.notifications.INotificationEvent;
import com.cydevia.psvn.core.notifications.INotificationEventHandler;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

/**
 * A default base class for an extension that provides notifications sent
 * to announcements topics.
 */
public abstract class AbstractNotificationCreator implements INotificationCreator {

    /**
     * Zero-length, so a single instance can be shared by every subclass that has nothing to
     * return.
     */
    protected static final Notification[] NO_NOTIFICATIONS = new Notification[0];
    
    /**
     * Set once in the constructor; it supplies the configuration elements for an event and turns
     * each event into an announcement.
     */
    protected final INotificationEventHandler eventHandler;

    public AbstractNotificationCreator(INotificationEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    /**
     * Default does nothing, so grouped notifications pass through unchanged unless a subclass
     * overrides this.
     */
    @Override
    public void filterGroupedNotifications(@NotNull Collection<INotificationCreator.IChangeNotification> changeNotifications) {
        //nothing here
    }

    /**
     * The target is the object after the change, falling back to the before state when after is
     * null; the data keeps the author and both states.
     */
    protected INotificationEvent createNE(String name, ChangeInfo change) {
        IPObject target = (change.after != null) ? change.after : change.before;
        return new NotificationEvent(name, change.author, new PObjectNotificationData(change.author, target, change.before, change.after));
    }

    /**
     * Same target choice as above, but the event also carries the given configuration element.
     */
    protected INotificationEvent createNE(String name, ChangeInfo change, Element element) {
        IPObject target = (change.after != null) ? change.after : change.before;
        return new NotificationEvent(name, change.author, new PObjectNotificationData(change.author, target, change.before, change.after), element);
    }

    /**
     * Here the caller chooses the target explicitly; addAnnounces passes change.current.
     */
    protected INotificationEvent createNE(String name, IPObject target, ChangeInfo change) {
        return new NotificationEvent(name, change.author, new PObjectNotificationData(change.author, target, change.before, change.after));
    }

    protected IPObject getResolvedObjectOrNull(IPObject object, String revision) {
        return ChangeInfo.getResolvedObjectOrNull(object, revision);
    }

    /**
     * The subject is resolved before the handler runs so the handler receives it; when the handler
     * returns null, nothing is added. The collection is untyped and receives Notification
     * instances.
     */
    protected void addNotification(String id, int priority, INotificationEvent ne, Collection notifications, Element el) {
        String subject = getSubject(ne, el);
        IAnnouncement ann = eventHandler.handleEvent(ne, subject, el);
        if(ann != null) {
            Notification not = new Notification(id, priority, ann);
            notifications.add(not);
        }
    }

    /**
     * Symmetric difference: union minus intersection, built on copies so neither input set is
     * modified. Example: A={1,2}, B={2,3} gives union {1,2,3}, intersection {2}, result {1,3}.
     */
    protected Set getDifference(Set setA, Set setB) {
        Set sum = new HashSet<Object>(setA);
        sum.addAll(setB);
        Set intersection = new HashSet<Object>(setA);
        intersection.retainAll(setB);
        sum.removeAll(intersection);
        return sum;
    }

    /**
     * Both null gives true and exactly one null gives false. Otherwise it needs the same
     * prototype, the same context id and the same local id with the revision removed, so two
     * revisions of one object count as equal.
     */
    protected boolean equals(IPObject obj1, IPObject obj2) {
        if (obj1 != null || obj2 != null) {
            if (obj1 != null && obj2 != null) {
                return obj1.getPrototype().equals(obj2.getPrototype()) && obj1.getContextId().equals(obj2.getContextId()) && obj1.getLocalId().removeRevision().equals(obj2.getLocalId().removeRevision());
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Returns null when there is no element or it has no "subject" attribute; otherwise the
     * attribute is parsed as a template against the event.
     */
    protected String getSubject(INotificationEvent ne, Element configElement) {
        String subject = null;
        if(configElement != null&& configElement.hasAttribute("subject")){
            subject = AnnouncementSubjectParser.parseSubject(configElement.getAttribute("subject"), ne);
        }
        return subject;
    }

    /**
     * The element must be non-null. A missing or non-integer attribute keeps the default, e.g. "5"
     * yields 5 while "high" or " 5" leaves defaultPriority.
     */
    protected int getPriority(Element element, int defaultPriority) {
        int priority = defaultPriority;
        if(element.hasAttribute("priority")) {
            String configPriority = element.getAttribute("priority");
            if(configPriority != null) {
                try {
                    priority = Integer.parseInt(configPriority);
                } catch (Exception e) {
                    //do nothing
                }
            }
        }
        return priority;
    }

    /**
     * Uses the caller's event unchanged; the notification id comes from change.current.
     */
    protected void addAnnounces(INotificationEvent cEvent, ChangeInfo change, int defaultPriority, List<Notification> notifications) {
        addNotificationPerConfigElement(cEvent, getNotificationId(change), defaultPriority, notifications);
    }

    /**
     * Builds the event itself, named eventId, with change.current as its target.
     */
    protected void addAnnounces(String eventId, ChangeInfo change, int defaultPriority, List<Notification> notifications) {
        INotificationEvent cEvent = createNE(eventId, change.current, change);
        addNotificationPerConfigElement(cEvent, getNotificationId(change), defaultPriority, notifications);
    }

    /**
     * Every notification produced from one change shares this id, the URI of the current object.
     */
    protected String getNotificationId(ChangeInfo change) {
        return change.current.getUri().toString();
    }

    /**
     * Produces at most one notification per configuration element. The eventId parameter is used
     * as the notification id. Each element gets a copy of the event bound to it, so the subject
     * parser and the handler see that element. An empty element list adds nothing.
     */
    protected void addNotificationPerConfigElement(INotificationEvent cEvent, String eventId, int defaultEventPriority, Collection notifications) {
        List<Element> configElements = eventHandler.getConfigElements(cEvent);
        for(Element element : configElements) {
            //create priority
            int priority = getPriority(element, defaultEventPriority);
            
            //add notification
            addNotification(
                    eventId,
                    priority,
                    new NotificationEvent(cEvent.getId(), cEvent.getUserId(), cEvent.getNotificationData(), element),
                    notifications,
                    element);
        }
    }

    /*
     * Tests if the notification event matches its configuration concerning enum 
     * options in the notification event.
     */
    protected boolean matchesStatusFilter(@Nullable IEnumOption statusBefore, @Nullable IEnumOption statusAfter, @NotNull Element configElement) {
        // Missing statuses become null ids, so any set filter fails against them.
        String statusIdBefore = (statusBefore != null) ? statusBefore.getId() : null;
        String statusIdAfter = (statusAfter != null) ? statusAfter.getId() : null;
        
        // A missing attribute, or one ObjectUtils.emptyString reports as empty, means no
        // restriction on the before state.
        String filterStatusFrom = configElement.hasAttribute("statusFrom") ? configElement.getAttribute("statusFrom") : null;
        if (ObjectUtils.emptyString(filterStatusFrom)) {
            filterStatusFrom = null;
        }
        
        String filterStatusTo = configElement.hasAttribute("statusTo") ? configElement.getAttribute("statusTo") : null;
        if (ObjectUtils.emptyString(filterStatusTo)) {
            filterStatusTo = null;
        }
        
        // status before does not match the "from" filter
        if (filterStatusFrom != null && ! filterStatusFrom.equals(statusIdBefore)) {
            return false;
        }
        
        // status after does not match the "to" filter
        if (filterStatusTo != null && ! filterStatusTo.equals(statusIdAfter)) {
            return false;
        }
        
        // Reached only when each filter is unset or equals its status id.
        return true;
    }
    
}
