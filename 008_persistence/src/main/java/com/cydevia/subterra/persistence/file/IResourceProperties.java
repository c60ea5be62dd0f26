/*
 * Read-only facts the file storage gives for one file or folder: its kind and size, its last
 * change, and URIs that reach it.
 */
package com.cydevia.subterra.persistence.file;

import com.cydevia.subterra.base.location.ILocation;

import java.util.Date;

/**
 * What the storage knows of one file or folder.
 */
public interface IResourceProperties
{
    ILocation getLocation();

    String getResourceKind();

    long getFileSize();

    String getLastChangedAuthor();

    Date getLastChangedDate();

    String getLastChangedRevision();

    boolean hasCustomProperties();

    String getAccessibleURI();

    String getPermanentAccessibleURI();
}
