package com.cydevia.platform.persistence.events;

import com.cydevia.subterra.base.data.identification.IContextId;

/**
 * 
 * This service allows to register for listening event which can be produced
 * by the project service or more {@link IPersistenceListener}.
 * 
 * @see IPersistenceListener
 * @see IPersistenceEvent
 */
public interface IEventManager {
    
    
    /**
     * Register to listen all events from  service
     * 
     * 
     * @param listener
     */
    public void registerListener(IPersistenceListener listener);
    
    /**
     * Register to listen events of <B>IPObject</B>s for list of types  
     * passed as parameter.
     * 
     * If either <b>eventTypes==null</b> or <b>eventTypes.length == 0 </b>
     * listener.handleEvent() will be called for all <b>IPObject</b> types.
     * 
     * 
     * Note! listener receive only filtered events they will be cut(?!) 
     * accordingly filer paramters.
     * 
     * @param listener
     * @param eventTypes
     */
    public void registerListener(IPersistenceListener listener, String[] eventTypes);
    
    /**
     * Register to listen events of <B>IPObject</B>s within a specific context 
     * 
     * If <b>context</b> is null all POJects will pass filter.
     * 
     * Note! listener receive only filtered events they will be cut(?!) 
     * accordingly filer paramters.
     * 
     * @param listener
     * @param context
     */
    public void registerListener(IPersistenceListener listener, IContextId context);
    
    /**
     * Register to listen events of <B>IPObject</B>s for list of types  
     * passed as parameter within a specific context 
     * 
     * If either <b>eventTypes==null</b> or <b>eventTypes.length == 0 </b>
     * listener.handleEvent() will be called for all <b>IPObject</b> types.
     * 
     * If <b>context</b> is null all POJects will pass filter.
     * 
     * Note! listener receive only filtered events they will be cut(?!) 
     * accordingly filer paramters.
     * 
     * @param listener
     * @param eventTypes
     * @param context
     */
    public void registerListener(IPersistenceListener listener, String[] eventTypes, IContextId context);
    
    /**
     * Register to listen events of <B>IPObject</B>s for list of types  
     * passed as parameter within a specific context 
     * 
     * 
     * If either <b>eventTypes==null</b> or <b>eventTypes.length == 0 </b>
     * listener.handleEvent() will be called for all <b>IPObject</b> types.
     * 
     * If
     * <b>context</b> is null all POJects will pass filter. If
     * <b>includeSubcontexts==false</b> only events form <b>context</b> will be
     * received.
     * 
     * Note! listener receive only filtered events they will be cut(?!)
     * accordingly filer paramters.
     * 
     * @param listener
     * @param eventTypes
     * @param context
     * @param includeSubcontexts
     *            must be <code>false</code> unless a physical context (such as
     *            a project) is provided.
     */
    public void registerListener(IPersistenceListener listener, String[] eventTypes, IContextId context, boolean includeSubcontexts);
    

    /**
     * Stops event delivery to a listener added through any registerListener overload, whatever
     * type or context filter it was registered with. Pass the same listener that was registered.
     */
    public void deregisterListener(IPersistenceListener listener);
}
