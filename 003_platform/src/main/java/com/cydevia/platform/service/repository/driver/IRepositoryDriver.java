/*
 * Declares the operations a repository backend must provide over files and folders addressed by
 * ILocation: existence checks, creating, copying, moving and deleting items, reading and writing
 * content, custom properties, revision history and navigation between repository states. Each
 * method that changes the repository takes a comment string as its first argument. Revisions and
 * states are passed around as plain strings.
 */
package com.cydevia.platform.service.repository.driver;

import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.ILocationChangeMetaData;
import com.cydevia.platform.service.repository.IRepositoryInfo;
import com.cydevia.platform.service.repository.IResourceProperties;
import com.cydevia.platform.service.repository.IRevisionMetaData;
import com.cydevia.subterra.base.location.ILocation;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public interface IRepositoryDriver  {
    /**
     * The driver receives its repository description and the security service here rather than
     * through a constructor.
     */
    void init(IRepositoryInfo info, ISecurityService securityService) throws DriverException;
    void verify() throws DriverException;


    boolean exists(ILocation location) throws DriverException;
    boolean isFolder(ILocation location) throws DriverException;
    boolean isFile(ILocation location) throws DriverException;


    void makeFolder(String comment, ILocation location) throws DriverException;
    void create(String comment, ILocation location) throws DriverException;
    void delete(String comment, ILocation location) throws DriverException;

    /**
     * The folder variants take an omitParent flag, while the file variants take an includeHistory
     * flag instead.
     */
    void copyFolder(String comment, ILocation sourceLocation, ILocation targetLocation, boolean omitParent) throws DriverException;
    void copyFile(String comment, ILocation sourceLocation, ILocation targetLocation, boolean includeHistory) throws DriverException;
    void moveFolder(String comment, ILocation sourceLocation, ILocation targetLocation, boolean omitParent) throws DriverException;
    void moveFile(String comment, ILocation sourceLocation, ILocation targetLocation, boolean includeHistory) throws DriverException;

    /**
     * Unlike the primitive deep flag, itemsType is a boxed Boolean, so callers may pass null. The
     * returned List is raw, so callers must cast its elements.
     */
    List getSubItems(ILocation location, boolean deep, Boolean itemsType) throws DriverException;
    IResourceProperties getResourceProperties(ILocation location) throws DriverException;

    void setContent(String comment, ILocation location, InputStream content) throws DriverException;
    InputStream getContent(ILocation location) throws DriverException;

    /**
     * Also returns a raw List, whereas getMergedRevisionsMetaData below is typed to
     * IRevisionMetaData.
     */
    List getRevisionsMetaData(ILocation location, String revision) throws DriverException;
    List<IRevisionMetaData> getMergedRevisionsMetaData(String stateId) throws DriverException;
    IRevisionMetaData getRevisionMetaData(ILocation location) throws DriverException;

    List getRevisionLocationChanges(ILocation location, String revision) throws DriverException;
    /**
     * Returns a raw Map; iterateChanges covers the same arguments with typed entries.
     */
    Map getChanges(Collection locations, String stateId, String endStateId) throws DriverException;
    /**
     * Marked NotNull, so callers can iterate the result without a null check.
     */
    @NotNull
    Iterator<Map.Entry<IRevisionMetaData, Collection<ILocationChangeMetaData>>> iterateChanges(Collection<ILocation> locations, String stateId, String endStateId) throws DriverException;

    /**
     * Setting and removing properties is split into file and folder variants, but reading goes
     * through one getter for both.
     */
    void setCustomFileProperty(String comment, ILocation location, String name, String value) throws DriverException;
    void setCustomFolderProperty(String comment, ILocation location, String name, String value) throws DriverException;
    String getCustomProperty(ILocation location, String name) throws DriverException;
    Map getCustomProperties(ILocation location) throws DriverException;
    void removeCustomFileProperty(String comment, ILocation location, String name) throws DriverException;
    void removeCustomFolderProperty(String comment, ILocation location, String name) throws DriverException;

    String getLastRevision(ILocation location) throws DriverException;

    String startActivity(String name) throws DriverException;
    String endActivity(String name) throws DriverException;

    String getFirstRevision(ILocation location) throws DriverException;
    /**
     * Looks up a state identifier for a date; getPreviousState and getNextState then step from one
     * identifier to its neighbours.
     */
    String getRepositoryState(Date date) throws DriverException;
    String getPreviousState(String stateId) throws DriverException;
    String getNextState(String stateId) throws DriverException;

    /**
     * This method and checkout are the only ones that declare no checked DriverException.
     */
    void setTransactionState(boolean inProgress);

    void checkout(File targetDir, Collection<ILocation> locations);
}
