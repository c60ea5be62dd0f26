package com.cydevia.subterra.persistence.document;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.IObjectPersistenceListener;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Stores the objects of one context as documents in the context's locations of the repository.
 */
public interface IDocumentStorage
{
    @NotNull
    IContextId getContextId();

    /**
     * @return true if the object belongs to this storage's context
     */
    boolean isManagingObject(@NotNull SubterraURI uri);

    /**
     * @return true if the location lies in one of this storage's locations
     */
    boolean isManagingLocation(@NotNull ILocation location);

    /**
     * @return the objects of the URIs, in the same order; a URI that names no document gives
     *         UnknownObjectException
     */
    @NotNull
    List<IDataObject> getObjects(@NotNull Collection<SubterraURI> uris) throws UnknownObjectException, PersistenceException;

    /**
     * @return the URIs of the new objects, in the same order
     */
    @NotNull
    List<SubterraURI> createObjects(@NotNull Collection<IDataObject> daos) throws PersistenceException;

    void updateObjects(@NotNull Collection<IDataObject> daos) throws UnknownObjectException, PersistenceException;

    void removeObjects(@NotNull Collection<SubterraURI> uris) throws UnknownObjectException, PersistenceException;

    /**
     * @return the URIs of the versions of the object, oldest first, each with its revision
     */
    @NotNull
    List<SubterraURI> getRevisionMetaObjects(@NotNull SubterraURI uri) throws UnknownObjectException, PersistenceException;

    void addObjectPersistenceListener(@NotNull IObjectPersistenceListener listener);

    void removeObjectPersistenceListener(@NotNull IObjectPersistenceListener listener);

    /**
     * Stops listening to the repository and forgets what the storage knows; it is not used again.
     */
    void shutdownPermanently();
}
