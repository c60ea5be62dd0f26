/*
 * Routes each reference, in both directions, to the resolver registered for the prototype name in
 * the referenced object's local id, and otherwise to a default built on the base resolver's
 * context-dropping behaviour. On writing, the prototype comes from the engine's object resolver
 * turning the URI into an object id; on reading, it is parsed from the stored string itself. A
 * registered resolver must therefore keep the prototype readable in the text it writes, or reading
 * it back will pick another resolver. The map is copied once at construction, so later changes to
 * the caller's map have no effect.
 */
package com.cydevia.subterra.persistence.reference.impl;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.reference.IReferenceResolver;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Hands each reference to the resolver registered for the prototype of its target, and the rest
 * to the default resolver.
 */
public class DelegatingReferenceResolver implements IReferenceResolver
{
    @NotNull
    private final IPersistenceEngine engine;

    @NotNull
    private final Map<String, IReferenceResolver> resolvers;

    @NotNull
    private final IReferenceResolver defaultResolver;

    /**
     * @param resolvers resolvers by the prototype name of the referenced objects
     */
    public DelegatingReferenceResolver(@NotNull IPersistenceEngine engine, @NotNull Map<String, ? extends IReferenceResolver> resolvers)
    {
        this.engine = engine;
        // Copying also widens the wildcard value type, so the lookup can return plain
        // IReferenceResolver instances.
        this.resolvers = new HashMap<>(resolvers);
        // The empty anonymous subclass keeps both hooks as they are: the context is dropped when
        // it equals the referral context and restored from the referral context on reading.
        this.defaultResolver = new AbstractReferenceResolver(engine, null)
        {
        };
    }

    @Override
    @NotNull
    public String serializeReference(@NotNull SubterraURI reference, @Nullable IContextId referralContextId)
    {
        // The URI must first be resolved to an object id, because the prototype name is held only
        // by the id's local part.
        String prototype = engine.getObjectResolver().getObjectIdForSubterraURI(reference).getLocalId().getPrototypeName();
        return getResolver(prototype).serializeReference(reference, referralContextId);
    }

    @Override
    @NotNull
    public SubterraURI deserializeReference(@NotNull String reference, @Nullable IContextId referralContextId)
    {
        // The stored text is parsed twice, once here to choose the resolver and again inside it;
        // an id stored without context still carries its prototype.
        String prototype = ObjectId.getObjectIdFromString(reference).getLocalId().getPrototypeName();
        return getResolver(prototype).deserializeReference(reference, referralContextId);
    }

    @NotNull
    private IReferenceResolver getResolver(@NotNull String prototype)
    {
        // When no resolver is registered for the prototype, the default resolver is used.
        IReferenceResolver resolver = resolvers.get(prototype);
        return resolver != null ? resolver : defaultResolver;
    }
}
