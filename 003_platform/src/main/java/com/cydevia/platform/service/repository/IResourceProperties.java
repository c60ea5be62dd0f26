package com.cydevia.platform.service.repository;

import com.cydevia.subterra.base.location.ILocation;

import java.util.Date;

/**
 *  Stores the properties of a particular resource within a particular state of the repository.
 */
public interface IResourceProperties {
    /**
     * Possible values of getResourceKind(). Compare them with equals, since they are plain
     * strings.
     */
    String KIND_FILE = "file";
    String KIND_FOLDER = "folder";

    /**
     * @return The target {@link ILocation}.
     */
    ILocation getLocation();

    /**
     * "file" or "folder".
     */
    String getResourceKind();

    /**
     * @return The size of a file resource in byte units. Returns <code>-1</code>
     *         for folders.
     */
    long getFileSize();

    /**
     * @return The last modification time of the resource. Returns <code>null</code>
     *         if not available.
     */
    Date getLastChangedDate();

    /**
     * @return The last modification revision of the resource or <code>null</code>
     *         if not available.
     */
    String getLastChangedRevision();

    /**
     * @return The author of the last modification or <code>null</code> if not
     *         available.
     */
    String getLastChangedAuthor();

    /**
     * Detects whether the resource comes along with custom properties.
     * 
     * @return <code>true</code> if the corresponding resource contains custom
     *         properties. If operation is unsupported then <code>false</code>.
     */
    boolean hasCustomProperties();

    /**
     * Returns the accessible URI of an object in repository denoted by given
     * location or <code>null</code> if unknown. The format and access level depends on repository.
     * 
     * @return the nice URI in string form or <code>null</code> if accessible URI is unknown for this repository
     */
    String getAccessibleURI();
}
