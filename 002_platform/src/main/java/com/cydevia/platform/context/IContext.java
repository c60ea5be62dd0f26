package com.cydevia.platform.context;

import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import org.jetbrains.annotations.Nullable;

/**
 * One context in the context tree. The context tree maps a set of (versioned) data locations;
 * each data location belongs to a context.<br>
 * <b>NOTE:</b> Do NOT implement this interface, all instances of IContext are managed by the ContextService itself
 */
public interface IContext {
    
    /**
     * @return the identifier of (i.e. pointer to) this context
     */
    public IContextId getId();

    /**
     * @return the name of the context
     */
    public String getName();
    
    /**
     * @return nature of the context, typical example: <code>{@link ContextNature#REPOSITORY_NATURE}</code>
     */
    public ContextNature getNature();
    
    /**
     * @return location represented by the context (typically a folder)
     */
    @Nullable
    public ILocation getLocation();
}
