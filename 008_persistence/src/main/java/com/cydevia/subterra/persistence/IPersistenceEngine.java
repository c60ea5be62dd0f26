package com.cydevia.subterra.persistence;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.model.ICustomFieldsProvider;
import com.cydevia.subterra.base.data.model.IDataPrototypeProvider;
import com.cydevia.subterra.persistence.context.IContextManager;
import com.cydevia.subterra.persistence.file.IFileStorage;
import com.cydevia.subterra.persistence.identification.ObjectConflictException;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;
import com.cydevia.subterra.persistence.reference.IReferenceResolver;

import java.util.Collection;

/**
 * Stores data objects through its modules: each call goes to the module that manages the object.
 * The collections hold data objects or their SubterraURIs.
 */
public interface IPersistenceEngine
{
    Collection<IPersistenceModule> getPersistenceModules();

    IContextManager getContextManager();

    IObjectResolver getObjectResolver();

    IDataPrototypeProvider getDataPrototypeProvider();

    ICustomFieldsProvider getCustomFieldsProvider();

    IDerivedFieldsProvider getDerivedFieldsProvider();

    IFileStorage getFileStorage();

    ITransactionProvider getTransactionProvider();

    IReferenceResolver getReferenceResolver();

    /**
     * Initializes every module.
     */
    void initModule(boolean cleanInit) throws PersistenceException;

    Collection getObjects(Collection uris) throws UnknownObjectException, PersistenceException;

    /**
     * @return the URIs of the created objects, in the same order
     */
    Collection createObjects(Collection daos) throws UnknownObjectException, PersistenceException;

    void updateObjects(Collection daos) throws ObjectConflictException, UnknownObjectException, PersistenceException;

    void removeObjects(Collection uris) throws UnknownObjectException, PersistenceException;

    /**
     * @return the versions of the object, oldest first, as URIs carrying their revision
     */
    Collection getRevisionMetaObjects(SubterraURI uri) throws UnknownObjectException, PersistenceException;

    /**
     * Registers the listener with every object module, present and future.
     */
    void addObjectPersistenceListener(IObjectPersistenceListener l);

    void removeObjectPersistenceListener(IObjectPersistenceListener l);
}
