package com.cydevia.platform.persistence.model;

import com.cydevia.platform.service.repository.ILocationChangeMetaData;

import java.util.Date;
import java.util.List;

/**
 * A revision of a repository as a persistent object: its name, author, time and message, and the
 * locations it changed.
 */
public interface IRevision extends IPObject
{
    /**
     * @return the time the revision was committed
     */
    Date getCreated();

    /**
     * @return the commit message
     */
    String getMessage();

    /**
     * @return the name of the author
     */
    String getStringAuthor();

    /**
     * @return the name of the revision, e.g. its number
     */
    String getName();

    /**
     * @return the name of the repository that holds the revision
     */
    String getRepositoryName();

    /**
     * @return true if the revision was committed by the program itself
     */
    boolean isInternalCommit();

    /**
     * @return true unless the revision comes from the default (internal) repository
     */
    boolean isExternal();

    /**
     * @return URL to view the revision, or null if its repository is unknown
     */
    String getViewURL();

    /**
     * @return URL to view the diff of the changed location
     */
    String getLocationDiffURL(ILocationChangeMetaData locationChangeMetaData);

    /**
     * @return URL to view the changed location
     */
    String getLocationURL(ILocationChangeMetaData locationChangeMetaData);

    /**
     * @return the locations changed in the revision
     */
    List<ILocationChangeMetaData> getChangedLocations();
}
