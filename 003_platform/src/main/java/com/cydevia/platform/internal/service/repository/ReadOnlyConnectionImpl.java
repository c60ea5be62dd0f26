/*
 * Connection subclass that keeps the inherited reads but turns each write operation here (making
 * folders, create, delete, move, copy, setting content, setting and removing properties) into an
 * UnsupportedOperationException.
 */
package com.cydevia.platform.internal.service.repository;

import com.cydevia.platform.service.repository.RepositoryException;
import com.cydevia.subterra.base.location.ILocation;

import java.io.InputStream;

public class ReadOnlyConnectionImpl extends Connection {

    public ReadOnlyConnectionImpl(RepositoryInfo info) throws RepositoryException {
        super(info);
    }

    /**
     * UnsupportedOperationException is unchecked, so it passes through the RepositoryException
     * signatures, and callers that catch only RepositoryException will not see it.
     */
    private void alert() {
        throw new UnsupportedOperationException("Modifications are prohibited in read only transaction.");
    }

    public void makeFolders(ILocation loc) throws RepositoryException {
        alert();
    }

    public void create(ILocation loc, InputStream content) throws RepositoryException {
        alert();
    }

    /**
     * locExists is ignored like every other argument here.
     */
    public void create(ILocation loc, InputStream content, Boolean locExists) throws RepositoryException {
        alert();
    }

    public void delete(ILocation loc) throws RepositoryException {
        alert();
    }

    public void move(ILocation oldLoc, ILocation newLoc, boolean overwrite) throws RepositoryException {
        alert();
    }

    public void copy(ILocation oldLoc, ILocation newLoc, boolean overwrite) throws RepositoryException {
        alert();
    }

    public void setContent(ILocation loc, InputStream content) throws RepositoryException {
        alert();
    }

    public void setProperty(ILocation loc, String name, String value) throws RepositoryException {
        alert();
    }

    public void removeProperty(ILocation loc, String name) throws RepositoryException {
        alert();
    }
}
