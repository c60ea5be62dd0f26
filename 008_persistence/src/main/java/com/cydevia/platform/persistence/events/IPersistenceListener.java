package com.cydevia.platform.persistence.events;

/**
 * Listener which is notified about persistence event.
 * Listener can be registered using {@link IEventManager#registerListener(IPersistenceListener)}
 * 
 */
public interface IPersistenceListener {
    /**
     * @param event describe change in the project service
     */
    public void handleEvent(IPersistenceEvent event);

}
