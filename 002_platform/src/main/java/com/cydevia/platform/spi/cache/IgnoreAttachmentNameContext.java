/*
 * Marker context, keyed by this class, that also decides whether a prototype may be cached.
 */
package com.cydevia.platform.spi.cache;

import com.cydevia.core.util.threads.ThreadBasicContext;
import com.cydevia.subterra.base.SubterraURI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IgnoreAttachmentNameContext extends ThreadBasicContext {
    
    @NotNull
    private static final Class CTX_ID = IgnoreAttachmentNameContext.class;
    
    public static boolean isIn() {
        return isIn(CTX_ID);
    }
    
    /**
     * Returns false only inside this context and only for a prototype whose text contains
     * Attachment; a null prototype becomes the string null and so yields true.
     */
    public static boolean canBeCached(@Nullable SubterraURI prototype) {
        return !(isIn() && String.valueOf(prototype).contains("Attachment"));
    }
    
}
