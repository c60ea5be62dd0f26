package com.cydevia.alm.tracker.internal;

import com.cydevia.subterra.base.SubterraURI;

import org.jetbrains.annotations.NotNull;

/**
 * A work item placed in a module (document): the node of the module's tree that refers to it.
 */
public class ModuleWorkItem
{
    @NotNull
    private final SubterraURI uri;

    private final boolean external;

    public ModuleWorkItem(@NotNull SubterraURI uri, boolean external)
    {
        this.uri = uri;
        this.external = external;
    }

    /**
     * @return the URI of the work item
     */
    @NotNull
    public SubterraURI getUri()
    {
        return uri;
    }

    /**
     * @return true if the work item lives outside the module and is only referenced from it
     */
    public boolean isExternal()
    {
        return external;
    }

    @Override
    public String toString()
    {
        return (external ? "external " : "") + uri;
    }
}
