package com.cydevia.platform.persistence.events;

import com.cydevia.platform.persistence.model.IPObjectList;

/**
 * Event which could occur in project service.
 * 
 */
public interface IPersistenceEvent {

    /**
     * @return List of created POObject wrapped around new created Terra POOjects
     */
    IPObjectList getCreated();

    /**
     * @return List of modified POObject wrapped around new versions of
     *         POOjects
     */
    IPObjectList getModified();
    
    /**
     * @return List of delete POObject wrapped around last version of
     *         POOjects. Note POObject will be invalid now they the method
     *         is called. Only ID ad TypeId will be kept.
     */
    IPObjectList getDeleted();

    /**
     * @return Subterra reivision for event
     */
    String getRevision();
    /**
     * 
     * @return Subterra revision before commit.
     */
    String getPreviousRevision();
    
}
