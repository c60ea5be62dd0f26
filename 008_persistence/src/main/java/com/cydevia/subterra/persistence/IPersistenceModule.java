package com.cydevia.subterra.persistence;

import com.cydevia.subterra.base.location.ILocation;

/**
 * A part of the persistence engine that manages some objects or locations.
 */
public interface IPersistenceModule
{
    IPersistenceEngine getPersistenceEngine();

    /**
     * Called when the module joins an engine, and with null when it leaves it.
     */
    void setPersistenceEngine(IPersistenceEngine engine);

    /**
     * @return true if the module stores its data at the location
     */
    boolean isManagingLocation(ILocation location);

    /**
     * Prepares the module once the engine is set up; cleanInit drops what the module kept from
     * earlier runs.
     */
    void initModule(boolean cleanInit) throws PersistenceException;

    /**
     * Writes what the module keeps in memory to disk.
     */
    void saveState() throws PersistenceException;

    void dispose();
}
