package com.cydevia.subterra.persistence;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.persistence.identification.ObjectConflictException;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * A module that stores data objects: read, create, update and remove them by URI, list their
 * versions and tell listeners about their changes.
 */
public interface IObjectPersistenceModule extends IPersistenceModule
{
    /**
     * @param ids URIs of the objects
     * @return the data objects that exist (unknown ones are left out or reported)
     */
    Collection getObjects(Collection ids) throws UnknownObjectException, PersistenceException;

    /**
     * @param objs new data objects
     * @return their URIs, in the same order
     */
    Collection createObjects(Collection objs) throws UnknownObjectException, PersistenceException;

    void updateObjects(Collection objs) throws ObjectConflictException, UnknownObjectException, PersistenceException;

    void removeObjects(Collection ids) throws UnknownObjectException, PersistenceException;

    boolean isManagingObject(SubterraURI uri);

    boolean isManagingObject(IDataObject obj);

    /**
     * @return the versions of the object, oldest first, as URIs carrying their revision
     */
    Collection getRevisionMetaObjects(SubterraURI uri) throws UnknownObjectException, PersistenceException;

    /**
     * @return true if a new object may take the id
     */
    boolean internalCheckNewObjectId(@NotNull IObjectId id, boolean skipGaps);

    void addObjectPersistenceListener(IObjectPersistenceListener l);

    /**
     * Registers the listener for the given URIs only.
     */
    void addObjectPersistenceListener(IObjectPersistenceListener l, Collection ids);

    void removeObjectPersistenceListener(IObjectPersistenceListener l);

    /**
     * Tells the listener every change since the revision.
     */
    void stuffObjectPersistenceListener(IObjectPersistenceListener l, String startRev) throws PersistenceException;
}
