/*
 * Immutable value holding a context's id, the URI of the object that represents it and its
 * location, each fixed at construction; the object URI and the location may be null.
 */
package com.cydevia.subterra.persistence.context.impl;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.context.IContext;

import org.jetbrains.annotations.Nullable;

/**
 * Value implementation of {@link IContext}, equal by id, object URI and location.
 */
public class Context implements IContext
{
    private final IContextId id;
    @Nullable
    private final SubterraURI contextObjectURI;
    @Nullable
    private final ILocation location;

    public Context(IContextId id, @Nullable SubterraURI contextObjectURI, @Nullable ILocation location)
    {
        this.id = id;
        this.contextObjectURI = contextObjectURI;
        this.location = location;
    }

    @Override
    public IContextId getId()
    {
        return id;
    }

    @Override
    @Nullable
    public SubterraURI getContextObjectURI()
    {
        return contextObjectURI;
    }

    @Override
    @Nullable
    public ILocation getLocation()
    {
        return location;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Only another Context can be equal; an object of another IContext implementation with the
        // same three values is not.
        if (!(obj instanceof Context))
        {
            return false;
        }
        Context other = (Context) obj;
        // Objects.equals treats two nulls as equal, so two contexts without location compare by id
        // and object URI alone.
        return java.util.Objects.equals(id, other.id) && java.util.Objects.equals(contextObjectURI, other.contextObjectURI)
                && java.util.Objects.equals(location, other.location);
    }

    @Override
    public int hashCode()
    {
        // Built from the same three fields as equals, so equal contexts always hash alike.
        return java.util.Objects.hash(id, contextObjectURI, location);
    }

    @Override
    public String toString()
    {
        // Shows only the id and the location; the object URI is left out.
        return id + " at " + location;
    }
}
