/*
 * Maps between data-service URIs and object ids or prototype names by adding or stripping a fixed
 * prefix on the URI's service-specific part, with no lookup. Each parse method is the inverse of
 * its build method. Both parse methods throw IllegalArgumentException when the part is null or
 * lacks the expected prefix.
 */
package com.cydevia.subterra.persistence.impl;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.identification.ObjectId;

import org.jetbrains.annotations.NotNull;

/**
 * Resolves object and prototype URIs of the data service: "subterra:data-service:objects:" followed
 * by the normalized object id, and "subterra:data-service:prototypes:" followed by the prototype
 * name. It keeps no state, so services that only resolve URIs need no engine.
 */
public class ObjectResolver implements IObjectResolver
{
    /**
     * Service locator of every URI built here; the parse methods read only the service-specific
     * part and do not check it.
     */
    public static final String SERVICE_LOCATOR = "data-service";
    public static final String OBJECTS_PREFIX = "objects:";
    public static final String PROTOTYPES_PREFIX = "prototypes:";

    @Override
    public IObjectId getObjectIdForSubterraURI(@NotNull SubterraURI uri)
    {
        String part = uri.getServiceSpecificPart();
        if (part == null || !part.startsWith(OBJECTS_PREFIX))
        {
            throw new IllegalArgumentException("Not an object URI: " + uri);
        }
        // For example, the part "objects:abc" loses its eight-character prefix, and "abc" is
        // parsed as an object id.
        return ObjectId.getObjectIdFromString(part.substring(OBJECTS_PREFIX.length()));
    }

    @Override
    public SubterraURI getSubterraURIForObjectId(IObjectId objectId)
    {
        return SubterraURI.getSubterraURI(SERVICE_LOCATOR, OBJECTS_PREFIX + objectId.toNormalizedString());
    }

    @Override
    public SubterraURI getSubterraURIForObjectId(IContextId contextId, ILocalId localId)
    {
        // Combines context and local id into a cross-context id first, so the URI carries both.
        return getSubterraURIForObjectId(ObjectId.getCrossContextObjectId(contextId, localId));
    }

    @Override
    public String getDataPrototypeNameForSubterraURI(SubterraURI prototypeUri)
    {
        String part = prototypeUri.getServiceSpecificPart();
        if (part == null || !part.startsWith(PROTOTYPES_PREFIX))
        {
            throw new IllegalArgumentException("Not a prototype URI: " + prototypeUri);
        }
        return part.substring(PROTOTYPES_PREFIX.length());
    }

    @Override
    public SubterraURI getSubterraURIForDataPrototypeName(String prototypeName)
    {
        // The name is appended after the prefix as given; for example, "Task" gives the part
        // "prototypes:Task".
        return SubterraURI.getSubterraURI(SERVICE_LOCATOR, PROTOTYPES_PREFIX + prototypeName);
    }
}
