package com.cydevia.subterra.persistence.document;

import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.persistence.IObjectPersistenceModule;
import com.cydevia.subterra.persistence.identification.UnknownContextException;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * The module that keeps objects in document storages, one or more per context.
 */
public interface IDocumentPersistenceModule extends IObjectPersistenceModule
{
    void addDocumentStorage(@NotNull DocumentStorage storage);

    void removeDocumentStorage(@NotNull IDocumentStorage storage);

    @NotNull
    Collection<DocumentStorage> getDocumentStorages();

    /**
     * @return the storages of the context
     * @throws UnknownContextException when the context has no storage
     */
    @NotNull
    Collection<DocumentStorage> getDocumentStorages(@NotNull IContextId contextId) throws UnknownContextException;
}
