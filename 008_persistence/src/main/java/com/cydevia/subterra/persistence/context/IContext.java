package com.cydevia.subterra.persistence.context;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import org.jetbrains.annotations.Nullable;

/**
 * A context as the engine sees it: its id, the object that stands for it and the repository
 * location its documents live under.
 */
public interface IContext
{
    IContextId getId();

    /**
     * @return the URI of the object that represents the context, or null
     */
    @Nullable
    SubterraURI getContextObjectURI();

    /**
     * @return the root location of the context, or null when it has none
     */
    @Nullable
    ILocation getLocation();
}
