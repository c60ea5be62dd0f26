package com.cydevia.platform.persistence.internal.events;

import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.persistence.events.IPersistenceEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Passes per-thread event flags, currently only "no user notification", from the writing thread to
 * the event processing thread, keyed by revision.
 */
public class EventPropertiesManager {

    private static class EventProperties {
        private boolean noUserNotification;

        public EventProperties(boolean noUserNotification) {
            this.noUserNotification = noUserNotification;
        }

        public boolean isNoUserNotification() {
            return noUserNotification;
        }
    }

    private static ThreadLocal<EventProperties> threadProperties = new ThreadLocal<EventProperties>();
    /**
     * One list per revision, used first in, first out. Each store appends, each remove drops the
     * head, and lookups read the head.
     */
    private static Map<String, List< EventProperties>> revisionProperties = new HashMap<String, List<EventProperties>>();

    /**
     * Runs the given runnable with the property that the created event should not trigger the
     * sending of user notifications.
     *
     * @param <T> return type for runnable
     * @param runnable Code to be run with specified property
     * @return value returned by runnable
     */
    public static <T> T runWithNoUserNotification(RunnableWEx<T> runnable) {
        return runWithProperties(new EventProperties(true), runnable);
    }

    /**
     * Checks whether the flag "w/o user notification" was set for given event.
     * @param event persistence event
     * @return whether the flag "w/o user notification" was set for given event
     */
    public static boolean isWithNoUserNotification(IPersistenceEvent event) {
        final EventProperties properties = getEventProperties(event);
        if (properties != null && properties.isNoUserNotification()) {
            return true;
        } else {
            return false;
        }
    }

    private static <T> T runWithProperties(EventProperties properties, RunnableWEx<T> runnable) {
        // Replaces any properties already set on this thread. The finally restores the previous
        // ones, or clears them if there were none.
        final EventProperties previous = threadProperties.get();
        threadProperties.set(properties);
        try {
            return (T) runnable.runWRet();
        } finally {
            if (previous != null) {
                threadProperties.set(previous);
            } else {
                threadProperties.remove();
            }
        }
    }

    private static EventProperties getEventProperties(IPersistenceEvent event) {
        // Events without a revision never carry properties.
        if (event.getRevision() == null) {
            return null;
        }

        final EventProperties properties;
        synchronized (revisionProperties) {
            final List<EventProperties> list = revisionProperties.get(event.getRevision());
            properties = (list != null && !list.isEmpty()) ? list.get(0) : null;
        }
        return properties;
    }

    static void storeCurrentEventProperties(final String revision) {
        if (revision == null) {
            return;
        }
        // Properties exist only inside runWithProperties. Revisions committed outside it store
        // nothing, and their later removal finds no list.
        final EventProperties eventProperties = threadProperties.get();
        if (eventProperties != null) {
            synchronized (revisionProperties) {
                List<EventProperties> list = revisionProperties.get(revision);
                if (list == null) {
                    list = new ArrayList<EventProperties>();
                    revisionProperties.put(revision, list);
                }
                list.add(eventProperties);
            }
        }
    }

    static void removeEventProperties(IPersistenceEvent event) {
        if (event.getRevision() == null) {
            return;
        }
        synchronized (revisionProperties) {
            final List<EventProperties> list = revisionProperties.get(event.getRevision());
            if (list != null) {
                if (!list.isEmpty()) {
                    list.remove(0);
                }
                // The key is dropped once its list is empty, so the map does not accumulate empty
                // lists.
                if (list.isEmpty()) {
                    revisionProperties.remove(event.getRevision());
                }
            }
        }
    }
}
