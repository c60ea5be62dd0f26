package com.cydevia.subterra.persistence.reference;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Turns a reference held by an object into the text its document stores, and back. The text is
 * relative to the context of the object that holds the reference (the referral context).
 */
public interface IReferenceResolver
{
    @NotNull
    String serializeReference(@NotNull SubterraURI reference, @Nullable IContextId referralContextId);

    @NotNull
    SubterraURI deserializeReference(@NotNull String reference, @Nullable IContextId referralContextId);
}
