package com.cydevia.subterra.persistence.file;

import com.cydevia.subterra.base.location.ILocation;

/**
 * Revision meta data together with the kind and the locations of the change it made.
 */
public interface IExtendedRevisionMetaData extends IRevisionMetaData
{
    ILocation getChangeLocationFrom();

    ILocation getChangeLocationTo();

    boolean isCopied();

    boolean isCreated();

    boolean isMoved();

    boolean isRemoved();
}
