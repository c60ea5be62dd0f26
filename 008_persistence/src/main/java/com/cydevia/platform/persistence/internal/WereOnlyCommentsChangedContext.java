/*
 * Publishes a collection of objects to the current thread through ThreadValueContext, keyed by
 * this class. The static methods look the value up again with the same key.
 */
package com.cydevia.platform.persistence.internal;

import com.cydevia.core.util.threads.ThreadValueContext;
import com.cydevia.platform.persistence.model.IPObject;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Thread context holding the comments that were changed when only comments changed.
 */
public class WereOnlyCommentsChangedContext extends ThreadValueContext<Collection<? extends IPObject>>
{
    @NotNull
    private static final Class CTX_ID = WereOnlyCommentsChangedContext.class;

    public WereOnlyCommentsChangedContext(@Nullable Collection<? extends IPObject> ids)
    {
        // Replacing null with an empty set keeps the stored value non-null. That lets isIn tell an
        // active context holding no objects apart from having no context at all.
        super(ids == null ? Collections.EMPTY_SET : ids);
    }

    public static boolean isIn()
    {
        if (ThreadValueContext.getContextValue(CTX_ID) != null)
            return true;
        return false;
    }

    @Nullable
    public static Collection<IPObject> getCreatedComments()
    {
        // The raw cast widens the wildcard element type to IPObject. The result is null when no
        // context value is set on this thread.
        return (Collection) ThreadValueContext.getContextValue(CTX_ID);
    }

}
